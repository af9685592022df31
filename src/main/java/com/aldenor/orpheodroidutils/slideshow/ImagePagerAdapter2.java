/*
 * A RecyclerView adapter that builds the same per-bitmap image pages. onCreateViewHolder inflates
 * R.layout.image, and onBindViewHolder hands the bitmap, zoom flags and scaling type to the
 * holder's configure. The adapter's listeners are attached only while a holder's view is in the
 * window. Detaching clears all three listeners and resets the scale, so a recycled page does not
 * carry an old callback or zoom level. Unlike the PagerAdapter version, it keeps no array of
 * views; each holder owns its ActivablePhotoView and progress bar.
 */
package com.aldenor.orpheodroidutils.slideshow;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.github.chrisbanes.photoview.OnSingleFlingListener;
import com.aldenor.orpheodroidutils.R;

import java.util.List;

public class ImagePagerAdapter2 extends RecyclerView.Adapter<ImagePagerAdapter2.ImageViewHolder> {

    /**
     * Must be set before the RecyclerView asks for getItemCount, which reads its size.
     */
    protected List<Bitmap> bitmaps;
    protected ProgressBar progressBar;

    protected View.OnClickListener onClickListener;
    protected OnSingleFlingListener onSingleFlingListener;
    protected OnScaleChangedListener onScaleChangedListener;

    private String imageScalingType = null;
    /**
     * Defaults to true and is handed to holders at bind time.
     */
    private boolean enableZoom = true;

    public ImagePagerAdapter2(List<Bitmap> bitmaps) {
        this.setBitmaps(bitmaps);
    }

    public ImagePagerAdapter2(List<Bitmap> bitmaps, View.OnClickListener onClickListener) {
        this.setBitmaps(bitmaps);
        this.onClickListener = onClickListener;
    }

    public ImagePagerAdapter2(List<Bitmap> bitmaps, View.OnClickListener onClickListener, OnScaleChangedListener onScaleChangedListener) {
        this.setBitmaps(bitmaps);
        this.onClickListener = onClickListener;
        this.onScaleChangedListener = onScaleChangedListener;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View layout = inflater.inflate(R.layout.image, parent, false);
        return new ImageViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        Bitmap bitmap = bitmaps.get(position);
        // Zoom starts on only when the list holds exactly one bitmap. enableZoom decides whether a
        // two-finger touch may turn it on later.
        holder.configure(bitmap, enableZoom, getItemCount() == 1, imageScalingType);
    }

    @Override
    public int getItemCount() {
        return bitmaps.size();
    }

    @Override
    public void onViewAttachedToWindow(ImageViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Listeners are read from the adapter at attach time, so setters called later take effect
        // the next time a holder attaches.
        holder.setOnClickListener(onClickListener);
        holder.setOnSingleFlingListener(onSingleFlingListener);
        holder.setOnScaleChangedListener(onScaleChangedListener);
    }

    @Override
    public void onViewDetachedFromWindow(ImageViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // The null values let the views drop their references to the adapter's listeners while
        // they are off screen.
        holder.setOnClickListener(null);
        holder.setOnSingleFlingListener(null);
        holder.setOnScaleChangedListener(null);
        holder.resetScaleImage();
    }

    public List<Bitmap> getBitmaps() {
        return bitmaps;
    }

    public void setBitmaps(List<Bitmap> bitmaps) {
        // Only replaces the reference, so callers must notify the adapter themselves for the
        // change to show.
        this.bitmaps = bitmaps;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnSingleFlingListener(OnSingleFlingListener onSingleFlingListener) {
        this.onSingleFlingListener = onSingleFlingListener;
    }

    public void setImageScalingType(String imageScalingType) {
        this.imageScalingType = imageScalingType;
    }

    public String getImageScalingType() {
        return imageScalingType;
    }

    public void setImageZoomable(boolean enabled) {
        // Makes the RecyclerView rebind its holders, so configure applies the new
        // enableZoomGesture value.
        this.enableZoom = enabled;
        notifyDataSetChanged();
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        final ProgressBar progressBar;
        /**
         * Found by image_imageview, so the layout must declare that view as an ActivablePhotoView.
         */
        final ActivablePhotoView imageView;

        ImageViewHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.image_progressbar);
            imageView = itemView.findViewById(R.id.image_imageview);
        }

        void setOnClickListener(View.OnClickListener onClickListener) {
            imageView.setOnClickListener(onClickListener);
        }

        void setOnSingleFlingListener(OnSingleFlingListener onSingleFlingListener) {
            imageView.setOnSingleFlingListener(onSingleFlingListener);
        }

        void setOnScaleChangedListener(OnScaleChangedListener onScaleChangedListener) {
            imageView.setOnScaleChangeListener(onScaleChangedListener);
        }

        /**
         * Every bind restores the whole state because holders are reused across positions. That
         * covers scale type, zoomable flag, gesture flag, minimum and maximum scale, the image
         * and, last, scale 1.
         */
        void configure(Bitmap bitmap, boolean enableZoomGesture, boolean zoomable, String scalingType) {
            // crop or fitInside
            boolean isCenterInside = "fit".equalsIgnoreCase(scalingType);
            imageView.setScaleType(!isCenterInside ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);
            imageView.setAdjustViewBounds(isCenterInside);
            imageView.setZoomable(zoomable);
            imageView.enableZoomGesture = enableZoomGesture;

            if (!isCenterInside && bitmap != null) {
                // With center-crop scaling the minimum PhotoView scale is overridden
                initImageMinScale(bitmap);
            }

            imageView.getAttacher().setMaximumScale(5);

            // A null bitmap skips both steps, leaving the progress bar and the current drawable
            // unchanged.
            if (bitmap != null) {
                progressBar.setVisibility(View.GONE);
                imageView.setImageBitmap(bitmap);
            }

            // Runs last, so the scale reset follows the new minimum scale and image.
            resetScaleImage();
        }

        void resetScaleImage() {
            // Called on detach and at the end of configure.
            imageView.setScale(1.f);
        }

        private void initImageMinScale(Bitmap bitmap) {
            // Uses itemView's measured size. A holder not yet laid out reads 0x0, so the scale is
            // set once it has been laid out.
            if (itemView.getMeasuredWidth() == 0 || itemView.getMeasuredHeight() == 0) {
                itemView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Removed first so that the listener fires once. The retry then reads the
                        // new measured size and, if it is still 0, registers again.
                        v.removeOnLayoutChangeListener(this);
                        initImageMinScale(bitmap);
                    }
                });
                return;
            }
            // Example: 1080x1920 with a 3000x4000 image gives 0.5625/0.75 = 0.75.
            float photoViewRatio = ((float) itemView.getMeasuredWidth()) / ((float) itemView.getMeasuredHeight());
            float imageRatio = ((float) bitmap.getWidth()) / ((float) bitmap.getHeight());
            float minScale = Math.min(photoViewRatio, imageRatio) / Math.max(photoViewRatio, imageRatio);
            imageView.getAttacher().setMinimumScale(minScale);
        }
    }
}
