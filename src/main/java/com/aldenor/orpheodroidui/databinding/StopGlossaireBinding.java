/*
 * Binds the stop_glossaire layout, whose RelativeLayout root contains a background image and a
 * RecyclerView, to typed final fields. inflate builds the tree and hands the root to bind. bind
 * fills the fields or throws with the resource name of the first required child it cannot find.
 * The root is reachable both through getRoot and listLayout.
 */
package com.aldenor.orpheodroidui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.aldenor.orpheodroidui.R;

public final class StopGlossaireBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView listBackgroundImageview;

  /**
   * This is the same object as rootView. bind takes it from the root by cast rather than by
   * lookup.
   */
  @NonNull
  public final RelativeLayout listLayout;

  @NonNull
  public final RecyclerView listListview;

  private StopGlossaireBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView listBackgroundImageview, @NonNull RelativeLayout listLayout,
      @NonNull RecyclerView listListview) {
    this.rootView = rootView;
    this.listBackgroundImageview = listBackgroundImageview;
    this.listLayout = listLayout;
    this.listListview = listListview;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StopGlossaireBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StopGlossaireBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent gives layout params that suit it, while keeping the layout root
    // as the returned view. addView then attaches it only on request, which needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.stop_glossaire, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StopGlossaireBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id.
    int id;
    // The image is looked up before the list, so when both are missing the message names
    // list_background_imageview.
    missingId: {
      id = R.id.list_background_imageview;
      ImageView listBackgroundImageview = ViewBindings.findChildViewById(rootView, id);
      if (listBackgroundImageview == null) {
        break missingId;
      }

      // findChildViewById skips the root itself, so the root layout comes from a cast. The cast
      // throws ClassCastException if the root is not a RelativeLayout.
      RelativeLayout listLayout = (RelativeLayout) rootView;

      id = R.id.list_listview;
      RecyclerView listListview = ViewBindings.findChildViewById(rootView, id);
      if (listListview == null) {
        break missingId;
      }

      return new StopGlossaireBinding((RelativeLayout) rootView, listBackgroundImageview,
          listLayout, listListview);
    }
    // The resource name comes from whichever id was stored last before the break, for example
    // id/list_listview when only the RecyclerView is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
