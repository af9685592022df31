/*
 * Binds the stop_mapbox layout, a RelativeLayout root holding a Mapbox MapView and a FrameLayout,
 * to typed final fields. inflate passes the new root to bind. bind resolves the two children by id
 * in order and throws naming the first one that is absent. The root is exposed both through
 * getRoot and through stopMapboxRootLayout, which are the same object.
 */
package com.aldenor.orpheodroidui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mapbox.maps.MapView;
import com.aldenor.orpheodroidui.R;

public final class StopMapboxBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout stopMapboxCenterUserPosition;

  @NonNull
  public final MapView stopMapboxMapview;

  /**
   * This is the same view as rootView, taken by cast in bind instead of by lookup.
   */
  @NonNull
  public final RelativeLayout stopMapboxRootLayout;

  private StopMapboxBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout stopMapboxCenterUserPosition, @NonNull MapView stopMapboxMapview,
      @NonNull RelativeLayout stopMapboxRootLayout) {
    this.rootView = rootView;
    this.stopMapboxCenterUserPosition = stopMapboxCenterUserPosition;
    this.stopMapboxMapview = stopMapboxMapview;
    this.stopMapboxRootLayout = stopMapboxRootLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StopMapboxBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StopMapboxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout params come from the parent, but inflate does not attach; addView below does so on
    // request, and that requires a non-null parent.
    View root = inflater.inflate(R.layout.stop_mapbox, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StopMapboxBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id.
    int id;
    // The FrameLayout is checked before the MapView, so when both are absent the message names
    // stop_mapbox_center_user_position.
    missingId: {
      id = R.id.stop_mapbox_center_user_position;
      FrameLayout stopMapboxCenterUserPosition = ViewBindings.findChildViewById(rootView, id);
      if (stopMapboxCenterUserPosition == null) {
        break missingId;
      }

      id = R.id.stop_mapbox_mapview;
      MapView stopMapboxMapview = ViewBindings.findChildViewById(rootView, id);
      if (stopMapboxMapview == null) {
        break missingId;
      }

      // findChildViewById never returns the root itself, hence the cast. It throws
      // ClassCastException for a root that is not a RelativeLayout.
      RelativeLayout stopMapboxRootLayout = (RelativeLayout) rootView;

      return new StopMapboxBinding((RelativeLayout) rootView, stopMapboxCenterUserPosition,
          stopMapboxMapview, stopMapboxRootLayout);
    }
    // Example: with the MapView missing, id holds stop_mapbox_mapview and the message ends with
    // id/stop_mapbox_mapview.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
