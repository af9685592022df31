/*
 * Binds the stop_audio layout to typed final fields. Its RelativeLayout root holds two arrow
 * images, a ViewPager2 with a CircleIndicator3, an ExpandableTextView description, a
 * PagerSliderView, and their FrameLayout containers. The inflate overloads build the tree and pass
 * its root to bind. bind looks up the child views in a fixed order and stops at the first absent
 * one by throwing with its resource name. The root is exposed twice, through getRoot and through
 * stopAudioRootLayout, and both refer to the same object.
 */
package com.aldenor.orpheodroidui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.audio.ExpandableTextView;
import com.aldenor.orpheodroidui.view.PagerSliderView;

import me.relex.circleindicator.CircleIndicator3;

public final class StopAudioBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView stopAudioArrowLetf;

  @NonNull
  public final ImageView stopAudioArrowRight;

  @NonNull
  public final FrameLayout stopAudioArrowsContainer;

  @NonNull
  public final ImageView stopAudioBackgroundImageview;

  @NonNull
  public final ExpandableTextView stopAudioDescription;

  @NonNull
  public final ImageView stopAudioImgInstructionSlideWithin;

  @NonNull
  public final CircleIndicator3 stopAudioIndicator;

  /**
   * This is the same object as rootView and getRoot(). bind takes it from the root by cast instead
   * of searching the children.
   */
  @NonNull
  public final RelativeLayout stopAudioRootLayout;

  @NonNull
  public final PagerSliderView stopAudioSeekbarFade;

  @NonNull
  public final FrameLayout stopAudioSeekbarFadeContainer;

  @NonNull
  public final ViewPager2 stopAudioViewpager;

  private StopAudioBinding(@NonNull RelativeLayout rootView, @NonNull ImageView stopAudioArrowLetf,
      @NonNull ImageView stopAudioArrowRight, @NonNull FrameLayout stopAudioArrowsContainer,
      @NonNull ImageView stopAudioBackgroundImageview,
      @NonNull ExpandableTextView stopAudioDescription,
      @NonNull ImageView stopAudioImgInstructionSlideWithin,
      @NonNull CircleIndicator3 stopAudioIndicator, @NonNull RelativeLayout stopAudioRootLayout,
      @NonNull PagerSliderView stopAudioSeekbarFade,
      @NonNull FrameLayout stopAudioSeekbarFadeContainer,
      @NonNull ViewPager2 stopAudioViewpager) {
    this.rootView = rootView;
    this.stopAudioArrowLetf = stopAudioArrowLetf;
    this.stopAudioArrowRight = stopAudioArrowRight;
    this.stopAudioArrowsContainer = stopAudioArrowsContainer;
    this.stopAudioBackgroundImageview = stopAudioBackgroundImageview;
    this.stopAudioDescription = stopAudioDescription;
    this.stopAudioImgInstructionSlideWithin = stopAudioImgInstructionSlideWithin;
    this.stopAudioIndicator = stopAudioIndicator;
    this.stopAudioRootLayout = stopAudioRootLayout;
    this.stopAudioSeekbarFade = stopAudioSeekbarFade;
    this.stopAudioSeekbarFadeContainer = stopAudioSeekbarFadeContainer;
    this.stopAudioViewpager = stopAudioViewpager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StopAudioBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StopAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching gives the root layout params suited to that
    // parent, while the returned view stays the layout root that bind expects. addView then
    // attaches it on request, which needs a non-null parent.
    View root = inflater.inflate(R.layout.stop_audio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StopAudioBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id.
    int id;
    // Each required lookup stores its id first, so a break leaves id naming the view that was not
    // found. Lookups search descendants of the root only, never the root itself.
    missingId: {
      id = R.id.stop_audio_arrow_letf;
      ImageView stopAudioArrowLetf = ViewBindings.findChildViewById(rootView, id);
      if (stopAudioArrowLetf == null) {
        break missingId;
      }

      id = R.id.stop_audio_arrow_right;
      ImageView stopAudioArrowRight = ViewBindings.findChildViewById(rootView, id);
      if (stopAudioArrowRight == null) {
        break missingId;
      }

      id = R.id.stop_audio_arrows_container;
      FrameLayout stopAudioArrowsContainer = ViewBindings.findChildViewById(rootView, id);
      if (stopAudioArrowsContainer == null) {
        break missingId;
      }

      id = R.id.stop_audio_background_imageview;
      ImageView stopAudioBackgroundImageview = ViewBindings.findChildViewById(rootView, id);
      if (stopAudioBackgroundImageview == null) {
        break missingId;
      }

      id = R.id.stop_audio_description;
      ExpandableTextView stopAudioDescription = ViewBindings.findChildViewById(rootView, id);
      if (stopAudioDescription == null) {
        break missingId;
      }

      id = R.id.stop_audio_img_instruction_slide_within;
      ImageView stopAudioImgInstructionSlideWithin = ViewBindings.findChildViewById(rootView, id);
      if (stopAudioImgInstructionSlideWithin == null) {
        break missingId;
      }

      id = R.id.stop_audio_indicator;
      CircleIndicator3 stopAudioIndicator = ViewBindings.findChildViewById(rootView, id);
      if (stopAudioIndicator == null) {
        break missingId;
      }

      // This is not a lookup, because findChildViewById never returns the root. The cast throws
      // ClassCastException for a root that is not a RelativeLayout, before the three remaining
      // lookups run.
      RelativeLayout stopAudioRootLayout = (RelativeLayout) rootView;

      id = R.id.stop_audio_seekbar_fade;
      PagerSliderView stopAudioSeekbarFade = ViewBindings.findChildViewById(rootView, id);
      if (stopAudioSeekbarFade == null) {
        break missingId;
      }

      id = R.id.stop_audio_seekbar_fade_container;
      FrameLayout stopAudioSeekbarFadeContainer = ViewBindings.findChildViewById(rootView, id);
      if (stopAudioSeekbarFadeContainer == null) {
        break missingId;
      }

      id = R.id.stop_audio_viewpager;
      ViewPager2 stopAudioViewpager = ViewBindings.findChildViewById(rootView, id);
      if (stopAudioViewpager == null) {
        break missingId;
      }

      // The root is cast a second time here for the rootView field. It is the same view already
      // stored in stopAudioRootLayout.
      return new StopAudioBinding((RelativeLayout) rootView, stopAudioArrowLetf,
          stopAudioArrowRight, stopAudioArrowsContainer, stopAudioBackgroundImageview,
          stopAudioDescription, stopAudioImgInstructionSlideWithin, stopAudioIndicator,
          stopAudioRootLayout, stopAudioSeekbarFade, stopAudioSeekbarFadeContainer,
          stopAudioViewpager);
    }
    // Example: if stop_audio_seekbar_fade is absent, the seven earlier lookups succeed and id
    // holds the seekbar id, so the message ends with id/stop_audio_seekbar_fade. The container and
    // viewpager lookups never run.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
