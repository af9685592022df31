/*
 * Shows an interactive stop as a grid of tappable tiles, one for each stop that TourMLManager
 * lists as following the current stop in the tour. onCreateView inflates the layout and keeps the
 * inflater. onViewCreated sets the description text and calls initGrid, and initGrid runs again on
 * each configuration change so the column count follows the orientation. Each tile is built by
 * createInteractiveItemView, which loads a cover image through two nested asynchronous callbacks
 * and stores the tile's list index as its tag. A tap reads that tag back against the shared stops
 * list and opens the chosen stop, or the stop it refers to.
 */
package com.aldenor.orpheodroidui.stop.interactive;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.gridlayout.widget.GridLayout;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidui.stop.StopLauncher;
import com.aldenor.orpheodroidutils.ImageFactory;

import java.util.List;

/**
 *
 * this class extends StopFragment and is for visualisation of a Stop interactive
 *
 * in xml this class use a 'GridLayout' xml File : stop_interactive
 */

public class StopInteractiveFragment extends StopFragment
{
    private BrateriaTextView txtDescription;
    private GridLayout grid;
    /**
     * Kept from onCreateView so tiles can be inflated later, and used as the context for decoding
     * tile bitmaps inside the persistence callback.
     */
    private LayoutInflater mInflater;

    /**
     * Shared by initGrid, createInteractiveItemView and onInteractiveItemClicked; each tile's tag
     * is an index into this list, so it must stay the list the current tiles were built from.
     */
    private List<Stop> stops;

    /**
     * Created in onViewCreated before initGrid runs, because every tile's image download and
     * source lookup goes through it.
     */
    private IDataPersistence dataPersistence;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.stop_interactive, container, false);
        mInflater = inflater;
        txtDescription = (BrateriaTextView) view.findViewById(R.id.stop_interactive_text);
        grid = (GridLayout) view.findViewById(R.id.stop_interactive_grid_layout);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must happen before initGrid below, otherwise the tile image downloads would receive a
        // null persistence.
        dataPersistence = new DataFilesPersistence(view.getContext());

        txtDescription.setTextSize(FontSize.subtitle1);

        // Get the poi_interactive_text property that contains the description
        String title = TourMLManager.getInstance().getProperty(mStop, "poi_interactive_text");

        // Build the text
        if(title != null && title.length() > 0)
        {
            // With a null or empty property, the layout's own text is left as it is.
            txtDescription.setText(title);
        }

        // Initialise the grid
        initGrid();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds the grid so the column rule in initGrid is applied again for the new
        // orientation.
        initGrid();
    }

    protected void initGrid()
    {
        // Clearing first keeps a rebuild, such as after rotation, from adding a second set of
        // tiles.
        grid.removeAllViews();

        // Get the next stops for this stops in the TourML
        stops = TourMLManager.getInstance().getNextStops(mTour, mStop);
        // When there are no next stops the grid simply stays empty.
        if(stops != null)
        {

            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                // Landscape uses one column per stop up to three, so 2 stops give 2 columns and 5
                // stops give 3.
                grid.setColumnCount(Math.min(stops.size(), 3));
            }
            else
            {
                // Portrait stacks up to three tiles in a single column; four or more use two
                // columns, for example 5 stops become rows of 2, 2 and 1.
                grid.setColumnCount(stops.size() <= 3 ? 1 : 2);
            }

            // The column weight is 0.5 for three or fewer stops and 1.0 for more; each tile's
            // column spec uses it.
            float columnWeight = stops.size() <= 3 ? 0.5f : 1.0f;

            // Titles are hidden only when the property is present and its value is "true" in any
            // letter case; otherwise they are shown.
            boolean hideTitle = TourMLManager.getInstance().isProperty(mStop, "poi_interactive_hide_item_title") ? TourMLManager.getInstance().getProperty(mStop, "poi_interactive_hide_item_title").equalsIgnoreCase("true") : false;
            // Loop stops and add a view
            for(int i = 0; i < stops.size(); i++)
            {
                // The index is always below stops.size() here, so the null return in
                // createInteractiveItemView is never reached from this loop.
                View child = createInteractiveItemView(i,columnWeight, hideTitle);
                grid.addView(child);
            }
        }
    }

    protected View createInteractiveItemView(int index, float columnWeight, boolean hideTitle)
    {
        // Out-of-range indexes return null instead of throwing.
        if(index >= stops.size())
        {
            return null;
        }

        Stop sub_stop = stops.get(index);

        // Inflate the stop_interactive_item xml
        LinearLayout itemView = (LinearLayout) mInflater.inflate(R.layout.stop_interactive_item, grid, false);

        // Set the tag to keep a link between the view and the position to retrieve the stop in onInteractiveItemClicked
        itemView.setTag(new Integer(index));

        // Init layout params
        GridLayout.LayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, columnWeight), GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1.0f / (float)stops.size()));
        // Zero width and height make the GridLayout size each tile only from the spec weights; the
        // row weight is 1/size, so 4 stops give each tile a row weight of 0.25.
        params.height = 0;
        params.width = 0;
        itemView.setLayoutParams(params);

        // Set the title
        BrateriaTextView textView = (BrateriaTextView) itemView.findViewById(R.id.stop_interactive_item_text);
        textView.setTextSize(FontSize.body1);
        // GONE also removes the title's space, leaving the image to fill the tile.
        if (hideTitle) {
            textView.setVisibility(View.GONE);
        } else {
            // Get the poi_title property that contains the title of the sub stop
            String title = TourMLManager.getInstance().getProperty(sub_stop, "poi_title");

            // Build the text
            if(title != null && title.length() > 0)
            {
                textView.setText(title);
            }
        }

        // Download the cover image
        Asset asset = TourMLManager.getInstance().getAsset(mTour, sub_stop, "list_item_image");
        // Falls back to the poi_thumbnail asset when list_item_image is missing; with neither, the
        // tile keeps the layout's default image.
        if (asset == null) {
            asset = TourMLManager.getInstance().getAsset(mTour, sub_stop, "poi_thumbnail");
        }
        if(asset != null)
        {
            final ImageView image = (ImageView) itemView.findViewById(R.id.stop_interactive_item_image);

            DownloadManager.getInstance().downloadAsset(getContext(), asset, dataPersistence, new DownloadAssetHandler() {
                @Override
                public void onDownloadedAsset(DownloadAsset downloadedAsset)
                {
                    // A downloaded asset without sources leaves the image unchanged.
                    if (!downloadedAsset.hasSources()) {
                        return;
                    }
                    // Only the first source of the asset is used for the tile image.
                    Source source = downloadedAsset.getAsset().getSourceList().get(0);

                    if(source != null && source.getUri() != null)
                    {
                        // The source URI is resolved to a stored file path by a second
                        // asynchronous lookup; the image view captured above is filled only when
                        // that lookup returns.
                        dataPersistence.getSourceByUri(source.getUri(), new PersistenceHandler() {
                                        @Override
                                        public void onSuccessLoadSource(SourceDB source) {
                                            Log.d(this.getClass().getSimpleName(), "On Succeed Load Source ");
                                            if (source != null) {
                                                // A null bitmap only logs and leaves the image view
                                                // as it was.
                                                Bitmap bmp = ImageFactory.createBitmapFromFilePath(mInflater.getContext(), source.getFilePath());

                                                if (bmp != null) {
                                                    image.setImageBitmap(bmp);
                                                } else {
                                                    Log.d(this.getClass().getSimpleName(), "bmp is null");
                                                }
                                            }
                                        }
                                    }
                        );
                    }
                }
            });

        }

        // Set the onInteractiveItemClicked as the click listener
        itemView.setOnClickListener(this::onInteractiveItemClicked);



        return itemView;
    }

    ///////////////////////////////////////////
    // Navigation

    protected void onInteractiveItemClicked(View view)
    {
        // Retrieve position from the view tag
        int position = (int)view.getTag();

        // Get the stop
        // If the stop is defined using a list_item_poi_ref property, load the stop
        Stop stop = stops.get(position);
        // A stop carrying list_item_poi_ref is only a pointer: the referenced stop in the tour is
        // opened in its place, and nothing opens if that id does not resolve.
        if(stop != null)
        {
            String poi_ref = TourMLManager.getInstance().getProperty(stop, "list_item_poi_ref");
            if(poi_ref != null)
            {
                stop = TourMLManager.getInstance().getStopById(mTour, poi_ref);
            }

            if(stop != null)
            {
                startNextActivity(stop);
            }
        }
    }

    /**
     * Opens the stop through StopLauncher using the hosting activity.
     */
    protected void startNextActivity(Stop stop)
    {

        // Launch the activity for the stop
        StopLauncher.openStop(getActivity(), stop);
    }

    //----------------------------------------------------------------------------------------------

    @Override public int preferredScreenOrientation() {
        // Allows any orientation the user chooses; rotation then triggers onConfigurationChanged
        // and a grid rebuild.
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    /**
     * Pause, resume, clear and refresh have no work to do for this screen.
     */
    @Override public void pause() {

    }

    @Override public void resume() {

    }

    @Override public void clear() {

    }

    @Override public void refresh() {

    }
}
