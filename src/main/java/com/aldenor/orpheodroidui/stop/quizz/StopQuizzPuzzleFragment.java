/*
 * Runs a drag-and-drop image puzzle for a tour stop. The stop's images load in shuffled order into
 * a scrollable strip of draggable pieces. Once every loadable piece has arrived, a grid of hidden
 * drop slots is built, one per piece position. A piece's position is a number read from its image
 * description; it serves as both the piece's view tag and its slot key, so a drop is correct only
 * when the two match. While a piece is dragged, a floating copy carries the source piece in its
 * tag and the strip's scrolling stays locked until the drop, and the puzzle counts as solved once
 * every drop slot is visible.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.text.HtmlCompat;

import com.aldenor.orpheodroidcontroller.Image;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAsset;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidui.FontSize;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.presenters.AssetPresenter;
import com.aldenor.orpheodroidutils.ImageFactory;
import com.aldenor.orpheodroidutils.SizeUtils;
import com.aldenor.orpheodroidutils.StringFormat;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;

/**
 * Answer state lives in the inherited answers map, keyed by the position as a string, so answered
 * pieces stay hidden and answered slots stay shown when the view is rebuilt.
 */
public class StopQuizzPuzzleFragment extends StopQuizzFragment {

    private LinearLayout dropLayout;
    /**
     * Optional picture behind the target area; when present, its drawn rectangle sets the size of
     * the drop grid.
     */
    private ImageView dropImage;

    private LinearLayout dragLayout;
    /**
     * Floating copy shown under the finger. Its tag holds the source piece while a drag is active
     * and is null otherwise, and every drag callback checks it.
     */
    private ImageView draggedView = null;

    /**
     * Its size sets how many pieces the drop grid divides into per column.
     */
    private List<Image> images;

    /**
     * Keyed by parsed position rather than load order, so slot n always shows the bitmap of the
     * piece numbered n.
     */
    private final SparseArray<Bitmap> bitmapsByPosition = new SparseArray<>();

    private final SparseArray<ImageView> dragViewsByPosition = new SparseArray<>();
    /**
     * A slot that is VISIBLE has been answered; checkAllAnswers reads only this.
     */
    private final SparseArray<ImageView> dropViewsByPosition = new SparseArray<>();

    private final DraggableViewTouchListener dragViewTouchListener = new DraggableViewTouchListener();

    // The puzzle layout will be cut on "nbColumn" columns.
    private int nbColumn = 2;

    private ILockableScrollView scrollView;

    /**
     * Set only when there is no question image, and consumed once in onBitmapDownloaded.
     */
    private boolean shouldAutosizeDropLayout = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stop_quizz_puzzle, container, false);

        dropLayout = view.findViewById(R.id.stop_quizz_puzzle_drop_layout);
        dropImage = view.findViewById(R.id.stop_quizz_puzzle_drop_image);

        dragLayout = view.findViewById(R.id.stop_quizz_puzzle_drag_layout);
        draggedView = view.findViewById(R.id.stop_quizz_puzzle_dragged_image);
        questionTextView = view.findViewById(R.id.stop_quizz_puzzle_question);

        scrollView = view.findViewById(R.id.stop_quizz_puzzle_drag_scrollview_horizontal);

        // The drag flag stays true with the horizontal strip and is set to false when the layout
        // offers only the vertical one.
        dragViewTouchListener.setDragVertically(true);

        if (scrollView == null) {
            // Horizontal scrollview not found, we need to use the vertical one
            scrollView = view.findViewById(R.id.stop_quizz_puzzle_drag_scrollview_vertical);
            dragViewTouchListener.setDragVertically(false);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        int txtColor = ThemeManager.getInstance().getColor("theme_quizz_txt_color", Color.BLACK);
        questionTextView.setTextColor(txtColor);

        questionTextView.setTextSize(FontSize.subtitle1);
        questionTextView.setMovementMethod(new ScrollingMovementMethod());

        // A null or empty question becomes an empty string, so fromHtml always receives text.
        String question = TextUtils.isEmpty(this.question) ? "" : this.question;

        questionTextView.setText(
                HtmlCompat.fromHtml(question, HtmlCompat.FROM_HTML_MODE_COMPACT)
        );

        ((View) scrollView).setBackgroundColor(ThemeManager.getInstance().getColor("theme_quizz_color_tabs_propositions", 0));

        // The maps are cleared because the view can be recreated on the same fragment instance.
        // Stale entries would otherwise inflate the size compared in onPuzzleImageLoaded.
        bitmapsByPosition.clear();
        dragViewsByPosition.clear();
        dropViewsByPosition.clear();

        images = TourMLManager.getInstance().getImages(mTour, mStop);

        // Only the strip order changes; positions come from descriptions, so shuffling does not
        // affect which slot is correct.
        Collections.shuffle(images);

        dragLayout.setWeightSum(images.size());

        Asset asset = TourMLManager.getInstance().getAsset(mTour, mStop, "quizz_question_image");
        if (asset != null) {
            // A drop layout image is set, we should not display the "quizz_color_tabs" background.
            dropLayout.setBackground(null);

            DownloadManager.getInstance().downloadAsset(getContext(), asset, dataPersistence, new DownloadAssetHandler() {
                @Override
                public void onDownloadedAsset(DownloadAsset downloadedAsset) {
                    AssetPresenter.INSTANCE.loadBitmap(dataPersistence, view.getContext(), downloadedAsset.getAsset(), bitmap -> {
                        if (bitmap == null) {
                            return;
                        }

                        // The fragment may be detached by the time the bitmap arrives; the result
                        // is then dropped.
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(() -> {
                            dropImage.setImageBitmap(bitmap);
                            // Posting waits until dropImage has laid out with the new bitmap, so
                            // the measured rectangle is the displayed one; a null rectangle leaves
                            // the size unchanged.
                            dropImage.post(() -> {
                                Rect rect = ImageFactory.getBitmapRectInsideImageView(dropImage);

                                if (rect != null) {
                                    setDropLayoutSize(rect.width(), rect.height());
                                }
                            });
                        });
                    });
                }
            });
        } else {
            // A drop layout image is not set. The size of the view should be set after
            // the bitmaps are loaded. (The view is auto sized, depending of the bitmap size + nbColumn)
            shouldAutosizeDropLayout = true;
            // Set the "quizz_color_tabs" color to the layout
            dropLayout.setBackgroundColor(ThemeManager.getInstance().getColor("theme_quizz_color_tabs_propositions", 0));
        }

        for (Image image : images) {
            // Images without a uri are skipped here, and countLoadableImages skips the same ones
            // so the completion count matches.
            if (image.uri == null) {
                continue;
            }

            AssetPresenter.INSTANCE.loadBitmap(dataPersistence, view.getContext(), image.uri, (bitmap) -> onPuzzleImageLoaded(image, bitmap));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Listeners are bound on attach and cleared on detach, so the touch listener keeps no
        // callbacks into a detached fragment.
        dragViewTouchListener.setOnDragListener(this::onDragView);
        dragViewTouchListener.setOnDropListener(this::onDropView);
        dragViewTouchListener.setOnStartDragListener(this::onStartDragView);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        dragViewTouchListener.setOnDragListener(null);
        dragViewTouchListener.setOnDropListener(null);
        dragViewTouchListener.setOnStartDragListener(null);
    }

    @Override
    protected void checkAllAnswers() {
        // Before the grid exists there are no slots, and the quiz cannot complete.
        if (dropViewsByPosition == null || dropViewsByPosition.size() == 0) {
            return;
        }

        for (int i = 0; i < dropViewsByPosition.size(); i++) {
            if (dropViewsByPosition.valueAt(i).getVisibility() != View.VISIBLE) {
                return;
            }
        }

        startAnswerActivity(true);
    }

    @Override
    protected void animateRed(View v) {
        // The overlay fills the slot's parent with colorWrongAnswer.
        final RelativeLayout relative = new RelativeLayout(v.getContext());
        relative.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        relative.setBackgroundColor(colorWrongAnswer);

        ((ViewGroup) v.getParent()).addView(relative);

        // After 1300 ms the overlay is removed, completion is rechecked and checkingAnswer is
        // cleared. The Handler uses the looper of the calling thread.
        new Handler().postDelayed(() -> {
            ((ViewGroup) v.getParent()).removeView(relative);

            checkAllAnswers();
            checkingAnswer = false;
        }, 1300);
    }

    @Override
    protected void animateGreen(View v) {
        // A correct drop has no animation, and completion is checked at once.
        checkAllAnswers();
        checkingAnswer = false;
    }

    private Unit onStartDragView(View draggedView) {
        // If we are already dragging a view
        if (this.draggedView.getTag() != null) {
            onDragView((View) this.draggedView.getTag(), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
            return null;
        }

        int imagePadding = getResources().getDimensionPixelSize(R.dimen.puzzle_pieces_padding);

        ImageView draggable = (ImageView) draggedView;
        // INVISIBLE rather than GONE keeps the piece's space in the strip while it is being
        // dragged.
        draggable.setVisibility(View.INVISIBLE);

        // We need to get the absolute position of the snappedView to copy it to draggableImage
        int[] pos = new int[2];
        draggedView.getLocationOnScreen(pos);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.draggedView.getLayoutParams();
        params.leftMargin = pos[0] + imagePadding;
        params.topMargin = pos[1] - this.draggedView.getHeight() / 2;
        // The floating copy takes the size of drop slot 0, or the size of the touched piece while
        // the drop grid does not exist yet.
        ImageView slot = dropViewsByPosition.get(0);
        params.width = slot != null ? slot.getWidth() : draggable.getWidth();
        params.height = slot != null ? slot.getHeight() : draggable.getHeight();

        this.draggedView.setVisibility(View.VISIBLE);
        this.draggedView.setImageDrawable(draggable.getDrawable());
        // Setting the tag is what marks a drag as active for onDragView and for the next start.
        this.draggedView.setTag(draggedView);

        this.draggedView.requestLayout();

        draggedView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

        // Scrolling stays locked so the strip does not move under the finger; onDropView unlocks
        // it.
        scrollView.setScrollingEnabled(false);

        return null;
    }

    private Unit onDragView(View draggableImage, MotionEvent event) {
        // Moves that arrive with no active drag are ignored.
        if (draggedView.getTag() == null) {
            return null;
        }

        // Coordinates of the touch relative to the parent view
        int[] pos = new int[2];
        View parent = (View) draggedView.getParent();
        parent.getLocationOnScreen(pos);

        // Raw screen coordinates minus the parent's screen origin give parent-relative
        // coordinates, and the margins then centre the copy on the finger. For example, rawX 500
        // with the parent at 100 and a copy 120 wide gives a leftMargin of 340.
        float x = event.getRawX() - pos[0];
        float y = event.getRawY() - pos[1];

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) draggedView.getLayoutParams();
        params.leftMargin = (int) x - draggedView.getWidth() / 2;
        params.topMargin = (int) y - draggedView.getHeight() / 2;

        // Make sure it's visible
        draggedView.setVisibility(View.VISIBLE);

        draggedView.requestLayout();

        return null;
    }

    private Unit onDropView(View draggableImage, MotionEvent event) {
        // This is the Integer position set as the tag in onPuzzleImageLoaded.
        Integer position = (Integer) draggableImage.getTag();
        draggableImage.setVisibility(View.VISIBLE);
        // Layout params are reset to WRAP_CONTENT width and MATCH_PARENT height whatever the
        // strip's orientation.
        draggableImage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Every slot is hit-tested in screen coordinates against the release point.
        for (int i = 0; i < dropViewsByPosition.size(); i++) {
            ImageView snappedView = dropViewsByPosition.valueAt(i);
            int index = dropViewsByPosition.keyAt(i);

            if (isPointInView(snappedView, (int) event.getRawX(), (int) event.getRawY())) {
                // The Integer tag is unboxed for the comparison with the int key.
                if (position == index) {
                    snappedView.setVisibility(View.VISIBLE);
                    draggableImage.setVisibility(View.GONE);

                    // The key is the position as a string, the same form read back by
                    // buildDropLayout and onPuzzleImageLoaded.
                    answers.put(position + "", true);

                    animateGreen(snappedView);
                } else {
                    // With defeat enabled, one wrong drop ends the quiz as a failure; otherwise
                    // the slot flashes red and play continues.
                    if (isDefeatEnabled()) {
                        startAnswerActivity(false);
                    } else {
                        animateRed(snappedView);
                    }
                }
            }
        }

        // The floating copy is reset on every release, including one outside all slots, in which
        // case the piece stays visible in the strip.
        draggedView.setImageDrawable(null);
        draggedView.setVisibility(View.GONE);
        draggedView.setTag(null);

        scrollView.setScrollingEnabled(true);

        return null;
    }

    private void buildDropLayout() {
        // The stop property overrides the default of 2. A non-numeric value makes parseInt throw
        // NumberFormatException, and 0 makes the division below throw ArithmeticException.
        String stringNbColumns = TourMLManager.getInstance().getProperty(mStop, "quizz_nb_columns");
        if (stringNbColumns != null) {
            nbColumn = Integer.parseInt(stringNbColumns);
        }

        // Cut the linear layout into "nbColumn" columns
        dropLayout.setWeightSum(nbColumn);

        // Determines the number of pieces per column
        int nbPiecesForAColumn = 0;
        if (images != null) {
            // This is integer division. With 6 images and 2 columns each column gets 3 slots; with
            // 5 images each gets 2, so only positions 0 to 3 receive slots.
            nbPiecesForAColumn = images.size() / nbColumn;
        }

        // Positions fill column by column: with 6 images and 2 columns, column 0 holds 0, 1 and 2
        // and column 1 holds 3, 4 and 5.
        int imageNum = 0;

        // for each column
        for (int column = 0; column < nbColumn; column++) {
            LinearLayout gridColumnLayout = new LinearLayout(getContext());
            LinearLayout.LayoutParams gridColLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            gridColLayoutParams.weight = 1;
            gridColumnLayout.setLayoutParams(gridColLayoutParams);
            gridColumnLayout.setWeightSum(nbPiecesForAColumn); // Each column will contain nbPiecesForAColumn pieces
            gridColumnLayout.setOrientation(LinearLayout.VERTICAL);

            // for each piece of the column
            for (int pieceNum = 0; pieceNum < nbPiecesForAColumn; pieceNum++) {
                // imageNum advances only when a bitmap exists for it. If one position is missing,
                // every later check tests that same position and no further slots are added.
                if (bitmapsByPosition.get(imageNum) != null) {
                    ImageView piece = new ImageView(getContext());
                    piece.setScaleType(ImageView.ScaleType.FIT_XY);
                    piece.setAdjustViewBounds(false);
                    piece.setImageBitmap(bitmapsByPosition.get(imageNum));
                    piece.setBackgroundColor(Color.GREEN);

                    RelativeLayout pieceLayout = new RelativeLayout(getContext());
                    LinearLayout.LayoutParams pieceLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
                    pieceLayoutParams.weight = 1;
                    pieceLayout.addView(piece, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    gridColumnLayout.addView(pieceLayout, pieceLayoutParams);

                    // A slot starts hidden unless its position is recorded as answered true.
                    if (answers == null || answers.get(imageNum + "") == null || !answers.get(imageNum + "")) {
                        piece.setVisibility(View.INVISIBLE);
                    }

                    dropViewsByPosition.put(imageNum, piece);

                    imageNum++;
                }
            }

            dropLayout.addView(gridColumnLayout);
        }
    }

    private int getPosition(Image image) {
        // The position is the number that StringFormat.getNumberFromString reads from the
        // description.
        return StringFormat.getNumberFromString(image.description);
    }

    private boolean isPointInView(View view, int x, int y) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        // Rect.contains counts the left and top edges as inside and the right and bottom edges as
        // outside.
        Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());

        return rect.contains(x, y);
    }

    private void setDropLayoutSize(int width, int height) {
        // The cast requires dropLayout to sit directly in a RelativeLayout.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dropLayout.getLayoutParams();
        params.height = height;
        params.width = width;

        dropLayout.setLayoutParams(params);
        dropLayout.requestLayout();
    }

    private void onBitmapDownloaded() {
        buildDropLayout();

        if (shouldAutosizeDropLayout) {
            // The flag is cleared before the checks, so autosizing is attempted at most once.
            shouldAutosizeDropLayout = false;

            if (getView() == null || bitmapsByPosition == null || bitmapsByPosition.size() == 0) {
                // Invalid state
                return;
            }

            // We need to use the dropContainer (the puzzle without the drag panel)
            // because the height of the whole view could change between 2 renders.
            // That would make the resize of the dropLayout also change and it's not what we want.
            View dropContainer = getView().findViewById(R.id.stop_quizz_puzzle_drop_container);

            // Measuring waits for the container's layout pass so its width and height are real.
            // The listener removes itself after the first call.
            dropContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Remove this listener so we don't trigger it again if the dropContainer changes
                    dropContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    int dropContainerWidth = dropContainer.getWidth();
                    int dropContainerHeight = dropContainer.getHeight();

                    // The per-column piece count uses the same integer division as
                    // buildDropLayout. With 6 bitmaps of 200x150 and 2 columns it is 3, so the
                    // natural grid is 400x450 before being fitted into the container.
                    int column = bitmapsByPosition.size() / nbColumn;

                    // Every piece is sized from the bitmap stored at position 0.
                    int bitmapWidth = bitmapsByPosition.get(0).getWidth() * nbColumn;
                    int bitmapHeight = bitmapsByPosition.get(0).getHeight() * column;

                    Point size = SizeUtils.fitSizeInContainer(new Point(bitmapWidth, bitmapHeight), new Point(dropContainerWidth, dropContainerHeight));

                    setDropLayoutSize(size.x, size.y);
                }
            });
        }
    }

    private void onPuzzleImageLoaded(Image image, Bitmap bitmap) {
        int position = getPosition(image);
        // SparseArray put replaces any entry, so two images carrying the same number share one
        // key.
        bitmapsByPosition.put(position, bitmap);

        int marginLeft = getResources().getDimensionPixelSize(R.dimen.puzzle_pieces_padding);
        int marginTop = 0;
        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;

        // A vertical strip moves the padding to the top and swaps the width and height rules.
        if (dragLayout.getOrientation() == LinearLayout.VERTICAL) {
            // Swap margin left and top
            marginTop = marginLeft;
            marginLeft = 0;

            // Swap width/height
            width = ViewGroup.LayoutParams.MATCH_PARENT;
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        // Add draggable puzzle asset to the grid
        ImageView draggableImageView = new ImageView(getContext());
        draggableImageView.setPadding(marginLeft, marginTop, 0, 0);
        draggableImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        draggableImageView.setAdjustViewBounds(true);
        draggableImageView.setImageBitmap(bitmap);
        // onDropView compares this tag with the drop slot's key.
        draggableImageView.setTag(position);
        draggableImageView.setOnTouchListener(dragViewTouchListener);
        draggableImageView.setLayoutParams(new LinearLayout.LayoutParams(width, height));

        // A piece already answered stays GONE in the strip.
        if (answers != null && answers.get(position + "") != null && answers.get(position + "")) {
            draggableImageView.setVisibility(View.GONE);
        }

        dragLayout.addView(draggableImageView);
        dragViewsByPosition.put(position, draggableImageView);

        // Check if all the dragable images are loaded. If so, we can load the snapped views
        if (dragViewsByPosition.size() == countLoadableImages()) {
            onBitmapDownloaded();
        }
    }

    private int countLoadableImages() {
        // This applies the same null-uri skip as the load loop in onViewCreated.
        int count = 0;
        for (Image image : images) {
            if (image.uri != null) {
                count++;
            }
        }
        return count;
    }

}
