package com.aldenor.orpheodroidui.stop;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.core.text.HtmlCompat;

import com.aldenor.orpheodroidcontroller.Image;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for the image galleries whose legend sits in a sliding panel at the bottom. Subclasses look
 * up the panel views and fill images; updateDescription shows the legend of one image.
 */
public abstract class StopGalleryFragment extends StopFragment {

    protected List<Image> images = new ArrayList<>();

    protected SlidingUpPanelLayout slidingUpPanelLayout;
    protected RelativeLayout slidingContent;
    protected ImageView slidingContentImage;
    protected ScrollView slidingContentScrollView;
    protected BrateriaTextView slidingContentDescription;

    /**
     * Puts the legend of the image at position in the panel and collapses the panel onto it; an
     * image without title, legend, copyright or description hides the panel.
     */
    protected void updateDescription(int position) {
        String description = "";
        // A null list or a position out of range leaves the description empty, which hides the
        // panel.
        if (images != null && position >= 0 && position < images.size()) {
            description = formatDescription(images.get(position));
        }

        if (description.isEmpty()) {
            slidingContentDescription.setText("");
            updateSlidingUpPanelState(SlidingUpPanelLayout.PanelState.HIDDEN, true);
        } else {
            // In legacy mode each block element ends with a blank line, which is why
            // formatDescription strips the paragraph tags.
            slidingContentDescription.setText(HtmlCompat.fromHtml(description, HtmlCompat.FROM_HTML_MODE_LEGACY));
            // A new legend starts at its top, not at the scroll position left by the previous
            // image.
            slidingContentScrollView.scrollTo(0, 0);
            updateSlidingUpPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED, true);
        }
    }

    /**
     * The panel library animates every change once it is laid out; before that the state is set
     * at once, whatever animated says.
     */
    protected void updateSlidingUpPanelState(SlidingUpPanelLayout.PanelState state, boolean animated) {
        // The state is set only when it differs from the current one, so repeated calls for the
        // same image leave the panel alone.
        if (slidingUpPanelLayout != null && slidingUpPanelLayout.getPanelState() != state) {
            slidingUpPanelLayout.setPanelState(state);
        }
    }

    /**
     * The image's own HTML description, or else its title in bold, legend in italics and
     * copyright, one a line.
     */
    private String formatDescription(Image image) {
        if (!TextUtils.isEmpty(image.description)) {
            // Only the paragraph tags are removed; any other markup in the description is kept for
            // fromHtml.
            return image.description.replaceAll("<p>", "").replaceAll("</p>", "");
        }
        StringBuilder description = new StringBuilder();
        if (!TextUtils.isEmpty(image.title)) {
            description.append("<b>").append(image.title).append("</b>");
        }
        if (!TextUtils.isEmpty(image.legend)) {
            if (description.length() > 0) description.append("<br />");
            description.append("<i>").append(image.legend).append("</i>");
        }
        if (!TextUtils.isEmpty(image.copyright)) {
            if (description.length() > 0) description.append("<br />");
            description.append(image.copyright);
        }
        return description.toString();
    }
}
