package com.aldenor.orpheodroidutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Unit conversions and bitmap helpers for the screens.
 */
public class ImageFactory {

    public static float convertDpToPixel(Context context, int dp) {
        // Example: 16 dp at density 2 gives 32 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float convertPixelToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    @SuppressWarnings("deprecation")
    public static float convertPixelToSp(Context context, float px) {
        // scaledDensity includes the user's font scale, so the same px gives fewer sp with larger
        // text.
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static int convertSpToPixel(Context context, float sp) {
        // applyDimension applies the font scale as well; the result is rounded to whole pixels.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Decodes the file, halving its size while it stays at least as large as the screen, so big
     * photos do not take more memory than a full-screen display needs. Null when it cannot be
     * decoded.
     */
    public static Bitmap createBitmapFromFilePath(Context context, String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the image size; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The longer side of each, so the result does not depend on orientation.
        int screenSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int imageSide = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // Example: a 4000 px image on a 1920 px screen: 4000/2 = 2000 ≥ 1920 gives 2, 4000/4 =
        // 1000 < 1920 stops, so sample 2 and a 2000 px side, never below the screen's. A zero
        // screen size keeps the sample at 1.
        while (screenSide > 0 && imageSide / (sampleSize * 2) >= screenSide) {
            sampleSize *= 2;
        }
        // Fresh options: with inJustDecodeBounds still set, the second decode would return no
        // bitmap.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Decodes the file and scales it by the screen density, the pixels of the file counting as
     * density-independent pixels.
     */
    public static Bitmap createScaledBitmapFromFilePath(Context context, String path) {
        Bitmap bitmap = path != null ? BitmapFactory.decodeFile(path) : null;
        float density = context.getResources().getDisplayMetrics().density;
        // At density 1 nothing is scaled and the decoded bitmap is returned as is.
        if (bitmap == null || density == 1f) {
            return bitmap;
        }
        // Example: 100x40 at density 2.5 gives 250x100. Each side is kept at least 1 px, as
        // createScaledBitmap rejects zero.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * density)),
                Math.max(1, Math.round(bitmap.getHeight() * density)), true);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // The drawable's own bitmap is returned, so the caller shares it with the drawable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1; at least 1x1 keeps createBitmap from
        // throwing.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Null when the resource holds no drawable.
     */
    public static Bitmap drawableToBitmap(Context context, int drawableRes) {
        Drawable drawable;
        // An unknown resource id throws Resources.NotFoundException, a RuntimeException, turned
        // into null here.
        try {
            drawable = AppCompatResources.getDrawable(context, drawableRes);
        } catch (RuntimeException e) {
            return null;
        }
        return drawable != null ? drawableToBitmap(drawable) : null;
    }

    /**
     * The part of the view that its image covers, in the view's coordinates, or null without an
     * image.
     */
    public static Rect getBitmapRectInsideImageView(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        // Bounds are in drawable coordinates; the image matrix maps them into the content area,
        // which starts after the padding.
        RectF shown = new RectF(drawable.getBounds());
        imageView.getImageMatrix().mapRect(shown);
        shown.offset(imageView.getPaddingLeft(), imageView.getPaddingTop());
        Rect rect = new Rect();
        shown.round(rect);
        // Clipped to the content area in place; an image lying wholly outside it gives null.
        if (!rect.intersect(imageView.getPaddingLeft(), imageView.getPaddingTop(),
                imageView.getWidth() - imageView.getPaddingRight(), imageView.getHeight() - imageView.getPaddingBottom())) {
            return null;
        }
        return rect;
    }

    /**
     * A copy of the bitmap in one colour, keeping its shape and transparency (icon tinting).
     */
    public static Bitmap toColorScale(Bitmap bitmap, int color) {
        if (bitmap == null) {
            return null;
        }
        // ARGB_8888 keeps the alpha channel the tint depends on.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_IN keeps each source pixel's alpha and replaces its colour with color, so
        // transparent pixels stay transparent.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }
}
