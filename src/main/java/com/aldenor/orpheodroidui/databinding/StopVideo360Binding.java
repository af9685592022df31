/*
 * Wraps the stop_video_360 layout in a holder of five views: the root itself as
 * stopVideo360Container and four descendants found by ID, among them a media3 PlayerView and a
 * subtitle text view. Both inflate methods end in bind, which returns a holder only when all four
 * lookups succeed and otherwise throws, naming the first missing ID.
 */
package com.aldenor.orpheodroidui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;

public final class StopVideo360Binding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout stopVideo360Container;

  @NonNull
  public final RelativeLayout stopVideo360ControlsContainer;

  /**
   * Typed as plain View, so any view class carrying this ID is accepted; only its presence is
   * checked.
   */
  @NonNull
  public final View stopVideo360ViewTouch;

  @NonNull
  public final BrateriaTextView videoTextSubtitles;

  @NonNull
  public final PlayerView videoView;

  private StopVideo360Binding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout stopVideo360Container,
      @NonNull RelativeLayout stopVideo360ControlsContainer, @NonNull View stopVideo360ViewTouch,
      @NonNull BrateriaTextView videoTextSubtitles, @NonNull PlayerView videoView) {
    this.rootView = rootView;
    this.stopVideo360Container = stopVideo360Container;
    this.stopVideo360ControlsContainer = stopVideo360ControlsContainer;
    this.stopVideo360ViewTouch = stopVideo360ViewTouch;
    this.videoTextSubtitles = videoTextSubtitles;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StopVideo360Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StopVideo360Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here; the view is added below only when asked, and parent must
    // then be non-null.
    View root = inflater.inflate(R.layout.stop_video_360, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StopVideo360Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The root is this container, so it needs no lookup; the cast throws ClassCastException
      // before any lookup runs if rootView is not a RelativeLayout.
      RelativeLayout stopVideo360Container = (RelativeLayout) rootView;

      id = R.id.stop_video_360_controls_container;
      RelativeLayout stopVideo360ControlsContainer = ViewBindings.findChildViewById(rootView, id);
      if (stopVideo360ControlsContainer == null) {
        break missingId;
      }

      id = R.id.stop_video_360_view_touch;
      View stopVideo360ViewTouch = ViewBindings.findChildViewById(rootView, id);
      if (stopVideo360ViewTouch == null) {
        break missingId;
      }

      id = R.id.video_text_subtitles;
      BrateriaTextView videoTextSubtitles = ViewBindings.findChildViewById(rootView, id);
      if (videoTextSubtitles == null) {
        break missingId;
      }

      id = R.id.video_view;
      PlayerView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      return new StopVideo360Binding((RelativeLayout) rootView, stopVideo360Container,
          stopVideo360ControlsContainer, stopVideo360ViewTouch, videoTextSubtitles, videoView);
    }
    // Reached only via break, with id still holding the failed lookup, e.g. a name ending in
    // id/video_view if only the player is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
