/*
 * Binds the view_slider_fade_tooltip layout, whose LinearLayout root is exposed both through
 * getRoot and as sliderFadeTooltip, together with three icon images, their container and a text
 * view. The inflate methods feed bind, which casts the root first and then looks up the five
 * children by ID in a fixed order. If any lookup fails, bind throws with the resource name of the
 * first missing ID instead of returning a partly filled holder.
 */
package com.aldenor.orpheodroidui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;

public final class ViewSliderFadeTooltipBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView; bind fills both from the one root.
   */
  @NonNull
  public final LinearLayout sliderFadeTooltip;

  @NonNull
  public final ImageView sliderFadeTooltipIconCenter;

  @NonNull
  public final ImageView sliderFadeTooltipIconLeft;

  @NonNull
  public final ImageView sliderFadeTooltipIconRight;

  /**
   * The icons are found by searching from the root, not from this container.
   */
  @NonNull
  public final LinearLayout sliderFadeTooltipIconsContainer;

  @NonNull
  public final BrateriaTextView sliderFadeTooltipTxt;

  private ViewSliderFadeTooltipBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout sliderFadeTooltip, @NonNull ImageView sliderFadeTooltipIconCenter,
      @NonNull ImageView sliderFadeTooltipIconLeft, @NonNull ImageView sliderFadeTooltipIconRight,
      @NonNull LinearLayout sliderFadeTooltipIconsContainer,
      @NonNull BrateriaTextView sliderFadeTooltipTxt) {
    this.rootView = rootView;
    this.sliderFadeTooltip = sliderFadeTooltip;
    this.sliderFadeTooltipIconCenter = sliderFadeTooltipIconCenter;
    this.sliderFadeTooltipIconLeft = sliderFadeTooltipIconLeft;
    this.sliderFadeTooltipIconRight = sliderFadeTooltipIconRight;
    this.sliderFadeTooltipIconsContainer = sliderFadeTooltipIconsContainer;
    this.sliderFadeTooltipTxt = sliderFadeTooltipTxt;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSliderFadeTooltipBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSliderFadeTooltipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the view itself only when attachToParent is true, in
    // which case parent must be non-null.
    View root = inflater.inflate(R.layout.view_slider_fade_tooltip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSliderFadeTooltipBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Cast before any lookup: a root that is not a LinearLayout fails here with
      // ClassCastException rather than with the missing-view message.
      LinearLayout sliderFadeTooltip = (LinearLayout) rootView;

      // IDs are checked center, left, right, container, text; with several missing, only the first
      // in this order appears in the message.
      id = R.id.slider_fade_tooltip_icon_center;
      ImageView sliderFadeTooltipIconCenter = ViewBindings.findChildViewById(rootView, id);
      if (sliderFadeTooltipIconCenter == null) {
        break missingId;
      }

      id = R.id.slider_fade_tooltip_icon_left;
      ImageView sliderFadeTooltipIconLeft = ViewBindings.findChildViewById(rootView, id);
      if (sliderFadeTooltipIconLeft == null) {
        break missingId;
      }

      id = R.id.slider_fade_tooltip_icon_right;
      ImageView sliderFadeTooltipIconRight = ViewBindings.findChildViewById(rootView, id);
      if (sliderFadeTooltipIconRight == null) {
        break missingId;
      }

      id = R.id.slider_fade_tooltip_icons_container;
      LinearLayout sliderFadeTooltipIconsContainer = ViewBindings.findChildViewById(rootView, id);
      if (sliderFadeTooltipIconsContainer == null) {
        break missingId;
      }

      id = R.id.slider_fade_tooltip_txt;
      BrateriaTextView sliderFadeTooltipTxt = ViewBindings.findChildViewById(rootView, id);
      if (sliderFadeTooltipTxt == null) {
        break missingId;
      }

      return new ViewSliderFadeTooltipBinding((LinearLayout) rootView, sliderFadeTooltip,
          sliderFadeTooltipIconCenter, sliderFadeTooltipIconLeft, sliderFadeTooltipIconRight,
          sliderFadeTooltipIconsContainer, sliderFadeTooltipTxt);
    }
    // Reached only by a break, with id still set to the failed lookup, e.g. a name ending in
    // id/slider_fade_tooltip_txt if the text view alone is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
