/*
 * Shows a target stop: a description, an image taken from the stop's downloaded assets, a themed
 * "next" button and, unless the stop disables it, a live back-camera preview. onViewCreated reads
 * the stop's properties, styles the views and starts the asset download. It also resolves the next
 * stop once and asks for the camera permission when it is missing. Tapping the button, or the
 * image when the stop allows it, opens that next stop and finishes the current activity. The
 * camera preview starts only when permission is held, either right away or after a grant in
 * onRequestPermissionsResult.
 */
package com.aldenor.orpheodroidui.stop.target;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.BrateriaTextView;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopFactory;
import com.aldenor.orpheodroidui.stop.StopFragment;
import com.aldenor.orpheodroidutils.ResourceUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.concurrent.ExecutionException;

public class StopTargetFragment extends StopFragment {

    // ---------------
    // Constants
    // ---------------

    private static final int PERMISSION_REQUEST_CODE_CAMERA = 111;
    /**
     * The first two keys are read through ThemeManager; the others are read as properties of the
     * current stop.
     */
    private static final String PROP_THEME_NEXT_TEXT_COLOR = "theme_target_next_text_color";
    private static final String PROP_THEME_NEXT_BG_COLOR = "theme_target_next_bg_color";
    /**
     * Compared with each downloaded asset's usage rather than read as a property, to pick out the
     * image to show.
     */
    private static final String PROP_IMAGE = "target_image";
    private static final String PROP_DESCRIPTION = "target_description";
    private static final String PROP_DESCRIPTION_COLOR = "target_description_text_color";
    private static final String PROP_NEXT_POI = "target_poi_ref";
    private static final String PROP_DISABLE_CAMERA = "target_disable_camera";
    private static final String PROP_IMAGE_CLICKABLE = "target_image_clickable";

    // ---------------
    // Variables
    // ---------------

    private Stop mNextStop;
    /**
     * Set in onViewCreated before initCamera reads it; while false the camera is requested and
     * bound.
     */
    private boolean disableCamera = false;

    // ---------------
    // Views
    // ---------------

    private BrateriaTextView txtNextButton;
    private ImageView imgTarget;
    private BrateriaTextView txtDescription;
    private PreviewView previewView;
    /**
     * Kept in a field so the listener lambda in initCamera can call get() on it; each initCamera
     * call replaces it.
     */
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;

    // ---------------
    // Life Cycle
    // ---------------

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.stop_target, container, false);

        txtNextButton = view.findViewById(R.id.stop_target_txt_next);
        imgTarget = view.findViewById(R.id.stop_target_image);
        txtDescription = view.findViewById(R.id.stop_target_txt_description);
        previewView = view.findViewById(R.id.stop_target_layout_preview);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String disableCameraStr = TourMLManager.getInstance().getProperty(mStop, PROP_DISABLE_CAMERA);
        // Only the exact, case-sensitive string "true" disables the camera; null, "True" or any
        // other value leaves it on.
        disableCamera = disableCameraStr != null && disableCameraStr.equals("true");

        String descrip = TourMLManager.getInstance().getProperty(mStop, PROP_DESCRIPTION);
        if (descrip != null) txtDescription.setText(descrip);

        Integer colorTxt = TourMLManager.getInstance().getColorProperty(mStop, PROP_DESCRIPTION_COLOR);
        // With no color property the description is drawn in white.
        if (colorTxt == null) colorTxt = Color.WHITE;
        txtDescription.setTextColor(colorTxt);
        txtDescription.setTextSize(FontSize.subtitle1);

        txtNextButton.setTextSize(FontSize.body1);
        txtNextButton.setText(TranslationManager.getInstance().getTranslationForDefaultLocale(view.getContext(), "stop_target_next"));
        // Theme fallbacks are white text and a transparent background.
        int txtColor = ThemeManager.getInstance().getColor(PROP_THEME_NEXT_TEXT_COLOR, Color.WHITE);
        txtNextButton.setTextColor(txtColor);
        txtNextButton.setOnClickListener(v -> onNextClicked());

        int bgColor = ThemeManager.getInstance().getColor(PROP_THEME_NEXT_BG_COLOR, Color.TRANSPARENT);
        // The cast requires the button's layout background to be a GradientDrawable; any other
        // drawable would throw here.
        GradientDrawable bg = (GradientDrawable) txtNextButton.getBackground();
        bg.setColor(ResourceUtils.getSelectableColorStateList(bgColor));
        bg.invalidateSelf();

        // Without this property only the next button advances; the image does not react to taps.
        if (TourMLManager.getInstance().isProperty(mStop, PROP_IMAGE_CLICKABLE)) {
            imgTarget.setOnClickListener(v -> onNextClicked());
        }

        //Download image
        IDataPersistence dataPersistence = new DataFilesPersistence(view.getContext());
        // The handler gets downloaded assets and acts only on the one whose usage is the target
        // image.
        DownloadManager.getInstance().downloadStopAssets(view.getContext(), mTour, mStop, dataPersistence, new DownloadAssetHandler() {
            @Override
            public void onDownloadedAsset(DownloadAsset downloadAsset) {
                if (downloadAsset.getAssetRef().getUsage().equals(PROP_IMAGE)) {
                    // Only the first source of the asset is used; its URI is looked up in the same
                    // file persistence to find the stored file.
                    if (downloadAsset.hasSources() && downloadAsset.getAsset().getSourceList().get(0) != null) {
                        dataPersistence.getSourceByUri(downloadAsset.getAsset().getSourceList().get(0).getUri(), new PersistenceHandler() {
                            @Override
                            public void onSuccessLoadSource(SourceDB sourceDB) {
                                // With no stored record for the URI the image view keeps whatever
                                // it showed before.
                                if (sourceDB == null) return;
                                Picasso.get().load(new File(sourceDB.getFilePath())).into(imgTarget);
                            }
                        });
                    }
                }
            }
        });


        // -----------------------------

        // Perform transition
        String nextPoiId = TourMLManager.getInstance().getProperty(mStop, PROP_NEXT_POI);
        // Resolved once here; onNextClicked does nothing while mNextStop is null.
        mNextStop = TourMLManager.getInstance().getStopById(mTour, nextPoiId);

        // Camera helper

        if (!disableCamera && !hasCameraPermission())
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE_CAMERA);

        // Runs even right after a permission request, but returns early without permission, so in
        // that case the preview starts from onRequestPermissionsResult.
        initCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE_CAMERA) {
            // Only one permission is requested, so only the first result is checked; an empty
            // result array, as on a cancelled dialog, starts nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initCamera();
            }
        }
    }

    /**
     * The lifecycle hooks are empty; the camera follows the fragment's own lifecycle through
     * bindToLifecycle.
     */
    @Override
    public void clear() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void resume() {

    }

    private void onNextClicked() {
        if (mNextStop == null || getActivity() == null) return;
        Intent intent = StopFactory.stopActivityIntent(getActivity(), mNextStop);
        startActivity(intent);
        // The next stop's activity is started before this one is finished.
        finishActivity();
    }

    /**
     * Precedence: a forced orientation on this stop wins. Then, for a next stop, its 360-video
     * orientation applies, then the phone portrait lock; anything else gives FULL_USER. Example:
     * no force property, and a next stop with view "POI Video 360" and no
     * video_360_screen_orientation, returns USER_LANDSCAPE. An unknown 360 value falls through to
     * the phone-lock check.
     */
    @Override
    public int preferredScreenOrientation() {

        if (getActivity() != null) {
            String target_force_orientation = TourMLManager.getInstance().getProperty(this.mStop, "target_force_orientation");
            if (target_force_orientation == null) target_force_orientation = "";

            if (target_force_orientation.equalsIgnoreCase("Portrait")) {
                return ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
            } else if (target_force_orientation.equalsIgnoreCase("Landscape")) {
                return ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
            } else {

                if (mNextStop != null) {
                    if (mNextStop.getView().equalsIgnoreCase("poi video 360")) {
                        String video_360_screen_orientation = TourMLManager.getInstance().getProperty(mNextStop, "video_360_screen_orientation");
                        if (video_360_screen_orientation == null || video_360_screen_orientation.equalsIgnoreCase("Landscape")) {
                            return ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
                        } else if (video_360_screen_orientation.equalsIgnoreCase("Portrait")) {
                            return ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
                        }
                    }

                    // Portrait is locked only when the lock flag is set and the device is not a
                    // tablet, and only when a next stop exists.
                    if (getResources().getBoolean(R.bool.lock_portrait_on_phone) && !getResources().getBoolean(R.bool.isTablet)) { //fix rotation for phones
                        return ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
                    }
                }
            }
        }

        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    private boolean hasCameraPermission() {
        Context context = getContext();
        // With no attached context the permission counts as missing.
        if (context == null) return false;
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void initCamera() {
        if (disableCamera || !hasCameraPermission()) return;
        // getView is null before the view exists or after it is destroyed; then nothing is bound.
        if (getView() == null) return;
        cameraProviderFuture = ProcessCameraProvider.getInstance(getView().getContext());
        // The listener runs on the main thread; if get() fails the exception is swallowed and the
        // preview stays empty.
        cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                bindPreview(cameraProvider);
            } catch (ExecutionException | InterruptedException ignored) {
            }
        }, ContextCompat.getMainExecutor(getView().getContext()));
    }

    private void bindPreview(@NonNull ProcessCameraProvider cameraProvider) {
        Preview preview = new Preview.Builder().build();
        CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        try {
            // Unbinding first keeps a second initCamera call, such as after a permission grant,
            // from leaving two previews bound to the provider.
            cameraProvider.unbindAll();
            // Bound to the fragment's lifecycle, so the camera starts and stops with it; a binding
            // failure is only logged and the preview stays blank.
            cameraProvider.bindToLifecycle(this, cameraSelector, preview);
        } catch (Exception e) {
            Log.e("StopTargetFragment", "Use case binding failed", e);
        }
    }
}
