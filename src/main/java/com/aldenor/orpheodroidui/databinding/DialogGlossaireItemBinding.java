/*
 * Wraps the dialog_glossaire_item layout, a LinearLayout root holding a close image and two
 * BrateriaTextView texts, so callers reach those views through typed final fields instead of
 * repeated lookups. Either inflate overload builds the view tree and hands its root to bind. bind
 * finds each child by id and then either returns a fully populated instance or throws, naming the
 * first missing id. Instances hold nothing but the views, set once in the private constructor.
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

public final class DialogGlossaireItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView glossaireItemImgClose;

  @NonNull
  public final BrateriaTextView glossaireItemTxtDefinition;

  @NonNull
  public final BrateriaTextView glossaireItemTxtWord;

  private DialogGlossaireItemBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView glossaireItemImgClose,
      @NonNull BrateriaTextView glossaireItemTxtDefinition,
      @NonNull BrateriaTextView glossaireItemTxtWord) {
    this.rootView = rootView;
    this.glossaireItemImgClose = glossaireItemImgClose;
    this.glossaireItemTxtDefinition = glossaireItemTxtDefinition;
    this.glossaireItemTxtWord = glossaireItemTxtWord;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogGlossaireItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent means the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogGlossaireItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets layout params that suit it. Attaching is left to
    // addView below, because inflate with attach set to true would return the parent rather than
    // the layout root, and bind needs the layout root. When attachToParent is true, parent must be
    // non-null.
    View root = inflater.inflate(R.layout.dialog_glossaire_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogGlossaireItemBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id.
    int id;
    // findChildViewById searches the root's descendants but not the root itself. id always holds
    // the last id tried, so after a break it names the view that was not found.
    missingId: {
      id = R.id.glossaire_item_img_close;
      ImageView glossaireItemImgClose = ViewBindings.findChildViewById(rootView, id);
      if (glossaireItemImgClose == null) {
        break missingId;
      }

      id = R.id.glossaire_item_txt_definition;
      BrateriaTextView glossaireItemTxtDefinition = ViewBindings.findChildViewById(rootView, id);
      if (glossaireItemTxtDefinition == null) {
        break missingId;
      }

      id = R.id.glossaire_item_txt_word;
      BrateriaTextView glossaireItemTxtWord = ViewBindings.findChildViewById(rootView, id);
      if (glossaireItemTxtWord == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view given to bind is not a LinearLayout.
      return new DialogGlossaireItemBinding((LinearLayout) rootView, glossaireItemImgClose,
          glossaireItemTxtDefinition, glossaireItemTxtWord);
    }
    // getResourceName returns a package:type/entry string, so a missing close image gives a
    // message ending in id/glossaire_item_img_close.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
