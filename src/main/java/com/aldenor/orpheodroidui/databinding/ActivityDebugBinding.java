/*
 * Holds typed references to the views of the activity_debug layout. inflate inflates the layout
 * and hands its root to bind. bind looks up each required child by id and either builds the holder
 * or throws naming the first id it could not find. Every field is set once in the private
 * constructor and is never null afterwards.
 */
package com.aldenor.orpheodroidui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.aldenor.orpheodroidui.R;

public final class ActivityDebugBinding implements ViewBinding {
  /**
   * Top view of the layout; bind casts it to LinearLayout, so the layout's root must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Required view: bind fails rather than leave this or any other public field null.
   */
  @NonNull
  public final TextView clearData;

  @NonNull
  public final TextView debugBtnDataScan;

  @NonNull
  public final TextView debugBtnForceStop;

  @NonNull
  public final TextView debugBtnLogcat;

  /**
   * The three check boxes are typed CheckBox. A view with the same id but another type would fail
   * with ClassCastException at its assignment in bind.
   */
  @NonNull
  public final CheckBox debugCheckDebugFont;

  @NonNull
  public final CheckBox debugCheckDebugGps;

  @NonNull
  public final CheckBox debugCheckDisableAnalytics;

  /**
   * A LinearLayout found inside the root, separate from the root view itself.
   */
  @NonNull
  public final LinearLayout debugLayoutInfos;

  @NonNull
  public final TextView debugTxtAppVersion;

  @NonNull
  public final TextView debugTxtDataVersion;

  @NonNull
  public final TextView debugTxtFrameworkVersion;

  @NonNull
  public final TextView debugTxtOsVersion;

  @NonNull
  public final TextView debugTxtPhoneModel;

  @NonNull
  public final TextView killBtn;

  @NonNull
  public final TextView serviceBtn;

  @NonNull
  public final TextView settingsBtn;

  @NonNull
  public final TextView uartDebug;

  /**
   * Only bind calls this, after every lookup has succeeded, so all arguments are non-null.
   */
  private ActivityDebugBinding(@NonNull LinearLayout rootView, @NonNull TextView clearData,
      @NonNull TextView debugBtnDataScan, @NonNull TextView debugBtnForceStop,
      @NonNull TextView debugBtnLogcat, @NonNull CheckBox debugCheckDebugFont,
      @NonNull CheckBox debugCheckDebugGps, @NonNull CheckBox debugCheckDisableAnalytics,
      @NonNull LinearLayout debugLayoutInfos, @NonNull TextView debugTxtAppVersion,
      @NonNull TextView debugTxtDataVersion, @NonNull TextView debugTxtFrameworkVersion,
      @NonNull TextView debugTxtOsVersion, @NonNull TextView debugTxtPhoneModel,
      @NonNull TextView killBtn, @NonNull TextView serviceBtn, @NonNull TextView settingsBtn,
      @NonNull TextView uartDebug) {
    this.rootView = rootView;
    this.clearData = clearData;
    this.debugBtnDataScan = debugBtnDataScan;
    this.debugBtnForceStop = debugBtnForceStop;
    this.debugBtnLogcat = debugBtnLogcat;
    this.debugCheckDebugFont = debugCheckDebugFont;
    this.debugCheckDebugGps = debugCheckDebugGps;
    this.debugCheckDisableAnalytics = debugCheckDisableAnalytics;
    this.debugLayoutInfos = debugLayoutInfos;
    this.debugTxtAppVersion = debugTxtAppVersion;
    this.debugTxtDataVersion = debugTxtDataVersion;
    this.debugTxtFrameworkVersion = debugTxtFrameworkVersion;
    this.debugTxtOsVersion = debugTxtOsVersion;
    this.debugTxtPhoneModel = debugTxtPhoneModel;
    this.killBtn = killBtn;
    this.serviceBtn = serviceBtn;
    this.settingsBtn = settingsBtn;
    this.uartDebug = uartDebug;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * No parent is given, so the returned view is detached and gets no layout params from a parent.
   */
  @NonNull
  public static ActivityDebugBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; a null parent with true fails at
   * addView.
   */
  @NonNull
  public static ActivityDebugBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's own root rather than the parent, so
    // bind always receives the layout root; attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_debug, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Fails on the first required id that is missing, so the lookup order decides which name the
   * error reports.
   */
  @NonNull
  public static ActivityDebugBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Any break jumps past the return to the error lines, so the constructor runs only when all
    // lookups succeed.
    missingId: {
      id = R.id.clear_data;
      // The search covers views below rootView, not rootView itself.
      TextView clearData = ViewBindings.findChildViewById(rootView, id);
      if (clearData == null) {
        break missingId;
      }

      id = R.id.debug_btn_data_scan;
      TextView debugBtnDataScan = ViewBindings.findChildViewById(rootView, id);
      if (debugBtnDataScan == null) {
        break missingId;
      }

      id = R.id.debug_btn_force_stop;
      TextView debugBtnForceStop = ViewBindings.findChildViewById(rootView, id);
      if (debugBtnForceStop == null) {
        break missingId;
      }

      id = R.id.debug_btn_logcat;
      TextView debugBtnLogcat = ViewBindings.findChildViewById(rootView, id);
      if (debugBtnLogcat == null) {
        break missingId;
      }

      id = R.id.debug_check_debug_font;
      CheckBox debugCheckDebugFont = ViewBindings.findChildViewById(rootView, id);
      if (debugCheckDebugFont == null) {
        break missingId;
      }

      id = R.id.debug_check_debug_gps;
      CheckBox debugCheckDebugGps = ViewBindings.findChildViewById(rootView, id);
      if (debugCheckDebugGps == null) {
        break missingId;
      }

      id = R.id.debug_check_disable_analytics;
      CheckBox debugCheckDisableAnalytics = ViewBindings.findChildViewById(rootView, id);
      if (debugCheckDisableAnalytics == null) {
        break missingId;
      }

      id = R.id.debug_layout_infos;
      LinearLayout debugLayoutInfos = ViewBindings.findChildViewById(rootView, id);
      if (debugLayoutInfos == null) {
        break missingId;
      }

      id = R.id.debug_txt_app_version;
      TextView debugTxtAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (debugTxtAppVersion == null) {
        break missingId;
      }

      id = R.id.debug_txt_data_version;
      TextView debugTxtDataVersion = ViewBindings.findChildViewById(rootView, id);
      if (debugTxtDataVersion == null) {
        break missingId;
      }

      id = R.id.debug_txt_framework_version;
      TextView debugTxtFrameworkVersion = ViewBindings.findChildViewById(rootView, id);
      if (debugTxtFrameworkVersion == null) {
        break missingId;
      }

      id = R.id.debug_txt_os_version;
      TextView debugTxtOsVersion = ViewBindings.findChildViewById(rootView, id);
      if (debugTxtOsVersion == null) {
        break missingId;
      }

      id = R.id.debug_txt_phone_model;
      TextView debugTxtPhoneModel = ViewBindings.findChildViewById(rootView, id);
      if (debugTxtPhoneModel == null) {
        break missingId;
      }

      id = R.id.kill_btn;
      TextView killBtn = ViewBindings.findChildViewById(rootView, id);
      if (killBtn == null) {
        break missingId;
      }

      id = R.id.service_btn;
      TextView serviceBtn = ViewBindings.findChildViewById(rootView, id);
      if (serviceBtn == null) {
        break missingId;
      }

      id = R.id.settings_btn;
      TextView settingsBtn = ViewBindings.findChildViewById(rootView, id);
      if (settingsBtn == null) {
        break missingId;
      }

      id = R.id.uart_debug;
      TextView uartDebug = ViewBindings.findChildViewById(rootView, id);
      if (uartDebug == null) {
        break missingId;
      }

      // The root is cast here, after all children are found; a root of another type fails with
      // ClassCastException, not the missing-view error.
      return new ActivityDebugBinding((LinearLayout) rootView, clearData, debugBtnDataScan,
          debugBtnForceStop, debugBtnLogcat, debugCheckDebugFont, debugCheckDebugGps,
          debugCheckDisableAnalytics, debugLayoutInfos, debugTxtAppVersion, debugTxtDataVersion,
          debugTxtFrameworkVersion, debugTxtOsVersion, debugTxtPhoneModel, killBtn, serviceBtn,
          settingsBtn, uartDebug);
    }
    // id still holds the lookup that failed, so the message names it, e.g. "Missing required view
    // with ID: com.aldenor.orpheodroidui:id/kill_btn".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
