package com.aldenor.orpheodroidui.stop.flip;

import android.app.Activity;
import android.graphics.Bitmap;

import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidutils.ImageFactory;

/**
 * Shows the stop's downloaded background_image behind the flipping images. Written in Java in the
 * fragment's package, since the fragment's background view is protected.
 */
class DownloadedAssetSourceHandler extends PersistenceHandler {

    private final StopFlipImagesFragment fragment;

    DownloadedAssetSourceHandler(StopFlipImagesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccessLoadSource(SourceDB source) {
        // The fragment may be detached by the time the read returns; then there is no activity and
        // nothing is shown.
        Activity activity = fragment.getActivity();
        if (source == null || activity == null) {
            return;
        }
        // Decodes the file before switching threads, so only the view update goes to the UI
        // thread.
        Bitmap bitmap = ImageFactory.createBitmapFromFilePath(activity, source.getFilePath());
        // A file that fails to decode leaves the current background as it is.
        if (bitmap != null) {
            activity.runOnUiThread(() -> fragment.getImgBackground().setImageBitmap(bitmap));
        }
    }
}
