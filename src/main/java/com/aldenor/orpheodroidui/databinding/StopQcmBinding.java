/*
 * Binds the stop_qcm layout, a RelativeLayout root around a single FragmentContainerView, so
 * callers reach the container through a typed field. inflate builds the tree and passes the root
 * to bind, which throws naming the container's id if it is absent.
 */
package com.aldenor.orpheodroidui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.aldenor.orpheodroidui.R;

public final class StopQcmBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FragmentContainerView stopQcmFragmentContainer;

  private StopQcmBinding(@NonNull RelativeLayout rootView,
      @NonNull FragmentContainerView stopQcmFragmentContainer) {
    this.rootView = rootView;
    this.stopQcmFragmentContainer = stopQcmFragmentContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StopQcmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StopQcmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; addView attaches the root when asked, and that
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.stop_qcm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StopQcmBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id.
    int id;
    // With a single required child, any failure always names stop_qcm_fragment_container. The
    // search covers the root's descendants, not the root.
    missingId: {
      id = R.id.stop_qcm_fragment_container;
      FragmentContainerView stopQcmFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (stopQcmFragmentContainer == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root is not a RelativeLayout.
      return new StopQcmBinding((RelativeLayout) rootView, stopQcmFragmentContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
