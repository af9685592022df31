/*
 * Supplies ViewPager pages, one per bitmap, each inflated from R.layout.image and set up as an
 * ActivablePhotoView with the adapter's listeners, scaling mode and zoom flag. setBitmaps sizes
 * the imageViews array, instantiateItem fills it by position, and resetScaleImage and getViewAt
 * read it back, so the bitmaps must be set before pages are built. A null bitmap leaves its
 * progress bar visible and sets no image. Zoom starts on only when there is a single bitmap;
 * otherwise a two-finger touch enables it.
 */
package com.aldenor.orpheodroidutils.slideshow;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;

import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.github.chrisbanes.photoview.OnSingleFlingListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.aldenor.orpheodroidutils.R;

import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

    protected List<Bitmap> bitmaps;
    protected ProgressBar progressBar;
    /**
     * Indexed by page position. Its length is fixed by the last non-null setBitmaps call, so
     * positions at or past that length are not recorded.
     */
    private ImageView[] imageViews;

    protected View.OnClickListener onClickListener;
    protected OnSingleFlingListener onSingleFlingListener;
    protected OnScaleChangedListener onScaleChangedListener;

    private String imageScalingType = null;
    private boolean enableZoom = true;


    public ImagePagerAdapter(List<Bitmap> bitmaps) {
        this.setBitmaps(bitmaps);
    }

    public ImagePagerAdapter(List<Bitmap> bitmaps, View.OnClickListener onClickListener) {
        this.setBitmaps(bitmaps);
        this.onClickListener = onClickListener;
    }

    public ImagePagerAdapter(List<Bitmap> bitmaps, View.OnClickListener onClickListener, OnScaleChangedListener onScaleChangedListener) {
        this.setBitmaps(bitmaps);
        this.onClickListener = onClickListener;
        this.onScaleChangedListener = onScaleChangedListener;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated layout, and that layout serves as the page key.
        return view == object;
    }

    @Override
    public int getCount() {
        return bitmaps.size();
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        LayoutInflater inflater = LayoutInflater.from(collection.getContext());
        View layout = inflater.inflate(R.layout.image, collection, false);
        // The casts below require image_imageview to be declared as an ActivablePhotoView in the
        // layout.
        ImageView view = (ImageView) layout.findViewById(R.id.image_imageview);
        view.setTag(position);

        // crop or fitInside
        boolean isCenterInside = "fit".equalsIgnoreCase(imageScalingType);
        ((ActivablePhotoView) view).setScaleType(!isCenterInside ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);
        view.setAdjustViewBounds(isCenterInside);
        ((ActivablePhotoView) view).setOnSingleFlingListener(onSingleFlingListener);
        ((ActivablePhotoView) view).setOnClickListener(onClickListener);
        ((ActivablePhotoView) view).setOnScaleChangeListener(onScaleChangedListener);
        ((ActivablePhotoView) view).setZoomable(getCount() == 1);
        ((ActivablePhotoView) view).enableZoomGesture = enableZoom;

        Bitmap bitmap = bitmaps.get(position);

        if (!isCenterInside && bitmap != null) {
            // With center-crop scaling the minimum PhotoView scale is overridden
            // with the ratio between the view's and the image's aspect ratios.
            float photoViewRatio = ((float) collection.getMeasuredWidth()) / ((float) collection.getMeasuredHeight());
            float imageRatio = ((float) bitmap.getWidth()) / ((float) bitmap.getHeight());
            // Dividing the smaller ratio by the larger keeps the value at most 1. A 1080x1080
            // container (1.0) and a 4000x2000 bitmap (2.0) give 0.5.
            float minScale = Math.min(photoViewRatio, imageRatio) / Math.max(photoViewRatio, imageRatio);
            ((ActivablePhotoView) view).getAttacher().setMinimumScale(minScale);
        }

        ((ActivablePhotoView) view).getAttacher().setMaximumScale(5);

        // Overwritten on every instantiation, so it refers to the progress bar of the page created
        // most recently.
        this.progressBar = layout.findViewById(R.id.image_progressbar);

        if (bitmap != null) {
            progressBar.setVisibility(View.GONE);
            view.setImageBitmap(bitmap);
        }

        collection.addView(layout);

        if (imageViews != null && imageViews.length > position) {
            imageViews[position] = view;
        }

        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
        // Runs after the page is removed. It detaches background drawable callbacks and empties
        // every nested ViewGroup, so the page no longer holds children.
        unbindDrawables((View) view);
    }

    private void unbindDrawables(View view)
    {
        if (view.getBackground() != null)
        {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Puts the stored view back to scale 1 and reapplies the single-image zoom rule. In a
     * multi-image pager the view stays unzoomable until the next two-finger touch. Positions
     * outside the array are ignored.
     */
    public void resetScaleImage(int position) {
        if (imageViews != null && imageViews.length > position) {
            View v = imageViews[position];
            if (v != null && v instanceof PhotoView) {
                ((PhotoView) v).setScale(1.f);
                ((PhotoView) v).setZoomable(getCount() == 1);
            }
        }
    }

    public List<Bitmap> getBitmaps() {
        return bitmaps;
    }

    public void setBitmaps(List<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
        // A null list leaves the previous imageViews array in place.
        if (bitmaps != null) {
            this.imageViews = new ImageView[bitmaps.size()];
        }
    }

    public View getViewAt(int pos) {
        if (pos < imageViews.length && pos >= 0) {
            return imageViews[pos];
        }
        return null;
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
        // Stored for instantiateItem to apply to pages it builds afterwards; notifyDataSetChanged
        // then signals the pager.
        this.enableZoom = enabled;
        notifyDataSetChanged();
    }
}
