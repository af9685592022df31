/*
 * Binds the stop_quizz_puzzle layout to typed final fields. Its RelativeLayout root holds a
 * question text, drag and drop LinearLayouts, two images and a drop container. Two scroll views,
 * one horizontal and one vertical, are optional: bind looks them up but keeps null when they are
 * absent, so callers must check those fields before use. Every other child is required, and bind
 * throws with the resource name of the first one missing, in lookup order. getRoot and
 * stopQuizzPuzzleRootLayout return one and the same object.
 */
package com.aldenor.orpheodroidui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.quizz.LockableHorizontallScrollView;
import com.aldenor.orpheodroidui.stop.quizz.LockableVerticalScrollView;

public final class StopQuizzPuzzleBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout stopQuizzPuzzleDragLayout;

  /**
   * This is null when the inflated tree has no view with this id, and bind does not treat that as
   * an error.
   */
  @Nullable
  public final LockableHorizontallScrollView stopQuizzPuzzleDragScrollviewHorizontal;

  /**
   * The same rule as for the horizontal field applies: it may be null, so check it before calling
   * methods on it.
   */
  @Nullable
  public final LockableVerticalScrollView stopQuizzPuzzleDragScrollviewVertical;

  @NonNull
  public final ImageView stopQuizzPuzzleDraggedImage;

  @NonNull
  public final RelativeLayout stopQuizzPuzzleDropContainer;

  @NonNull
  public final ImageView stopQuizzPuzzleDropImage;

  @NonNull
  public final LinearLayout stopQuizzPuzzleDropLayout;

  @NonNull
  public final BrateriaTextView stopQuizzPuzzleQuestion;

  /**
   * This is the same object as rootView, taken from the root by cast instead of by lookup.
   */
  @NonNull
  public final RelativeLayout stopQuizzPuzzleRootLayout;

  private StopQuizzPuzzleBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout stopQuizzPuzzleDragLayout,
      @Nullable LockableHorizontallScrollView stopQuizzPuzzleDragScrollviewHorizontal,
      @Nullable LockableVerticalScrollView stopQuizzPuzzleDragScrollviewVertical,
      @NonNull ImageView stopQuizzPuzzleDraggedImage,
      @NonNull RelativeLayout stopQuizzPuzzleDropContainer,
      @NonNull ImageView stopQuizzPuzzleDropImage,
      @NonNull LinearLayout stopQuizzPuzzleDropLayout,
      @NonNull BrateriaTextView stopQuizzPuzzleQuestion,
      @NonNull RelativeLayout stopQuizzPuzzleRootLayout) {
    this.rootView = rootView;
    this.stopQuizzPuzzleDragLayout = stopQuizzPuzzleDragLayout;
    this.stopQuizzPuzzleDragScrollviewHorizontal = stopQuizzPuzzleDragScrollviewHorizontal;
    this.stopQuizzPuzzleDragScrollviewVertical = stopQuizzPuzzleDragScrollviewVertical;
    this.stopQuizzPuzzleDraggedImage = stopQuizzPuzzleDraggedImage;
    this.stopQuizzPuzzleDropContainer = stopQuizzPuzzleDropContainer;
    this.stopQuizzPuzzleDropImage = stopQuizzPuzzleDropImage;
    this.stopQuizzPuzzleDropLayout = stopQuizzPuzzleDropLayout;
    this.stopQuizzPuzzleQuestion = stopQuizzPuzzleQuestion;
    this.stopQuizzPuzzleRootLayout = stopQuizzPuzzleRootLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StopQuizzPuzzleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StopQuizzPuzzleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent gives fitting layout params without attaching. addView then
    // attaches the root on request, which needs a non-null parent.
    View root = inflater.inflate(R.layout.stop_quizz_puzzle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StopQuizzPuzzleBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id; the scroll views are optional.
    int id;
    // id is assigned only before required lookups, so a missing scroll view neither changes it nor
    // stops binding.
    missingId: {
      id = R.id.stop_quizz_puzzle_drag_layout;
      LinearLayout stopQuizzPuzzleDragLayout = ViewBindings.findChildViewById(rootView, id);
      if (stopQuizzPuzzleDragLayout == null) {
        break missingId;
      }

      // This optional lookup passes the id directly and keeps a null result instead of breaking
      // out.
      LockableHorizontallScrollView stopQuizzPuzzleDragScrollviewHorizontal = ViewBindings.findChildViewById(rootView,
          R.id.stop_quizz_puzzle_drag_scrollview_horizontal);

      LockableVerticalScrollView stopQuizzPuzzleDragScrollviewVertical = ViewBindings.findChildViewById(rootView,
          R.id.stop_quizz_puzzle_drag_scrollview_vertical);

      // Example: with no horizontal scroll view and everything else present, that field stays null
      // and binding goes on. If the dragged image is also missing, id holds the dragged image id
      // and the message names stop_quizz_puzzle_dragged_image.
      id = R.id.stop_quizz_puzzle_dragged_image;
      ImageView stopQuizzPuzzleDraggedImage = ViewBindings.findChildViewById(rootView, id);
      if (stopQuizzPuzzleDraggedImage == null) {
        break missingId;
      }

      id = R.id.stop_quizz_puzzle_drop_container;
      RelativeLayout stopQuizzPuzzleDropContainer = ViewBindings.findChildViewById(rootView, id);
      if (stopQuizzPuzzleDropContainer == null) {
        break missingId;
      }

      id = R.id.stop_quizz_puzzle_drop_image;
      ImageView stopQuizzPuzzleDropImage = ViewBindings.findChildViewById(rootView, id);
      if (stopQuizzPuzzleDropImage == null) {
        break missingId;
      }

      id = R.id.stop_quizz_puzzle_drop_layout;
      LinearLayout stopQuizzPuzzleDropLayout = ViewBindings.findChildViewById(rootView, id);
      if (stopQuizzPuzzleDropLayout == null) {
        break missingId;
      }

      id = R.id.stop_quizz_puzzle_question;
      BrateriaTextView stopQuizzPuzzleQuestion = ViewBindings.findChildViewById(rootView, id);
      if (stopQuizzPuzzleQuestion == null) {
        break missingId;
      }

      // findChildViewById never returns the root, so the root comes from a cast. The cast throws
      // ClassCastException if the root is not a RelativeLayout.
      RelativeLayout stopQuizzPuzzleRootLayout = (RelativeLayout) rootView;

      return new StopQuizzPuzzleBinding((RelativeLayout) rootView, stopQuizzPuzzleDragLayout,
          stopQuizzPuzzleDragScrollviewHorizontal, stopQuizzPuzzleDragScrollviewVertical,
          stopQuizzPuzzleDraggedImage, stopQuizzPuzzleDropContainer, stopQuizzPuzzleDropImage,
          stopQuizzPuzzleDropLayout, stopQuizzPuzzleQuestion, stopQuizzPuzzleRootLayout);
    }
    // The name reported is that of the last required id tried, for example
    // id/stop_quizz_puzzle_question when only the question text is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
