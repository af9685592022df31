/*
 * Holds typed references to the views of the activity_matching layout. inflate inflates the layout
 * and passes its root to bind. bind finds six required children by id, reuses the root itself as
 * wrapperRelativeLayout, and throws naming the first missing id.
 */
package com.aldenor.orpheodroidui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;

public final class ActivityMatchingBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RecyclerView answersRecyclerView;

  @NonNull
  public final RelativeLayout answersRelativeLayout;

  @NonNull
  public final FrameLayout optionsLayout;

  @NonNull
  public final RecyclerView optionsRecyclerView;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * The app's own text view type; a view with this id of another type fails the assignment in
   * bind.
   */
  @NonNull
  public final BrateriaTextView questionTextView;

  /**
   * Not looked up by id: bind assigns the root itself here, because child lookups never return the
   * root.
   */
  @NonNull
  public final RelativeLayout wrapperRelativeLayout;

  /**
   * Only bind calls this, after all lookups succeed, so no argument is null.
   */
  private ActivityMatchingBinding(@NonNull RelativeLayout rootView,
      @NonNull RecyclerView answersRecyclerView, @NonNull RelativeLayout answersRelativeLayout,
      @NonNull FrameLayout optionsLayout, @NonNull RecyclerView optionsRecyclerView,
      @NonNull ProgressBar progressBar, @NonNull BrateriaTextView questionTextView,
      @NonNull RelativeLayout wrapperRelativeLayout) {
    this.rootView = rootView;
    this.answersRecyclerView = answersRecyclerView;
    this.answersRelativeLayout = answersRelativeLayout;
    this.optionsLayout = optionsLayout;
    this.optionsRecyclerView = optionsRecyclerView;
    this.progressBar = progressBar;
    this.questionTextView = questionTextView;
    this.wrapperRelativeLayout = wrapperRelativeLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMatchingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMatchingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so bind receives the layout root, not the parent.
    View root = inflater.inflate(R.layout.activity_matching, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMatchingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each break skips the return and reaches the error lines with id still naming the failed
    // lookup.
    missingId: {
      id = R.id.answersRecyclerView;
      RecyclerView answersRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (answersRecyclerView == null) {
        break missingId;
      }

      id = R.id.answersRelativeLayout;
      RelativeLayout answersRelativeLayout = ViewBindings.findChildViewById(rootView, id);
      if (answersRelativeLayout == null) {
        break missingId;
      }

      id = R.id.optionsLayout;
      FrameLayout optionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (optionsLayout == null) {
        break missingId;
      }

      id = R.id.optionsRecyclerView;
      RecyclerView optionsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (optionsRecyclerView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.questionTextView;
      BrateriaTextView questionTextView = ViewBindings.findChildViewById(rootView, id);
      if (questionTextView == null) {
        break missingId;
      }

      // The root is cast twice, here and in the constructor call, so a root that is not a
      // RelativeLayout fails with ClassCastException.
      RelativeLayout wrapperRelativeLayout = (RelativeLayout) rootView;

      return new ActivityMatchingBinding((RelativeLayout) rootView, answersRecyclerView,
          answersRelativeLayout, optionsLayout, optionsRecyclerView, progressBar, questionTextView,
          wrapperRelativeLayout);
    }
    // Builds a message such as "Missing required view with ID:
    // com.aldenor.orpheodroidui:id/progressBar" from the last id tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
