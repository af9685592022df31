/*
 * A panel listing the stops that follow a given stop, placed inside an external
 * SlidingUpPanelLayout. The constructors inflate the content views. initWith must then attach the
 * container, and only after that can updateContent fill the list, colour the header and choose the
 * panel state. Each row is a MapListItemView whose click goes to the OnItemClickListener. Slide
 * events from the container are forwarded to an optional PanelSlideListener, which also gets a
 * full-open offset when updateContent expands the panel.
 */
package com.aldenor.orpheodroidui.stop.map.mapbox;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.map.tileview.maplist.MapListItemView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.List;

public class MapSlidingUpPanel extends FrameLayout implements SlidingUpPanelLayout.PanelSlideListener {

    /**
     * Set only by initWith. While it is null, updateContent throws and setPanelVisible fails.
     */
    protected SlidingUpPanelLayout slidingPanelContainer;
    /**
     * A plain LinearLayout holding one row per next stop, cleared on every update.
     */
    protected LinearLayout viewPager;
    protected ViewGroup listScrollView;
    protected BrateriaTextView textViewNoContent;
    protected BrateriaTextView listHeaderText;
    protected MapSlidingUpPanel.OnItemClickListener onItemClickListener;
    protected SlidingUpPanelLayout.PanelSlideListener panelSlideListener;

    public MapSlidingUpPanel(Context context) {
        super(context);
        init();
    }

    public MapSlidingUpPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapSlidingUpPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * A fully transparent fade colour leaves the content under the expanded panel undimmed.
     * Registering this view as listener lets onPanelSlide and onPanelStateChanged forward events.
     * The panel starts collapsed with touch enabled.
     */
    public void initWith(SlidingUpPanelLayout slidingPanelContainer) {
        this.slidingPanelContainer = slidingPanelContainer;
        this.slidingPanelContainer.setCoveredFadeColor(0x00000000);
        this.slidingPanelContainer.setTouchEnabled(true);
        this.slidingPanelContainer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        this.slidingPanelContainer.setBackgroundColor(Color.WHITE);
        this.slidingPanelContainer.addPanelSlideListener(this);
    }

    /**
     * Rebuilds from scratch: rows are removed and the list is scrolled to the top, so a previous
     * stop's rows and scroll offset do not remain.
     */
    public void updateContent(Tour aTour, Stop aStop, IDataPersistence dataPersistence) {

        if (slidingPanelContainer == null) {
            throw new NullPointerException("slidingPanelContainer should be initialised first using initWith(SlidingUpPanelLayout)");
        }
        viewPager.removeAllViews();
        listScrollView.scrollTo(0, 0);

        // The panel background falls back to white when the stop has no list_bg_color.
        Integer bgColor = TourMLManager.getInstance().getColorProperty(aStop, "list_bg_color");
        int color = bgColor == null ? Color.WHITE : bgColor;
        this.setBackgroundColor(color);

        listHeaderText.setText(getDefaultHeaderTitle());
        listHeaderText.setBackgroundColor(getListHeaderBackgroundColor(aTour, aStop));
        // Text colour is theme_listitem_text_color, else theme_list_item_text_color, else white.
        // The stop's own list_item_text_color below overrides all of these.
        int defaultTextColor = ThemeManager.getInstance().getColor("theme_list_item_text_color", Color.WHITE);
        int listItemTextColor = ThemeManager.getInstance().getColor("theme_listitem_text_color", defaultTextColor);
        listHeaderText.setTextColor(listItemTextColor);

        // Fetched even for a null stop, because whether it is empty decides the panel state below.
        // Rows and the stop title are added only when a stop is given.
        List<Stop> nextStopList = TourMLManager.getInstance().getNextStops(aTour, aStop);
        if (aStop != null) {

            Integer listItemTextColorStop = TourMLManager.getInstance().getColorProperty(aStop, "list_item_text_color");
            if (listItemTextColorStop != null) listHeaderText.setTextColor(listItemTextColorStop);
            listHeaderText.setText(aStop.getTitle());

            for (Stop stop : nextStopList) {
                Asset asset = TourMLManager.getInstance().getAsset(aTour, stop, "poi_thumbnail");
                View listItem = makeListItemView(stop, asset, dataPersistence);
                viewPager.addView(listItem);
            }
        }

        // With next stops, the panel expands. With none, a stop whose view is "list item" (any
        // case) shows the translated empty message and still expands. Otherwise the panel
        // collapses, touch is locked and the method returns early.
        textViewNoContent.setVisibility(GONE);
        if (nextStopList.isEmpty()) {
            if (aStop != null && aStop.getView().equalsIgnoreCase("list item")) {
                String text = TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "stop_maplist_empty");
                textViewNoContent.setText(text);
                textViewNoContent.setVisibility(VISIBLE);
            }
            if (textViewNoContent.getVisibility() == GONE) {
                slidingPanelContainer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                slidingPanelContainer.setTouchEnabled(false);
                return;
            }

            slidingPanelContainer.setTouchEnabled(true);
            slidingPanelContainer.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            // Passes offset 1 straight to the forwarded listener so it treats the panel as fully
            // open at once.
            onPanelSlide(slidingPanelContainer, 1);
        } else {
            slidingPanelContainer.setTouchEnabled(true);
            slidingPanelContainer.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            onPanelSlide(slidingPanelContainer, 1);
        }
    }

    public void setOnItemClickListener(MapSlidingUpPanel.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setPanelSlideListener(SlidingUpPanelLayout.PanelSlideListener listener) {
        this.panelSlideListener = listener;
    }

    /**
     * Edits the header's existing layout params, so the header must already have params from
     * inflation.
     */
    public void setHeaderHeight(int height) {
        ViewGroup.LayoutParams params = listHeaderText.getLayoutParams();
        params.height = height;
        listHeaderText.setLayoutParams(params);
    }

    /**
     * Returns the declared height, which may be a LayoutParams constant such as MATCH_PARENT
     * rather than a pixel size.
     */
    public int getHeaderHeight() {
        return listHeaderText.getLayoutParams().height;
    }

    /**
     * Visible means collapsed, not expanded. Requires initWith first.
     */
    public void setPanelVisible(boolean visible) {
        if (visible) {
            slidingPanelContainer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            slidingPanelContainer.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }
    }

    /**
     * Called by every constructor, so the views exist before initWith or updateContent run.
     */
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_map_slidingup_panel, this, true);

        listHeaderText = (BrateriaTextView) this.findViewById(R.id.map_list_txt_header);
        listHeaderText.setTextSize(FontSize.subtitle1);
        listHeaderText.setText(getDefaultHeaderTitle());

        textViewNoContent = (BrateriaTextView) this.findViewById(R.id.map_list_txt_no_content);
        textViewNoContent.setTextSize(FontSize.body1);

        viewPager = (LinearLayout) this.findViewById(R.id.map_list_viewpager);

        listScrollView = (ViewGroup) this.findViewById(R.id.map_list_scrollview);
    }

    protected void onItemClicked(Stop stop) {
        if (onItemClickListener == null) {
            return;
        }
        onItemClickListener.onItemClick(stop);
    }

    /**
     * Fallback order is the stop's list_item_bg_color, the stop's list_bg_color, the tour's
     * tour_color, theme_list_item_bg_color, theme_listitem_bg_color, then black.
     */
    protected Integer getListHeaderBackgroundColor(Tour tour, Stop stop) {
        Integer color = TourMLManager.getInstance().getColorProperty(stop, "list_item_bg_color");
        if (color == null) color = TourMLManager.getInstance().getColorProperty(stop, "list_bg_color");
        if (color == null) color = TourMLManager.getInstance().getColorProperty(tour, "tour_color");
        if (color == null) {
            if (ThemeManager.getInstance().getProperty("theme_list_item_bg_color") != null) {
                color = ThemeManager.getInstance().getProperty("theme_list_item_bg_color");
            } else if (ThemeManager.getInstance().getProperty("theme_listitem_bg_color") != null) {
                color = ThemeManager.getInstance().getProperty("theme_listitem_bg_color");
            }
        }
        if (color == null) color = Color.BLACK;
        return color;
    }

    protected View makeListItemView(Stop stop, Asset asset, IDataPersistence dataPersistence) {
        MapListItemView listItemView = new MapListItemView(getContext());
        // The lambda captures this row's stop, so each row reports its own stop.
        listItemView.setOnClickListener(view -> MapSlidingUpPanel.this.onItemClicked(stop));
        listItemView.initWith(asset, stop.getTitle(), dataPersistence);
        return listItemView;
    }

    protected String getDefaultHeaderTitle() {
        return TranslationManager.getInstance().getTranslationForDefaultLocale(getContext(), "stop_maplist_default_list_header");
    }

    /**
     * Forwards only and does nothing without a listener.
     */
    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        if (panelSlideListener != null) {
            panelSlideListener.onPanelSlide(panel, slideOffset);
        }
    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
        if (panelSlideListener != null) {
            panelSlideListener.onPanelStateChanged(panel, previousState, newState);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(Stop stop);
    }
}
