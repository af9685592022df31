/*
 * Stand-in for TileView's com.qozix.tileview.TileView (TileView is not served by Maven Central):
 * a zoomable, pannable image drawn from tiles. Detail levels are added from the most detailed
 * down; the level drawn is the least detailed one whose scale still covers the current scale.
 * The tiles of the visible area come from the BitmapProvider on a background thread. Markers
 * lie in a MarkerLayout above the tiles.
 */
package com.qozix.tileview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.qozix.tileview.graphics.BitmapProvider;
import com.qozix.tileview.markers.MarkerLayout;
import com.qozix.tileview.tiles.Tile;
import com.qozix.tileview.widgets.ZoomPanLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TileView extends ZoomPanLayout {

    private static final int DEFAULT_TILE_SIZE = 256;
    private static final long TRANSITION_MS = 200;

    private final List<DetailLevel> detailLevels = new ArrayList<>();
    private final Map<String, TileEntry> tiles = new HashMap<>();
    private final TileCanvas tileCanvas;
    private final MarkerLayout markerLayout;

    /**
     * Until a provider is set, requestTile returns early and no tile is drawn; TileView falls back
     * to loading tiles from the app's assets.
     */
    private BitmapProvider bitmapProvider;
    /**
     * A single background thread fetches tiles one after another, in the order asked for; TileView
     * spreads this work over a pool of threads.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private DetailLevel drawnLevel;
    private boolean transitionsEnabled = true;
    private boolean shouldRenderWhilePanning = false;
    private boolean paused = false;

    public TileView(Context context) {
        this(context, null);
    }

    public TileView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TileView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tileCanvas = new TileCanvas(context);
        addView(tileCanvas);
        markerLayout = new MarkerLayout(context);
        addView(markerLayout);
    }

    public void addDetailLevel(float scale, Object data) {
        addDetailLevel(scale, data, DEFAULT_TILE_SIZE, DEFAULT_TILE_SIZE);
    }

    public void addDetailLevel(float scale, Object data, int tileWidth, int tileHeight) {
        DetailLevel level = new DetailLevel(scale, data, tileWidth, tileHeight);
        int index = 0;
        while (index < detailLevels.size() && detailLevels.get(index).scale < scale) index++;
        detailLevels.add(index, level);
        tileCanvas.invalidate();
    }

    public void setBitmapProvider(BitmapProvider bitmapProvider) {
        this.bitmapProvider = bitmapProvider;
        tileCanvas.invalidate();
    }

    /**
     * With transitions, a tile fades in when its bitmap arrives.
     */
    public void setTransitionsEnabled(boolean enabled) {
        transitionsEnabled = enabled;
    }

    /**
     * Without it, the missing tiles are only asked for once the fingers leave the image.
     */
    public void setShouldRenderWhilePanning(boolean shouldRender) {
        shouldRenderWhilePanning = shouldRender;
    }

    public MarkerLayout getMarkerLayout() {
        return markerLayout;
    }

    /**
     * Places view at the image point (x, y), in pixels at scale 1, shifted by anchorX and anchorY
     * times its own size.
     */
    public View addMarker(View view, double x, double y, Float anchorX, Float anchorY) {
        return markerLayout.addMarker(view, x, y, anchorX, anchorY);
    }

    public void removeMarker(View view) {
        markerLayout.removeMarker(view);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        tileCanvas.invalidate();
    }

    public void destroy() {
        paused = true;
        executor.shutdownNow();
        tiles.clear();
    }

    /**
     * Drops the detail levels and their tiles.
     */
    protected void clearDetailLevels() {
        detailLevels.clear();
        tiles.clear();
        drawnLevel = null;
        tileCanvas.invalidate();
    }

    @Override
    protected void onScaleChanged(float newScale, float oldScale) {
        super.onScaleChanged(newScale, oldScale);
        markerLayout.setScale(newScale);
        tileCanvas.invalidate();
    }

    @Override
    protected void onGestureEnd() {
        super.onGestureEnd();
        tileCanvas.invalidate();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        tileCanvas.invalidate();
    }

    private DetailLevel levelForScale(float scale) {
        for (DetailLevel level : detailLevels) {
            if (level.scale >= scale) return level;
        }
        return detailLevels.isEmpty() ? null : detailLevels.get(detailLevels.size() - 1);
    }

    private void requestTile(final TileEntry entry) {
        if (bitmapProvider == null || executor.isShutdown()) return;
        entry.requested = true;
        final BitmapProvider provider = bitmapProvider;
        final Context context = getContext();
        executor.execute(() -> {
            Bitmap bitmap = provider.getBitmap(entry.tile, context);
            post(() -> {
                entry.bitmap = bitmap;
                entry.loadedAt = SystemClock.uptimeMillis();
                tileCanvas.invalidate();
            });
        });
    }

    private static class DetailLevel {
        final float scale;
        final Object data;
        final int tileWidth;
        final int tileHeight;

        DetailLevel(float scale, Object data, int tileWidth, int tileHeight) {
            this.scale = scale;
            this.data = data;
            this.tileWidth = tileWidth;
            this.tileHeight = tileHeight;
        }
    }

    private static class TileEntry {
        final Tile tile;
        Bitmap bitmap;
        boolean requested;
        long loadedAt;

        TileEntry(Tile tile) {
            this.tile = tile;
        }
    }

    /**
     * Draws the tiles of the visible part of the image, at the view's scale.
     */
    private class TileCanvas extends View {

        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Rect destination = new Rect();

        TileCanvas(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float scale = getScale();
            DetailLevel level = levelForScale(scale);
            if (level == null || scale <= 0) return;
            // On a level change every cached tile is dropped, so the area stays blank until the
            // new level's tiles arrive; TileView keeps drawing the previous level's tiles until
            // then.
            if (level != drawnLevel) {
                tiles.clear();
                drawnLevel = level;
            }

            // visible area, in pixels of the level's image
            float toLevel = level.scale / scale;
            int left = Math.max(0, TileView.this.getScrollX());
            int top = Math.max(0, TileView.this.getScrollY());
            int right = Math.min(getWidth(), TileView.this.getScrollX() + TileView.this.getWidth());
            int bottom = Math.min(getHeight(), TileView.this.getScrollY() + TileView.this.getHeight());
            if (right <= left || bottom <= top) return;

            int firstColumn = (int) (left * toLevel / level.tileWidth);
            int lastColumn = (int) ((right - 1) * toLevel / level.tileWidth);
            int firstRow = (int) (top * toLevel / level.tileHeight);
            int lastRow = (int) ((bottom - 1) * toLevel / level.tileHeight);

            boolean mayRequest = !paused && (shouldRenderWhilePanning || !isGesturing());
            boolean fading = false;
            long now = SystemClock.uptimeMillis();
            Set<String> visible = new HashSet<>();

            for (int row = firstRow; row <= lastRow; row++) {
                for (int column = firstColumn; column <= lastColumn; column++) {
                    String key = column + ":" + row;
                    visible.add(key);
                    TileEntry entry = tiles.get(key);
                    if (entry == null) {
                        entry = new TileEntry(new Tile(column, row, level.data));
                        tiles.put(key, entry);
                    }
                    if (entry.bitmap == null) {
                        if (!entry.requested && mayRequest) requestTile(entry);
                        continue;
                    }
                    destination.set(
                            (int) (column * level.tileWidth / toLevel),
                            (int) (row * level.tileHeight / toLevel),
                            (int) ((column * level.tileWidth + entry.bitmap.getWidth()) / toLevel),
                            (int) ((row * level.tileHeight + entry.bitmap.getHeight()) / toLevel));
                    int alpha = 255;
                    if (transitionsEnabled && now - entry.loadedAt < TRANSITION_MS) {
                        alpha = (int) (255 * (now - entry.loadedAt) / TRANSITION_MS);
                        fading = true;
                    }
                    paint.setAlpha(alpha);
                    canvas.drawBitmap(entry.bitmap, null, destination, paint);
                }
            }
            // the tiles out of sight are let go
            tiles.keySet().retainAll(visible);
            if (fading) postInvalidateOnAnimation();
        }
    }
}
