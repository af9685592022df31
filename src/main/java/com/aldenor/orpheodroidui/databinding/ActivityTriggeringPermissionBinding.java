/*
 * Holds typed references to the views of the activity_triggering_permission layout. The close and
 * permission views are required, and bind throws naming whichever of them is missing. The image,
 * message and title views are stored as found, possibly null. inflate inflates the layout and
 * passes its root to bind.
 */
package com.aldenor.orpheodroidui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.aldenor.orpheodroidui.R;

public final class ActivityTriggeringPermissionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Required: bind throws if no view with this id is found under the root.
   */
  @NonNull
  public final ImageView triggeringPermissionBtnClose;

  @NonNull
  public final Button triggeringPermissionBtnPermission;

  /**
   * May be null; callers must check before use, and this applies to the message and title fields
   * as well.
   */
  @Nullable
  public final ImageView triggeringPermissionImgLocation;

  @Nullable
  public final TextView triggeringPermissionTxtMessage;

  @Nullable
  public final TextView triggeringPermissionTxtTitle;

  /**
   * Called only from bind, once both required views are found; the last three arguments may be
   * null.
   */
  private ActivityTriggeringPermissionBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView triggeringPermissionBtnClose,
      @NonNull Button triggeringPermissionBtnPermission,
      @Nullable ImageView triggeringPermissionImgLocation,
      @Nullable TextView triggeringPermissionTxtMessage,
      @Nullable TextView triggeringPermissionTxtTitle) {
    this.rootView = rootView;
    this.triggeringPermissionBtnClose = triggeringPermissionBtnClose;
    this.triggeringPermissionBtnPermission = triggeringPermissionBtnPermission;
    this.triggeringPermissionImgLocation = triggeringPermissionImgLocation;
    this.triggeringPermissionTxtMessage = triggeringPermissionTxtMessage;
    this.triggeringPermissionTxtTitle = triggeringPermissionTxtTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTriggeringPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the view is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTriggeringPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so bind receives the layout root; parent may be null only
    // when attachToParent is false.
    View root = inflater.inflate(R.layout.activity_triggering_permission, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTriggeringPermissionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Only the first two lookups can break to the error lines; the optional ones never stop the
    // holder from being built.
    missingId: {
      id = R.id.triggering_permission_btn_close;
      ImageView triggeringPermissionBtnClose = ViewBindings.findChildViewById(rootView, id);
      if (triggeringPermissionBtnClose == null) {
        break missingId;
      }

      id = R.id.triggering_permission_btn_permission;
      Button triggeringPermissionBtnPermission = ViewBindings.findChildViewById(rootView, id);
      if (triggeringPermissionBtnPermission == null) {
        break missingId;
      }

      // These views are optional and may be absent from some layout variants.
      ImageView triggeringPermissionImgLocation = ViewBindings.findChildViewById(rootView,
          R.id.triggering_permission_img_location);

      // These lookups leave id unchanged, so the error message can only name one of the two
      // required ids.
      TextView triggeringPermissionTxtMessage = ViewBindings.findChildViewById(rootView,
          R.id.triggering_permission_txt_message);

      TextView triggeringPermissionTxtTitle = ViewBindings.findChildViewById(rootView,
          R.id.triggering_permission_txt_title);

      // The root must be a LinearLayout, or this cast fails with ClassCastException.
      return new ActivityTriggeringPermissionBinding((LinearLayout) rootView,
          triggeringPermissionBtnClose, triggeringPermissionBtnPermission,
          triggeringPermissionImgLocation, triggeringPermissionTxtMessage,
          triggeringPermissionTxtTitle);
    }
    // Builds the failure message from the last required id tried, e.g. "Missing required view with
    // ID: com.aldenor.orpheodroidui:id/triggering_permission_btn_close".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
