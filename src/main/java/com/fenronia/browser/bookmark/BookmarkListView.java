package com.fenronia.browser.bookmark;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenronia.browser.R;
import com.fenronia.browser.util.Logger;

/**
 * Bookmark/History list to show favorite item and support drag to sort
 */
public class BookmarkListView extends ListView {

    /**
     * Message code for removing the floating drag image. It is posted 50 ms after a drop or
     * cancel, and startDragging removes any pending one so it cannot destroy a newly started drag.
     */
    private static final int DELAY_DESTROY_DRAG_ITEM = 0;

    private static final String TAG = "draglist";

    /**
     * Pixels scrolled per move event while dragging near an edge. The fast speed applies beyond
     * the midpoint between a scroll limit and the list edge.
     */
    private static final int DRAG_MOVE_SPEED_SLOW = 4;
    private static final int DRAG_MOVE_SPEED_FAST = 16;

    /**
     * Fixed vertical offset subtracted from the touch position when looking
     * up the drop target.
     */
    private static final int TARGET_Y_OFFSET = 32;

    /**
     * Consulted on the down event and each time the target changes. Returning false keeps the last
     * accepted target and skips edge scrolling for that event.
     */
    public interface OnDragListener {
        /**
         * Returns whether the dragged item may move from one position to another
         */
        public boolean onDragWillEnd(int from, int to);
    }

    /**
     * Called on up or cancel with the start position and the last accepted target, and only when
     * that target lies in 0..getCount()-1.
     */
    public interface OnDropListener {
        /**
         * called when a favorite item is dropped on a new position
         */
        public void onDrop(int from, int to);

    }

    public interface OnItemSlideListener {
        /**
         * Called when an item is slid to the right (0) or to the left (1)
         */
        public void onItemSlide(int direction, int position);
    }

    /**
     * Position of the item where the drag started.
     */
    private int originPosition;
    
    /**
     * The view that is being dragged.
     */
    private ImageView dragImage;

    /**
     * Limit the y axis location of drag view.
     */
    private int touchSlop;

    /**
     * Offset of the touch point from the top of the dragged item.
     */
    private int touchOffset;

    /**
     * The difference between the absolute screen coordinates and the view that
     * initiated the drag.
     */
    private int rawOffset;

    /**
     * View layout params, used in the WindowManager.
     */
    private WindowManager.LayoutParams layoutParams;

    /**
     * The rectangle used for hit-testing different elements of the ListView.
     */
    private Rect hitRect = new Rect();

    /**
     * The bitmap used to draw the dragged view.
     */
    private Bitmap dragBitmap;

    /**
     * The resource id of the draggable drag handle within a list item. Set this
     * to say that the list item is draggable.
     */
    private int dragHandleId = -1;

    /**
     * Set in startDragging and used by updateDragView to move the floating image.
     */
    private WindowManager windowManager;

    /**
     * Holds two values depending on the gesture. While dragging it is the current drop target.
     * During a slide it is the row touched on down, and it is reset to -1 on up or cancel.
     */
    private int dragPosition;
    /**
     * Height of a list item
     */
    private int itemHeight = -1;
    /**
     * Twice the item height, for example 48 px becomes 96 px. The row at the drop point grows to
     * this height to open a gap.
     */
    private int expandedHeight = -1;

    /**
     * The list's height.
     */
    private int listHeight;

    /**
     * Limit for scrolling
     */
    private int topScrollLimit;
    /**
     * A drag below this y scrolls the list down. Like topScrollLimit, it is widened around the
     * start point and narrowed by updateScrollLimits.
     */
    private int bottomScrollLimit;

    private OnDragListener dragListener;
    private OnDropListener dropListener;
    private OnItemSlideListener itemSlideListener;

    private float downX;
    private float downY;
    /**
     * 1 between a down and its up or cancel, otherwise 0. onCreateContextMenu clears it so a long
     * press cannot also fire a slide.
     */
    private int slideState;
    /**
     * Minimum horizontal travel, in pixels, before an up or cancel counts as a slide.
     */
    private float removeSlop;
    private boolean slideEnabled;

    public BookmarkListView(Context context) {
        super(context);

        init(context, null);
    }

    /**
     * The attribute set is not read. Item heights and slops come from resources and
     * ViewConfiguration.
     */
    private void init(Context context, AttributeSet set) {
        Resources res = context.getResources();
        itemHeight = res.getDimensionPixelSize(R.dimen.list_item_height);
        expandedHeight = itemHeight * 2;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        removeSlop = res.getDimension(R.dimen.list_item_remove_gesture_slop);
    }

    /**
     * Listen when touch event is being dispatched
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Ensure that we are in a state where dragging is possible.
        if ((dragListener != null || dropListener != null)
                && -1 != dragHandleId) {
            // Only a down on a row's drag handle starts a drag. Every other event falls through to
            // the ListView.
            final int action = ev.getAction();
            switch (action) {
            case MotionEvent.ACTION_DOWN:
                final int x = (int) ev.getX();
                int y = (int) ev.getY();

                // A down outside any row, or on a divider, starts nothing.
                int itemNumber = pointToPosition(x, y);
                if (itemNumber == AdapterView.INVALID_POSITION) {
                    break;
                }

                ViewGroup item = (ViewGroup) getChildAt(itemNumber
                        - getFirstVisiblePosition());

                // Example: touch at y=130 on a row whose top is 100 gives touchOffset 30.
                // rawOffset converts list-local y to screen y for the floating window.
                touchOffset = y - item.getTop();
                rawOffset = (int) ev.getRawY() - y;

                // if a drag handle is specified, we'll only do
                // drag & drop for down touches on that drag handle
                View dragHandle = item.findViewById(dragHandleId);
                if (dragHandle != null) {
                    Rect hitRect = this.hitRect;
                    hitRect.left = dragHandle.getLeft();
                    hitRect.right = dragHandle.getRight();
                    hitRect.top = dragHandle.getTop();
                    hitRect.bottom = dragHandle.getBottom();

                    // Only x is tested against the handle bounds. Any y within the row's height in
                    // the handle's column starts a drag.
                    if (hitRect.left < x && x < hitRect.right) {
                        // The bitmap is copied from the cache before the cache is destroyed.
                        // startDragging keeps the copy and stopDragging recycles it.
                        item.buildDrawingCache();
                        Bitmap itemBitmap = Bitmap.createBitmap(item
                                .getDrawingCache());
                        item.destroyDrawingCache();

                        startDragging(itemBitmap, y);

                        // This will be the position the dragged object
                        // will be inserted into, so start by using the
                        // position just dragged from, but keep track of
                        // where the blank space will start
                        dragPosition = itemNumber;
                        originPosition = dragPosition;
                        listHeight = getHeight();
                        int touchSlop = this.touchSlop;
                        // The limits are widened around the start point so that starting near an
                        // edge does not scroll at once. Example: height 900, y=100, slop 16 gives
                        // top limit min(84, 300) = 84 and bottom limit max(116, 600) = 600.
                        topScrollLimit = Math.min(y - touchSlop, listHeight / 3);
                        bottomScrollLimit = Math.max(y + touchSlop,
                                (listHeight * 2) / 3);

                        // dragImage is now set, so later events take the drag branch in
                        // onTouchEvent.
                        return false;
                    }

                    // A down outside the handle sends onTouchEvent down the non-drag path.
                    stopDragging();
                }
                break;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Searches visible children from last to first and returns an adapter position. Returns -1
     * when no child contains the point, for example on a divider or below the last row.
     */
    private int findChildPosition(final int itemX, final int itemY) {
        final Rect hitRect = this.hitRect;
        int childCount = getChildCount();

        for (int index = childCount - 1; index >= 0; index--) {
            final View view = getChildAt(index);
            view.getHitRect(hitRect);
            if (hitRect.contains(itemX, itemY)) {
                return index + getFirstVisiblePosition();
            }
        }

        return -1;
    }

    /**
     * The probe point is the top of the dragged row shifted up by TARGET_Y_OFFSET. Example: y=300,
     * touchOffset=30 gives 238. A hit at or above the origin is incremented: with origin 2, a hit
     * on row 1 gives 2 and a hit on row 2 gives 3. A point above the list gives 0. A miss
     * elsewhere gives -1.
     */
    private int computeTargetPosition(int y) {
        int adjustY = y - touchOffset - TARGET_Y_OFFSET;
        
        int targetPosition = findChildPosition(0, adjustY);
        if (targetPosition >= 0) {
            if (targetPosition <= originPosition) {
                // Align with the top row.
                targetPosition++;
            }
        } else if (adjustY < 0) {
            targetPosition = 0;
        }

        return targetPosition;
    }

    /**
     * Once the finger passes a third of the height, each limit falls back to its third. The
     * widened zone from the down event then no longer applies.
     */
    private void updateScrollLimits(int y) {
        // Update scroll limits.
        if (y >= listHeight / 3) {
            topScrollLimit = listHeight / 3;
        }
        if (y <= listHeight * 2 / 3) {
            bottomScrollLimit = listHeight * 2 / 3;
        }
    }

    /**
     * Done on action-down to cancel expansion, and on action-up to do it.
     */
    private void restoreItemHeights(boolean refresh) {
        // Resets every child to itemHeight and makes it visible. When it runs out of children, it
        // lays out once more and retries the same index, returning only when layout yields no
        // further child.
        Logger.debug(TAG, "unExpandViews");
        int i = 0;
        View v;

        while (true) {
            v = this.getChildAt(i);

            if (v == null) {
                if (refresh) {
                    // Force children to be recreated with a new
                    // height
                    int position = getFirstVisiblePosition();
                    int y = getChildAt(0).getTop();
                    setAdapter(getAdapter());
                    setSelectionFromTop(position, y);
                }

                // Any layout params would have been set above in this
                // pass.
                layoutChildren();

                v = this.getChildAt(i);
                if (v == null) {
                    return;
                }
            }

            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = itemHeight;
            v.setLayoutParams(params);
            v.setVisibility(View.VISIBLE);

            i++;
        }
    }

    /**
     * Expands the item at the drop position and hides the dragged item.
     */
    private void expandItems() {
        // When moving down, the child index is shifted by one past the target. Example: first
        // visible 0, origin 2, target 5 expands child 6. The last adapter position is never
        // expanded.
        Logger.debug(TAG, "doExpansion");
        View pv;
        int childnum = dragPosition - this.getFirstVisiblePosition();
        if (dragPosition > originPosition) {
            childnum++;
        }

        pv = getChildAt(originPosition - getFirstVisiblePosition());

        int i = 0;
        while (true) {
            View v = this.getChildAt(i);
            if (v == null) {
                break;
            }

            int height = itemHeight;

            int visibility = View.VISIBLE;

            if (v.equals(pv)) {
                if (dragPosition == originPosition) {
                    // The item has not moved: keep its space but hide it
                    visibility = View.INVISIBLE;
                } else {
                    // This is the view that has been dragged from,
                    // so we make it
                    // a thin strip
                    height = 1;
                }

            } else if (i == childnum
                    && dragPosition < this.getCount() - 1) {
                height = expandedHeight;
            }

            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = height;
            v.setLayoutParams(params);
            v.setVisibility(visibility);

            i++;
        }
    }


    /**
     * Two paths. The first handles no drag listeners or no active drag, with optional slide
     * detection. The second moves the drag image, relayouts rows and scrolls.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean ret = true; // Eat touch events by default
        if ((dragListener == null && dropListener == null) // No need to drag
                || dragImage == null) { // no drag items

            if (itemSlideListener != null && slideEnabled) {
                int action = motionEvent.getAction();
                switch (action) {
                case MotionEvent.ACTION_DOWN:
                    slideState = 1;
                    downX = motionEvent.getX();
                    downY = motionEvent.getY();
                    dragPosition = pointToPosition((int) downX, (int) downY);
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    float distanceX = Math.abs(motionEvent.getX() - downX);
                    float distanceY = Math.abs(motionEvent.getY() - downY);
                    // A slide needs horizontal travel above removeSlop that also exceeds vertical
                    // travel. Direction is 0 when the finger ended to the right, 1 when it ended
                    // to the left.
                    if (1 == slideState && itemSlideListener != null
                            && distanceX > removeSlop && distanceX > distanceY) {
                        int direction = motionEvent.getX() > downX ? 0 : 1;
                        itemSlideListener.onItemSlide(direction, dragPosition);
                        // The ListView receives a cancel copy of the event instead of the up, so a
                        // slide is not also handled as a tap.
                        motionEvent = MotionEvent.obtain(motionEvent);
                        motionEvent.setAction(MotionEvent.ACTION_CANCEL);
                    }
                    slideState = 0;
                    dragPosition = -1;
                    break;

                case MotionEvent.ACTION_MOVE:
                default:
                    break;
                }
            }

            // in case there's a crash here
            try {
                // Exceptions are logged and the event is still reported as consumed, because ret
                // stays true.
                ret = super.onTouchEvent(motionEvent);
            } catch (Exception e) {
                Logger.error(TAG,
                        "listview deal with touch event failed, eat this event",
                        e);
            }
        } else {
            final int action = motionEvent.getAction();

            switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:

                final int x = (int) motionEvent.getX();
                final int y = (int) motionEvent.getY();

                // The floating image follows the finger even when the target is unchanged or
                // rejected.
                updateDragView(x, y);

                int targetPosition = computeTargetPosition(y);
                // With no target, row layout and edge scrolling are both skipped for this event.
                if (targetPosition < 0) {
                    break;
                }

                // If dragged to another item, then start over with
                // the new list.
                if (action == MotionEvent.ACTION_DOWN || targetPosition != dragPosition) {

                    if (null != dragListener
                            && !dragListener.onDragWillEnd(dragPosition,
                                    targetPosition)) {
                        break;
                    }

                    // new dragging, re-layout children
                    dragPosition = targetPosition;
                    expandItems();
                }

                // Check for drag off screen, and scroll if
                // needed.
                int speed = 0;

                updateScrollLimits(y);

                if (y > bottomScrollLimit) {
                    // Pretty fast if at bottom
                    speed = y > (listHeight + bottomScrollLimit) / 2 ? DRAG_MOVE_SPEED_FAST
                            : DRAG_MOVE_SPEED_SLOW;
                } else if (y < topScrollLimit) {
                    // Pretty fast if at top
                    speed = y < topScrollLimit / 2 ? -DRAG_MOVE_SPEED_FAST
                            : -DRAG_MOVE_SPEED_SLOW;
                }

                if (speed != 0) {
                    // Scrolls by moving the row at mid-height by speed pixels. A positive speed
                    // reveals later rows.
                    int ref = pointToPosition(0, listHeight / 2);
                    if (ref == AdapterView.INVALID_POSITION) {
                        // we hit a divider or an invisible
                        // view, check somewhere else
                        ref = pointToPosition(0, listHeight / 2
                                + getDividerHeight() + 64);
                    }
                    View v = getChildAt(ref - getFirstVisiblePosition());
                    if (v != null) {
                        int pos = v.getTop();
                        setSelectionFromTop(ref, pos - speed);
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                final Rect rect = this.hitRect;
                dragImage.getDrawingRect(rect);

                // We will delay-destroy the view
                postDelayedMessage(DELAY_DESTROY_DRAG_ITEM, 50);
                // dragImage stays set until the delayed message runs, so isDragging() remains true
                // for about 50 ms after the drop.
                if (dropListener != null && dragPosition >= 0 && dragPosition < getCount()) {
                    dropListener.onDrop(originPosition, dragPosition);
                }

                // Return list item heights to their
                // original values
                restoreItemHeights(false);
                break;
            }
        }

        return ret;
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);

        // clear slide state to avoid itemSlideListener be triggered since
        // touch position has been captured by context menu
        slideState = 0;
    }

    /**
     * Start dragging a list item.
     */
    private void startDragging(Bitmap bm, int y) {
        // The pending destroy is cancelled before stopDragging. Otherwise the delayed message
        // would remove the image created below.
        Logger.debug(TAG, "startDragging");

        if (dragHandler.hasMessages(DELAY_DESTROY_DRAG_ITEM)) {
            dragHandler.removeMessages(DELAY_DESTROY_DRAG_ITEM);
        }

        stopDragging();

        layoutParams = new WindowManager.LayoutParams();
        layoutParams.gravity = Gravity.TOP;
        layoutParams.x = 0;
        // The screen y of the row's top. Example: y=130, touchOffset=30, rawOffset=200 gives 300.
        layoutParams.y = y - touchOffset + rawOffset;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // FLAG_NOT_TOUCHABLE lets touches pass through to the list underneath, which keeps
        // receiving the drag events.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = 0;
        layoutParams.alpha = 0.6f;

        ImageView view = new ImageView(getContext());
        view.setImageBitmap(bm);

        // Owned by this view until stopDragging recycles it.
        dragBitmap = bm;

        windowManager = (WindowManager) getContext().getSystemService(
                "window");
        windowManager.addView(view, layoutParams);
        dragImage = view;
    }

    /**
     * x is ignored, so the image only moves vertically. Example: list top at screen y 200 and slop
     * 16 keep the image's top at or below 184.
     */
    private void updateDragView(int x, int y) {
        int[] position = new int[2];
        getLocationOnScreen(position);

        // ensure drag view will not over step list view region
        layoutParams.y = Math.max(y - touchOffset + rawOffset, position[1]
                - touchSlop);

        windowManager.updateViewLayout(dragImage, layoutParams);
    }

    private void stopDragging() {
        Logger.debug(TAG, "stopDragging");

        // The view is removed and its drawable cleared before the bitmap is recycled, so the
        // recycled bitmap is never drawn.
        if (dragImage != null) {
            WindowManager wm = (WindowManager) getContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(dragImage);
            dragImage.setImageDrawable(null);
            dragImage = null;
        }
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
        }
    }

    public boolean isDragging() {
        return (dragImage != null);
    }

    /**
     * Ends the drag without calling the drop listener.
     */
    public void cancelDragging() {
        if (isDragging()) {
            postDelayedMessage(DELAY_DESTROY_DRAG_ITEM, 50);
            restoreItemHeights(false);
        }
    }

    private void postDelayedMessage(int what, int delayed) {
        Message m = dragHandler.obtainMessage(what);
        dragHandler.sendMessageDelayed(m, delayed);
    }

    /**
     * Created with the default constructor during construction, so messages run on the looper of
     * the thread that built this view.
     */
    private Handler dragHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DELAY_DESTROY_DRAG_ITEM:
                stopDragging();
                break;

            default:
                super.handleMessage(msg);
                break;
            }
        }
    };

    public void setDragListener(OnDragListener listener) {
        dragListener = listener;
    }

    public void setDropListener(OnDropListener listener) {
        dropListener = listener;
    }

    public void setItemSlideListener(OnItemSlideListener listsner) {
        itemSlideListener = listsner;
    }

    /**
     * The drag handle's view id inside each row. While it is -1, no drag can start.
     */
    public void enableDrag(int id) {
        dragHandleId = id;
    }

    public void disableDrag() {
        dragHandleId = -1;
    }

    public void setSlideGestureEnabled(boolean enabled) {
        slideEnabled = enabled;
    }
}
