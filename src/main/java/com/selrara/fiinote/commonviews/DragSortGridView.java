/*
 * Turns a GridView into a grid whose cells can be dragged to a new position. beginDragAt starts a
 * drag only while a press is pending from the last ACTION_DOWN. It takes a floating view from the
 * DragSource, hides the source cell and marks the position in the DragSortAdapter. While dragging,
 * onTouchEvent moves the floating view that dispatchDraw paints, slides each cell between the
 * touched and the drop position by one slot, clamps the floating view and starts or stops
 * AutoScroller near the top and bottom bands. Release clears the adapter mark and reports the
 * start and drop positions to the DragSortListener, while cancel clears without reporting.
 * onInterceptTouchEvent and onTouchEvent share the recorded touch and interceptMode, which
 * beginDragAt uses to cancel the grid's own gesture.
 */
package com.selrara.fiinote.commonviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.LinkedList;

public class DragSortGridView extends GridView {
    /**
     * Values of interceptMode: ON_TOUCH_EVENT means GridView's onTouchEvent took the gesture, and
     * ON_INTERCEPT_TOUCH means it is only being offered it through onInterceptTouchEvent;
     * beginDragAt sends the cancel event to the matching super method.
     */
    private static final int ON_INTERCEPT_TOUCH = 2;
    private static final int ON_TOUCH_EVENT = 1;
    private int touchX;
    /**
     * Y of the event before the last recorded one, or the same Y on ACTION_DOWN; compared with the
     * floating view's edges to tell whether the finger moves toward a scroll band.
     */
    private int previousTouchY;
    int touchY;
    String lastAnimationInfo;
    /**
     * Shift animations started during the current drag; release and cancel both drain and cancel
     * them.
     */
    LinkedList pendingAnimations;
    /**
     * Top-left corner where dispatchDraw paints the floating view: the touch point minus the grab
     * offset, then clamped vertically on each move.
     */
    private Point dragLocation;

    private boolean reordered;
    private View dragView;
    DragCallback dragCallback;

    private AdapterView.OnItemClickListener onItemClickListener;
    private AdapterView.OnItemLongClickListener onItemLongClickListener;
    /**
     * Adapter position where the drag began; the shift animations are replayed from it. Like the
     * other positions, it is -1 outside a drag.
     */
    int touchPosition;
    /**
     * Passed to onDrop as the origin of the move.
     */
    private int dragStartPosition;
    /**
     * Position the shift animations have reached so far.
     */
    private int currentPosition;
    /**
     * Next cell a shift animation is started for, one step away from currentPosition.
     */
    private int targetPosition;
    /**
     * Cell under the finger, or the last valid one while the finger is between cells; onDrop gets
     * it as the destination.
     */
    int dropPosition;
    /**
     * Bits given to beginDragAt: with 8 clear, the floating view may not rise above the drop
     * cell's top; with 4 clear, it may not sink below the drop cell's bottom.
     */
    private int dragFlags;
    private int touchOffsetX;
    private int touchOffsetY;
    /**
     * Set when onInterceptTouchEvent has already recorded this event, so onTouchEvent does not
     * record it again; a second record would copy the current Y into previousTouchY.
     */
    private boolean touchIntercepted;
    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; beginDragAt refuses to start a drag
     * without it.
     */
    private boolean pendingLongPress;
    private DragSource dragHelper;
    private MotionEvent cancelEvent;
    /**
     * One of the two constants above, or 0 when the grid has not been given the gesture.
     */
    private int interceptMode;
    /**
     * Band edges in pixels from updateScrollBounds; the int bounds below are truncated copies used
     * in the auto scroll comparisons.
     */
    float scrollTopEdge;
    float scrollBottomEdge;
    private int scrollTopBound;
    private int scrollBottomBound;
    float scrollTopOffset;
    float scrollBottomOffset;
    private int dragViewHeight;
    int dragViewHalfHeight;
    /**
     * Last width spec seen in onMeasure, so measureDragView sizes the floating view to the grid's
     * width.
     */
    private int widthSpec;
    /**
     * When true, moves only reposition the floating view and leave the drop position and cells
     * alone; beginDragAt clears it.
     */
    boolean skipReposition;
    private boolean dragActive;
    /**
     * While true, requestLayout is ignored, so the direct layoutChildren call during a move does
     * not queue a layout pass.
     */
    boolean suppressLayout;
    /**
     * Set when ACTION_DOWN arrives while dragState is not 0; the next onTouchEvent call then
     * returns false without handling.
     */
    private boolean ignoreNextTouch;
    /**
     * 0 when idle, 4 while dragging, 2 briefly during a drop, and 3 after a drop or cancel that
     * ends while a press is still pending; resetTouchState turns 3 back into 0.
     */
    private int dragState;
    /**
     * Share of the content height, at the top and at the bottom, in which dragging triggers auto
     * scroll.
     */
    private float topFraction;
    private float bottomFraction;
    float scrollRatio;
    /**
     * Copy of the column count for the row arithmetic of the shift animations; it must be positive
     * because positions are divided by it.
     */
    private int numColumns;
    /**
     * Vertical center of the floating view after clamping, used for the auto scroll edges.
     */
    int floatingTop;
    private DragSortListener dragListener;
    private boolean dragEnabled;
    private float defaultAlpha;
    private float currentAlpha;
    private AutoScroller autoScroller;
    /**
     * Set by onMeasure after it has measured the floating view, so the following layoutChildren
     * does not measure it again; layoutChildren clears it.
     */
    private boolean skipMeasure;
    private Point touchLocation;

    public DragSortGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.pendingAnimations = new LinkedList();

        this.dragLocation = new Point();
        this.touchLocation = new Point();
        this.skipMeasure = false;
        this.defaultAlpha = 1.0F;
        this.currentAlpha = 1.0F;
        this.dragEnabled = true;
        this.dragState = 0;
        this.widthSpec = 0;
        this.topFraction = 0.33333334F;
        this.bottomFraction = 0.33333334F;
        this.scrollRatio = 0.5F;
        this.dragCallback = new DefaultDragCallback(this);
        this.dragFlags = 0;
        this.touchIntercepted = false;
        this.pendingLongPress = false;
        this.dragHelper = null;
        this.interceptMode = 0;
        this.suppressLayout = false;
        this.ignoreNextTouch = false;
        // Keeps any count already stored by setNumColumns; a non-positive one falls back to 3 so
        // the shift arithmetic never divides by zero.
        if (this.numColumns <= 0) this.numColumns = 3;
        this.skipReposition = false;
        this.dragActive = false;

        // These replace the defaults set above: the alpha becomes 0.6 and each scroll band 33% of
        // the content height.
        this.defaultAlpha = 0.6f;
        this.currentAlpha = 0.6f;
        this.dragEnabled = true;
        this.bottomFraction = 0.33f;
        this.topFraction = 0.33f;

        // The height is normally still 0 here; onSizeChanged computes the bands once the grid has
        // a size.
        if (this.getHeight() != 0) this.updateScrollBounds();

        // One DragSortController serves both as the touch listener and as the DragSource that
        // creates, moves and releases the floating view.
        DragSortController dsgvTouchListener = new DragSortController(this);
        dsgvTouchListener.initialize();
        dsgvTouchListener.start();
        this.dragHelper = dsgvTouchListener;
        setOnTouchListener(dsgvTouchListener);
        this.autoScroller = new AutoScroller(this);
        // A reusable ACTION_CANCEL event (action 3) at the origin; beginDragAt feeds it to
        // GridView so the grid drops the gesture it was tracking.
        this.cancelEvent = MotionEvent
                .obtain(0L, 0L, 3, 0.0F, 0.0F, 0.0F, 0.0F, 0, 0.0F, 0.0F, 0, 0);
    }

    /**
     * -1 marks no position, the same value pointToPosition returns between cells.
     */
    private void resetPositions() {
        int numElements = -1;
        this.dragStartPosition = numElements;
        this.touchPosition = numElements;
        this.currentPosition = numElements;
        this.targetPosition = numElements;
        this.dropPosition = numElements;
    }

    /**
     * Example: ACTION_DOWN at y 200 sets both Y fields to 200; a move to 230 then gives
     * previousTouchY 200 and touchY 230.
     */
    private void recordTouch(MotionEvent evt) {
        int action = evt.getAction() & 0xFF;
        if (action != 0) this.previousTouchY = this.touchY;

        this.touchX = (int) evt.getX();
        this.touchY = (int) evt.getY();
        if (action == 0) this.previousTouchY = this.touchY;
    }

    /**
     * Runs at the end of every gesture: clears the intercept mode and the pending press, ends
     * state 3 and restores the default alpha.
     */
    private void resetTouchState() {
        this.interceptMode = 0;
        this.pendingLongPress = false;
        if (this.dragState == 3) this.dragState = 0;

        this.currentAlpha = this.defaultAlpha;
        this.dragActive = false;
    }

    /**
     * Splits the content height into auto scroll bands. Example: height 900 with no padding and
     * both fractions 0.33 gives a top edge at 297 and a bottom edge at 603, each band 297 pixels
     * deep.
     */
    private void updateScrollBounds() {
        int padTop = this.getPaddingTop();
        int contentHeight = this.getHeight() - padTop - this.getPaddingBottom();
        float contentHeightF = (float) contentHeight;
        this.scrollTopEdge = (float) padTop + this.topFraction * contentHeightF;
        this.scrollBottomEdge = contentHeightF * (1.0F - this.bottomFraction) + (float) padTop;
        this.scrollTopBound = (int) this.scrollTopEdge;
        this.scrollBottomBound = (int) this.scrollBottomEdge;
        this.scrollTopOffset = this.scrollTopEdge - (float) padTop;
        this.scrollBottomOffset = (float) (padTop + contentHeight) - this.scrollBottomEdge;
    }

    /**
     * Width comes from the grid's spec less list padding. Height is exact when the layout params
     * give a positive one, and unspecified otherwise so the view takes its own height.
     */
    private void measureDragView() {
        if (!(this.dragView == null)) {
            View v = this.dragView;
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp == null) {
                // A view without params gets match-parent width and wrap-content height.
                lp = new AbsListView.LayoutParams(-1, -2);
                v.setLayoutParams(lp);
            }

            int w = ViewGroup.getChildMeasureSpec(this.widthSpec,
                    this.getListPaddingLeft() + this.getListPaddingRight(), lp.width);
            int h = lp.height;
            int heightSpec;
            if (h > 0) {
                heightSpec = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY);
            } else {
                heightSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
            }

            v.measure(w, heightSpec);
            this.dragViewHeight = this.dragView.getMeasuredHeight();
            this.dragViewHalfHeight = this.dragViewHeight / 2;
        }
    }

    /**
     * Invalidating makes dispatchDraw stop painting the released view.
     */
    private void removeDragView() {
        if (this.dragView != null) {
            this.dragView.setVisibility(View.GONE);
            if (this.dragHelper != null) this.dragHelper.releaseDragView(this.dragView);

            this.dragView = null;
            this.invalidate();
        }
    }

    public final void setDragListener(DragSortListener listener) {
        this.dragListener = listener;
    }

    /**
     * x and y are where the finger grabs the floating view, relative to its top-left. Returns
     * false with no pending press, a state other than 0, an existing floating view, drag disabled,
     * no view from the DragSource, or a canDrag refusal. Example: a touch at (300, 500) with
     * offset (40, 60) draws the floating view at (260, 440).
     */
    public final boolean beginDragAt(int position, int dragFlags, int x, int y) {
        if (!this.pendingLongPress) return false;
        if (this.dragHelper == null) return false;

        View itemView = dragHelper.createDragView(position);
        if (itemView == null) return false;
        if (dragState != 0) return false;
        if (!pendingLongPress) return false;
        if (dragView != null) return false;
        if (itemView == null) return false;
        if (!dragEnabled) return false;
        if (this.dragListener != null) {
            if (!this.dragListener.canDrag(position)) return false;
        }

        this.reordered = false;
        if (getParent() != null) {
            // Keeps an enclosing view from taking over the gesture during the drag.
            this.getParent().requestDisallowInterceptTouchEvent(true);
        }

        this.touchPosition = position;
        this.currentPosition = position;
        this.dropPosition = position;
        this.dragStartPosition = position;
        this.targetPosition = position;
        this.dragState = 4;
        // The flags replace those of any earlier drag instead of adding to them.
        this.dragFlags = 0;
        this.dragFlags = this.dragFlags | dragFlags;
        this.dragView = itemView;
        this.measureDragView();
        this.skipReposition = false;
        this.touchOffsetX = x;
        this.touchOffsetY = y;
        this.dragLocation.x = this.touchX - this.touchOffsetX;
        this.dragLocation.y = this.touchY - this.touchOffsetY;

        // The child index is the adapter position minus the first visible one; the lookup yields
        // null when the cell is off-screen.
        View v = this.getChildAt(this.dropPosition - this.getFirstVisiblePosition());
        if (v != null) v.setVisibility(View.INVISIBLE);

        // Cancel whatever gesture the list itself was tracking
        switch (this.interceptMode) {
            case ON_TOUCH_EVENT:
                super.onTouchEvent(this.cancelEvent);
                break;
            case ON_INTERCEPT_TOUCH:
                super.onInterceptTouchEvent(this.cancelEvent);
        }

        // Leads to layoutChildren, which lays out the new floating view.
        this.requestLayout();

        // The adapter must be a DragSortAdapter or this cast throws ClassCastException.
        DragSortAdapter adapter = (DragSortAdapter) this.getAdapter();
        adapter.setDraggingPosition(this.dropPosition);
        return true;
    }

    public final AdapterView.OnItemLongClickListener getLongClickHandler() {
        return this.onItemLongClickListener;
    }

    public final AdapterView.OnItemClickListener getClickHandler() {
        return this.onItemClickListener;
    }

    /**
     * True once GridView's own intercept has claimed the current gesture, until that gesture ends.
     */
    public final boolean isDragActive() {
        return this.dragActive;
    }

    /**
     * The floating view is painted after the cells so it lies on top, moved to dragLocation,
     * clipped to its size and drawn through a layer with alpha 100 of 255; the two restores undo
     * the save and the layer.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (this.dragView != null) {
            int width = this.dragView.getWidth();
            int height = this.dragView.getHeight();
            canvas.save();
            canvas.translate((float) this.dragLocation.x, (float) this.dragLocation.y);
            canvas.clipRect(0, 0, width, height);
            float layerWidth = (float) width;
            float layerHeight = (float) height;
            canvas.saveLayerAlpha(0.0F, 0.0F, layerWidth, layerHeight,
                    100, 31);
            this.dragView.draw(canvas);
            canvas.restore();
            canvas.restore();
        }
    }

    public final boolean isDragEnabled() {
        return this.dragEnabled;
    }

    /**
     * The floating view is laid out at the origin; dispatchDraw moves it to dragLocation when
     * painting.
     */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (this.dragView != null) {
            if (this.dragView.isLayoutRequested() && !this.skipMeasure) {
                this.measureDragView();
            }

            this.dragView.layout(0, 0, this.dragView.getMeasuredWidth(),
                    this.dragView.getMeasuredHeight());
            this.skipMeasure = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * A new press while dragState is not 0 is taken, and its follow-up touch event is ignored;
     * otherwise the press becomes pending. While a floating view exists every event is taken.
     * Otherwise GridView decides, and interceptMode records its answer.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent evt) {
        if (!this.dragEnabled) return super.onInterceptTouchEvent(evt);

        this.recordTouch(evt);
        this.touchIntercepted = true;
        int action = evt.getAction() & 0xFF;
        boolean intercepted = true;
        if (action == 0) {
            if (this.dragState != 0) {
                this.ignoreNextTouch = true;
                return true;
            }
            this.pendingLongPress = true;
        }

        if (this.dragView != null) {
            intercepted = true;
        } else {
            if (super.onInterceptTouchEvent(evt)) {
                this.dragActive = true;
                intercepted = true;
            } else {
                intercepted = false;
            }

            switch (action) {
                case 1:
                case 3:
                    this.resetTouchState();
                    break;
                default:
                    if (intercepted) {
                        this.interceptMode = 1;
                    } else {
                        this.interceptMode = 2;
                    }
            }
        }

        // With the pending press cleared, beginDragAt refuses once the finger is up.
        if (action == 1 || action == 3) {
            this.pendingLongPress = false;
        }

        return intercepted;
    }

    /**
     * Stores the width spec for later measureDragView calls.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.dragView != null) {
            if (this.dragView.isLayoutRequested()) this.measureDragView();
            this.skipMeasure = true;
        }

        this.widthSpec = widthMeasureSpec;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.updateScrollBounds();
    }

    /**
     * While dragState is 4, every event is consumed: a move repositions and reorders, a release
     * drops and a cancel aborts. Otherwise GridView sees the event only in state 0.
     */
    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        if (this.ignoreNextTouch) {
            this.ignoreNextTouch = false;
            return false;
        } else if (!this.dragEnabled) {
            return super.onTouchEvent(evt);
        } else {
            boolean handled = false;
            // Read and cleared, so the next event counts as unrecorded unless
            // onInterceptTouchEvent sees it first.
            boolean intercepted = this.touchIntercepted;
            this.touchIntercepted = false;
            if (!intercepted) this.recordTouch(evt);

            int x;
            int y;
            if (this.dragState == 4) {
                switch (evt.getAction() & 255) {
                    case 1:
                        if (this.dragState == 4 && this.dragView != null) {
                            this.autoScroller.stopScrolling();
                            this.dragState = 2;
                            // Animation.cancel needs API level 8; below that the animations are
                            // only removed from the queue.
                            while (!this.pendingAnimations.isEmpty()) {
                                Animation animation = ((Animation) this.pendingAnimations
                                        .removeFirst());
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                                    animation.cancel();
                                }
                            }

                            DragSortAdapter adapter = (DragSortAdapter) this.getAdapter();

                            // -1 tells the adapter that no cell is being dragged.
                            adapter.setDraggingPosition(-1);

                            // onDrop runs only for a drop position inside the adapter's range;
                            // reordered tells whether any shift happened.
                            if ((this.dragListener != null) && (this.dropPosition >= 0)
                                    && (this.dropPosition < this.getCount())) {
                                this.dragListener.onDrop(this, this.dragStartPosition,
                                        this.dropPosition, this.reordered);
                            }

                            // Makes the grid rebuild and redraw each visible cell from the
                            // adapter.
                            this.invalidateViews();
                            this.removeDragView();
                            this.resetPositions();
                            if (this.pendingLongPress) this.dragState = 3;
                            else this.dragState = 0;
                        }

                        // Runs after every release; it turns state 3 into 0 and leaves other
                        // states unchanged.
                        this.resetTouchState();
                        break;
                    case 2:
                        x = (int) evt.getX();
                        y = (int) evt.getY();
                        this.dragLocation.x = x - this.touchOffsetX;
                        this.dragLocation.y = y - this.touchOffsetY;
                        if (!this.skipReposition) {
                            int pos = this.pointToPosition(x, y);
                            // pointToPosition gives -1 between cells, so the last valid drop
                            // position is kept there.
                            if ((pos != -1) && (pos != this.currentPosition)) {
                                this.dropPosition = pos;
                            }

                            // When the drop position changes, the shifts are replayed from the
                            // touched cell, so the offset is always measured from where the drag began.
                            if (this.currentPosition != this.dropPosition) {
                                this.currentPosition = touchPosition;
                            }

                            // After the reset above this is the drop position minus the touched
                            // cell, or 0 when the drop position did not change.
                            int offset = this.dropPosition - this.currentPosition;
                            if ((this.currentPosition != touchPosition)
                                    && (this.currentPosition == this.dropPosition)) {
                                offset = 0;
                            }
                            // Example with 3 columns, dragging from 1 onto 5: offset 4. Cell 2
                            // slides one slot left, cell 3 moves up a row and two columns right
                            // into slot 2, cells 4 and 5 slide left, and currentPosition ends at
                            // 5.
                            if (offset != 0) {
                                this.reordered = true;
                                int steps = Math.abs(offset);

                                // Shift each item between the current and the drop position by one cell
                                for (int n = 0; n < steps; ++n) {
                                    float xShift;
                                    float yShift;
                                    // Shifts are in units of the cell's own size: within a row a
                                    // cell moves one slot, and across a row break it jumps to the
                                    // last or first column of the neighbouring row.
                                    if (offset > 0) {
                                        this.targetPosition = this.currentPosition + 1;
                                        xShift = currentPosition / numColumns == targetPosition / numColumns
                                                ? -1 : numColumns - 1;
                                        yShift = currentPosition / numColumns == targetPosition / numColumns
                                                ? 0 : -1;
                                    } else {
                                        this.targetPosition = this.currentPosition - 1;
                                        xShift = currentPosition / numColumns == targetPosition / numColumns
                                                ? 1 : -(numColumns - 1);
                                        yShift = currentPosition / numColumns == targetPosition / numColumns
                                                ? 0 : 1;
                                    }
                                    // When the target cell is off-screen, the drop cell's view is
                                    // animated instead.
                                    ViewGroup child = (ViewGroup) this
                                            .getChildAt(this.targetPosition - this.getFirstVisiblePosition());
                                    ViewGroup animated = child == null
                                            ? (ViewGroup) this.getChildAt(this.dropPosition - this.getFirstVisiblePosition())
                                            : child;

                                    TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                                            0.0F, Animation.RELATIVE_TO_SELF, xShift, Animation.RELATIVE_TO_SELF,
                                            0.0F, Animation.RELATIVE_TO_SELF, yShift);
                                    // Fill-after keeps each moved cell displaced after its 300 ms
                                    // animation, until the views are rebuilt.
                                    anim.setFillAfter(true);
                                    anim.setDuration(300L);

                                    animated.startAnimation(anim);
                                    this.pendingAnimations.add(anim);
                                    this.currentPosition = this.targetPosition;
                                    this.lastAnimationInfo = anim.toString();

                                    DragSortAdapter adapter = (DragSortAdapter) this
                                            .getAdapter();
                                    anim.setAnimationListener(new ReorderAnimationListener(this, adapter));
                                }
                            }
                        }

                        // Covers the DragSource move and the direct layoutChildren call, so
                        // neither queues a layout pass.
                        this.suppressLayout = true;
                        if (this.dragHelper != null) {
                            this.touchLocation.set(this.touchX, this.touchY);
                            this.dragHelper.moveDragView(this.dragLocation);
                        }

                        // Clamps the floating view vertically. Example with flags 0, a drop cell
                        // from 300 to 500 and a view 200 tall: a top of 250 becomes 300, and 350
                        // also becomes 300 because 350 plus 200 passes 500.
                        int dragY = this.dragLocation.y;
                        int first = this.getFirstVisiblePosition();
                        int last = this.getLastVisiblePosition();
                        int topLimit = this.getPaddingTop();

                        if ((this.dragFlags & 8) == 0 && first <= this.dropPosition
                                && this.dropPosition <= last) {
                            topLimit = Math.max(this
                                            .getChildAt(this.dropPosition
                                                    - first).getTop(),
                                    topLimit);
                        }

                        int bottomLimit = this.getHeight() - this.getPaddingBottom();
                        // When the last item is visible, the limit is its bottom rather than the
                        // padded bottom edge.
                        if (last >= this.getCount() - 1) {
                            bottomLimit = this
                                    .getChildAt(this.getCount() - 1 - first).getBottom();
                        }

                        if ((this.dragFlags & 4) == 0 && last >= this.dropPosition
                                && first <= this.dropPosition) {
                            bottomLimit = Math.min(this
                                            .getChildAt(this.dropPosition
                                                    - first).getBottom(),
                                    bottomLimit);
                        }

                        if (dragY < topLimit) {
                            this.dragLocation.y = topLimit;
                        } else if (this.dragViewHeight + dragY > bottomLimit) {
                            this.dragLocation.y = bottomLimit - this.dragViewHeight;
                        }

                        this.floatingTop = this.dragLocation.y + this.dragViewHalfHeight;
                        this.layoutChildren();
                        this.suppressLayout = false;
                        // Auto scroll is only driven from API level 8 on.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                            // Each edge is whichever of the finger and the floating view edge lies
                            // nearer the middle. Direction 1 starts when that edge moves down past
                            // the bottom bound, direction 0 when it moves up past the top bound;
                            // scrolling stops once both edges are back between the bounds.
                            // Example: bounds 297 and 603, finger from 620 to 640 and view bottom
                            // at 750 give edge 640, so direction 1 starts.
                            int botEdge = Math.min(y, this.floatingTop + this.dragViewHalfHeight);
                            int topEdge = Math.max(y, this.floatingTop - this.dragViewHalfHeight);
                            int scrollDirection = this.autoScroller.getScrollDirection();
                            // A scroll in another direction is stopped first; stopScrolling is
                            // skipped when getScrollDirection returns -1.
                            if (botEdge > this.previousTouchY && botEdge > this.scrollBottomBound
                                    && scrollDirection != 1) {
                                if (scrollDirection != -1) {
                                    this.autoScroller.stopScrolling();
                                }
                                this.autoScroller.startScrolling(1);
                            } else if (topEdge < this.previousTouchY && topEdge < this.scrollTopBound
                                    && scrollDirection != 0) {
                                if (scrollDirection != -1) {
                                    this.autoScroller.stopScrolling();
                                }
                                this.autoScroller.startScrolling(0);
                            } else if (topEdge >= this.scrollTopBound
                                    && botEdge <= this.scrollBottomBound
                                    && this.autoScroller.isScrolling()) {
                                this.autoScroller.stopScrolling();
                            }
                        }
                        break;
                    // Same cleanup as a drop, but onDrop is not called.
                    case 3:
                        if (this.dragState == 4) {
                            this.autoScroller.stopScrolling();
                            this.removeDragView();
                            this.resetPositions();
                            DragSortAdapter adapter = (DragSortAdapter) this.getAdapter();
                            adapter.setDraggingPosition(-1);
                            while (!this.pendingAnimations.isEmpty()) {
                                Animation animation = (Animation) this.pendingAnimations
                                        .removeFirst();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                                    animation.cancel();
                                }
                            }

                            this.invalidateViews();
                            if (this.pendingLongPress) {
                                this.dragState = 3;
                            } else {
                                this.dragState = 0;
                            }
                        }

                        this.resetTouchState();
                        break;
                    default:
                        break;
                }

                return true;
            } else {
                // Outside state 0, for instance in state 3 right after a drop, GridView does not
                // see the event.
                if (this.dragState == 0 && super.onTouchEvent(evt)) {
                    handled = true;
                }

                switch (evt.getAction() & 255) {
                    case 1:
                    case 3:
                        this.resetTouchState();
                        break;
                    default:
                        if (handled) {
                            this.interceptMode = 1;
                        }
                }

                return handled;
            }
        }
    }

    @Override
    public void requestLayout() {
        if (!this.suppressLayout) {
            super.requestLayout();
        }

    }

    /**
     * The copy drives the row arithmetic of the shift animations.
     */
    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        this.numColumns = numColumns;
    }

    /**
     * Stored without passing it to GridView; it is only reachable through getClickHandler.
     */
    @Override
    public void setOnItemClickListener(
            OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Likewise only reachable through getLongClickHandler.
     */
    @Override
    public void setOnItemLongClickListener(
            OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }
}
