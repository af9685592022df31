/*
 * Turns the stop_slideshow layout into a holder of fifteen public view fields, one of which is the
 * root itself. Callers either inflate the layout through one of the two inflate methods, which
 * both end in bind, or pass an already inflated view straight to bind. bind looks up each required
 * view by ID in a fixed order and builds the holder only when all are present; otherwise it
 * throws, naming the first ID it could not find. Every field is final and set once in the private
 * constructor, so a holder keeps pointing at the same views for as long as it is kept.
 */
package com.aldenor.orpheodroidui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import me.relex.circleindicator.CircleIndicator3;

public final class StopSlideshowBinding implements ViewBinding {
  /**
   * Backs getRoot; bind passes the same root object here and as stopSlideshowRootLayout, so the
   * two always refer to one view.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView stopSlideshowArrowLeft;

  @NonNull
  public final ImageView stopSlideshowArrowRight;

  @NonNull
  public final ImageView stopSlideshowBackgroundImageview;

  @NonNull
  public final BrateriaTextView stopSlideshowBtnSkip;

  @NonNull
  public final RelativeLayout stopSlideshowContainerSkip;

  @NonNull
  public final ImageView stopSlideshowImgInstructionSlideWithin;

  @NonNull
  public final CircleIndicator3 stopSlideshowIndicator;

  @NonNull
  public final RelativeLayout stopSlideshowMainContent;

  @NonNull
  public final RelativeLayout stopSlideshowRootLayout;

  @NonNull
  public final RelativeLayout stopSlideshowSlidingContent;

  @NonNull
  public final ImageView stopSlideshowSlidingContentImage;

  @NonNull
  public final ScrollView stopSlideshowSlidingContentScrollView;

  @NonNull
  public final BrateriaTextView stopSlideshowSlidingContentTextview;

  @NonNull
  public final SlidingUpPanelLayout stopSlideshowSlidingPanel;

  @NonNull
  public final ViewPager2 stopSlideshowViewpager;

  /**
   * Private, so bind is the only way to get an instance; it stores each view as given and checks
   * nothing itself, relying on bind to have turned any missing view into an exception first.
   */
  private StopSlideshowBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView stopSlideshowArrowLeft, @NonNull ImageView stopSlideshowArrowRight,
      @NonNull ImageView stopSlideshowBackgroundImageview,
      @NonNull BrateriaTextView stopSlideshowBtnSkip,
      @NonNull RelativeLayout stopSlideshowContainerSkip,
      @NonNull ImageView stopSlideshowImgInstructionSlideWithin,
      @NonNull CircleIndicator3 stopSlideshowIndicator,
      @NonNull RelativeLayout stopSlideshowMainContent,
      @NonNull RelativeLayout stopSlideshowRootLayout,
      @NonNull RelativeLayout stopSlideshowSlidingContent,
      @NonNull ImageView stopSlideshowSlidingContentImage,
      @NonNull ScrollView stopSlideshowSlidingContentScrollView,
      @NonNull BrateriaTextView stopSlideshowSlidingContentTextview,
      @NonNull SlidingUpPanelLayout stopSlideshowSlidingPanel,
      @NonNull ViewPager2 stopSlideshowViewpager) {
    this.rootView = rootView;
    this.stopSlideshowArrowLeft = stopSlideshowArrowLeft;
    this.stopSlideshowArrowRight = stopSlideshowArrowRight;
    this.stopSlideshowBackgroundImageview = stopSlideshowBackgroundImageview;
    this.stopSlideshowBtnSkip = stopSlideshowBtnSkip;
    this.stopSlideshowContainerSkip = stopSlideshowContainerSkip;
    this.stopSlideshowImgInstructionSlideWithin = stopSlideshowImgInstructionSlideWithin;
    this.stopSlideshowIndicator = stopSlideshowIndicator;
    this.stopSlideshowMainContent = stopSlideshowMainContent;
    this.stopSlideshowRootLayout = stopSlideshowRootLayout;
    this.stopSlideshowSlidingContent = stopSlideshowSlidingContent;
    this.stopSlideshowSlidingContentImage = stopSlideshowSlidingContentImage;
    this.stopSlideshowSlidingContentScrollView = stopSlideshowSlidingContentScrollView;
    this.stopSlideshowSlidingContentTextview = stopSlideshowSlidingContentTextview;
    this.stopSlideshowSlidingPanel = stopSlideshowSlidingPanel;
    this.stopSlideshowViewpager = stopSlideshowViewpager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StopSlideshowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StopSlideshowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and adds the view itself afterwards; passing parent
    // still lets the inflater build layout params for the root. When attachToParent is true,
    // parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.stop_slideshow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StopSlideshowBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Labeled block: any failed lookup breaks to the code after it, and reaching the return inside
    // means every view was found. Lookups run in field order, so when several views are missing
    // only the first is reported; if both arrows are missing, the message names
    // stop_slideshow_arrow_left.
    missingId: {
      id = R.id.stop_slideshow_arrow_left;
      ImageView stopSlideshowArrowLeft = ViewBindings.findChildViewById(rootView, id);
      if (stopSlideshowArrowLeft == null) {
        break missingId;
      }

      id = R.id.stop_slideshow_arrow_right;
      ImageView stopSlideshowArrowRight = ViewBindings.findChildViewById(rootView, id);
      if (stopSlideshowArrowRight == null) {
        break missingId;
      }

      id = R.id.stop_slideshow_background_imageview;
      ImageView stopSlideshowBackgroundImageview = ViewBindings.findChildViewById(rootView, id);
      if (stopSlideshowBackgroundImageview == null) {
        break missingId;
      }

      id = R.id.stop_slideshow_btn_skip;
      BrateriaTextView stopSlideshowBtnSkip = ViewBindings.findChildViewById(rootView, id);
      if (stopSlideshowBtnSkip == null) {
        break missingId;
      }

      id = R.id.stop_slideshow_container_skip;
      RelativeLayout stopSlideshowContainerSkip = ViewBindings.findChildViewById(rootView, id);
      if (stopSlideshowContainerSkip == null) {
        break missingId;
      }

      id = R.id.stop_slideshow_img_instruction_slide_within;
      ImageView stopSlideshowImgInstructionSlideWithin = ViewBindings.findChildViewById(rootView, id);
      if (stopSlideshowImgInstructionSlideWithin == null) {
        break missingId;
      }

      id = R.id.stop_slideshow_indicator;
      CircleIndicator3 stopSlideshowIndicator = ViewBindings.findChildViewById(rootView, id);
      if (stopSlideshowIndicator == null) {
        break missingId;
      }

      id = R.id.stop_slideshow_main_content;
      RelativeLayout stopSlideshowMainContent = ViewBindings.findChildViewById(rootView, id);
      if (stopSlideshowMainContent == null) {
        break missingId;
      }

      // The root itself serves as this field, so it needs no lookup and cannot be missing; a root
      // that is not a RelativeLayout throws ClassCastException here, once the eight lookups above
      // have succeeded.
      RelativeLayout stopSlideshowRootLayout = (RelativeLayout) rootView;

      id = R.id.stop_slideshow_sliding_content;
      RelativeLayout stopSlideshowSlidingContent = ViewBindings.findChildViewById(rootView, id);
      if (stopSlideshowSlidingContent == null) {
        break missingId;
      }

      id = R.id.stop_slideshow_sliding_content_image;
      ImageView stopSlideshowSlidingContentImage = ViewBindings.findChildViewById(rootView, id);
      if (stopSlideshowSlidingContentImage == null) {
        break missingId;
      }

      id = R.id.stop_slideshow_sliding_content_scroll_view;
      ScrollView stopSlideshowSlidingContentScrollView = ViewBindings.findChildViewById(rootView, id);
      if (stopSlideshowSlidingContentScrollView == null) {
        break missingId;
      }

      id = R.id.stop_slideshow_sliding_content_textview;
      BrateriaTextView stopSlideshowSlidingContentTextview = ViewBindings.findChildViewById(rootView, id);
      if (stopSlideshowSlidingContentTextview == null) {
        break missingId;
      }

      id = R.id.stop_slideshow_sliding_panel;
      SlidingUpPanelLayout stopSlideshowSlidingPanel = ViewBindings.findChildViewById(rootView, id);
      if (stopSlideshowSlidingPanel == null) {
        break missingId;
      }

      id = R.id.stop_slideshow_viewpager;
      ViewPager2 stopSlideshowViewpager = ViewBindings.findChildViewById(rootView, id);
      if (stopSlideshowViewpager == null) {
        break missingId;
      }

      // rootView is cast again for the private root field; it is the same object as
      // stopSlideshowRootLayout.
      return new StopSlideshowBinding((RelativeLayout) rootView, stopSlideshowArrowLeft,
          stopSlideshowArrowRight, stopSlideshowBackgroundImageview, stopSlideshowBtnSkip,
          stopSlideshowContainerSkip, stopSlideshowImgInstructionSlideWithin,
          stopSlideshowIndicator, stopSlideshowMainContent, stopSlideshowRootLayout,
          stopSlideshowSlidingContent, stopSlideshowSlidingContentImage,
          stopSlideshowSlidingContentScrollView, stopSlideshowSlidingContentTextview,
          stopSlideshowSlidingPanel, stopSlideshowViewpager);
    }
    // Reached only through a break; getResourceName turns the numeric ID into its
    // package:type/name form, e.g. ending in id/stop_slideshow_viewpager if only the pager was
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Unchecked, so callers need no try block; it signals that the inflated layout lacks a view
    // this class requires.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
