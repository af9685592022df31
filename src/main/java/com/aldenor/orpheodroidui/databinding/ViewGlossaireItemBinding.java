/*
 * Binds the view_glossaire_item layout, a LinearLayout root with two text views and a divider,
 * into one holder. inflate creates the view and hands it to bind; bind finds the three children by
 * ID in order and throws, naming the first missing ID, if any lookup fails.
 */
package com.aldenor.orpheodroidui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;

public final class ViewGlossaireItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BrateriaTextView glossaireItemTxtDefinition;

  @NonNull
  public final BrateriaTextView glossaireItemTxtWord;

  /**
   * Plain View type: only its presence is checked, not its class.
   */
  @NonNull
  public final View glossaireItemViewDivider;

  private ViewGlossaireItemBinding(@NonNull LinearLayout rootView,
      @NonNull BrateriaTextView glossaireItemTxtDefinition,
      @NonNull BrateriaTextView glossaireItemTxtWord, @NonNull View glossaireItemViewDivider) {
    this.rootView = rootView;
    this.glossaireItemTxtDefinition = glossaireItemTxtDefinition;
    this.glossaireItemTxtWord = glossaireItemTxtWord;
    this.glossaireItemViewDivider = glossaireItemViewDivider;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewGlossaireItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewGlossaireItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, then adds to parent only when attachToParent is true, which then
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.view_glossaire_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewGlossaireItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The three lookups run in field order; if both text views were missing, the message would
    // name glossaire_item_txt_definition, the first one checked.
    missingId: {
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

      id = R.id.glossaire_item_view_divider;
      View glossaireItemViewDivider = ViewBindings.findChildViewById(rootView, id);
      if (glossaireItemViewDivider == null) {
        break missingId;
      }

      // The root is cast only here, after all lookups succeed, so a root that is not a
      // LinearLayout throws ClassCastException only when all three children are present.
      return new ViewGlossaireItemBinding((LinearLayout) rootView, glossaireItemTxtDefinition,
          glossaireItemTxtWord, glossaireItemViewDivider);
    }
    // id still holds the lookup that failed, because each assignment comes right before its
    // lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
