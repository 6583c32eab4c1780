/*
 * A horizontal pager of GalleryItem pages, each laid out as a slot childWidth + pageGap wide, so
 * page i sits at scroll x i * (childWidth + pageGap) and the first page is centred. A drag is
 * recognised in onInterceptTouchEvent once movement passes the touch slop. onTouchEvent then moves
 * a target, scrollPosition, and computeScroll eases mScrollX toward it on each frame. On release,
 * or on a key or focus move, scrollToPosition picks a page, records it in pendingIndex and runs
 * the Scroller. When the Scroller finishes, computeScroll commits pendingIndex to currentIndex,
 * refreshes the indicator and title views and notifies the PageChangeListener. init, setTitleViews
 * and setPageIndicator must all be called before the view is measured or touched.
 */
package com.fenronia.browser;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.fenronia.browser.browser.Tab;
import com.fenronia.browser.util.AppUtils;
import com.fenronia.browser.view.GalleryItem;
import com.fenronia.browser.view.PageIndicatorView;
import com.fenronia.browser.view.ProgressScaleAnimation;

public class GalleryView extends LinearLayout implements ProgressScaleAnimation.ScaleTarget {
    
    /**
     * Negative, because log(0.75) < 0, so exp(dt / decayRate) falls from 1 toward 0 as dt grows;
     * for dt = 0.016 s it is exactly 0.75.
     */
    private static final float decayRate = (float) (0.016 / Math.log(0.75));

    BrowserActivity activity;
    private PageScrollListener scrollListener;
    private Scroller scroller;
    private TextView titleView;
    private TextView urlView;
    private String defaultTitle;

    private int settledIndex = 0;
    private int currentIndex;
    /**
     * -1 means no scripted scroll is pending. Otherwise it holds the page a running Scroller is
     * heading to, which computeScroll commits to currentIndex once the Scroller finishes.
     */
    private int pendingIndex = -1;
    private int viewWidth;
    private int childWidth;
    private PageIndicatorView pageIndicator;

    private int touchMode = 0;
    /**
     * The x that dragging aims for. Drag steps move this value, and computeScroll brings mScrollX
     * toward it; scrollTo and Scroller frames also overwrite it.
     */
    private float scrollPosition;
    private float lastScrollTime;
    private float lastTouchX;
    private VelocityTracker velocityTracker;
    /**
     * When set, the next onMeasure jumps straight to currentIndex without animation and refreshes
     * the indicator and title.
     */
    private boolean needsInitialScroll = true;
    private int activePointerId = -1;
    private int maxFlingVelocity;
    private int touchSlop;
    private int pageGap = 10;
    /**
     * Collapse progress for a page being removed. onLayout shrinks each GONE child's slot by (1 -
     * pageFraction).
     */
    private float pageFraction;
    /**
     * When true, onTouchEvent swallows every event without scrolling.
     */
    private boolean touchLocked = false;
    private boolean initialized = false;

    public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setHapticFeedbackEnabled(false);
    }
    
    /**
     * The context must be a BrowserActivity, or the cast fails. The PageScrollListener is handed
     * to the Scroller as its interpolator, so every later scroll is shaped by the factor that
     * scrollToPosition sets on it.
     */
    final void init() {
        Context context = this.getContext();
        scrollListener = new PageScrollListener();
        scroller = new Scroller(context, this.scrollListener);
        activity = (BrowserActivity)context;
        viewWidth = activity.getScreenWidth();
        currentIndex = activity.getCurrentTabIndex();
        
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        defaultTitle = activity.getString(R.string.title_text);
    }
    
    final int getCurrentIndex() {
        return currentIndex;
    }
    
    final int getSettledIndex() {
        return settledIndex;
    }
    
    /**
     * The scroll is not changed here; the jump to the new page happens in the next onMeasure.
     */
    final void setCurrentIndex(int current) {
        currentIndex = current;
        needsInitialScroll = true;
    }
    
    private void updateIndicator() {
        pageIndicator.drawIndicators(currentIndex, getChildCount());
    }

    final void setTitleViews(TextView title, TextView url) {
        titleView = title;
        urlView = url;
    }

    /**
     * Does nothing when there is no child at currentIndex or the item has no tab. A null or empty
     * title falls back to the default title string.
     */
    final void updateTitle() {
        GalleryItem item = (GalleryItem)this.getChildAt(currentIndex);
        if (item != null) {
            Tab tab = item.getTab();
            if (tab != null) {
                String title = tab.getTitle();
                if (title == null || title.length() == 0) {
                    title = defaultTitle;
                }
                titleView.setText(title);
                urlView.setText(tab.getUrl());                
            }
        }        
    }

    @Override
    public void scrollTo(int x, int y) {
        // Syncs the drag target and timestamp, so later drag easing starts from this position
        // instead of an old target.
        super.scrollTo(x, y);
        scrollPosition = x;
        lastScrollTime = System.nanoTime() / 1e9f;
    }
    
    @Override
    public void computeScroll() {
        // While the Scroller runs, its position is copied into both the real offset and the drag
        // target, and postInvalidate asks for another frame.
        if (scroller.computeScrollOffset()) {
            scrollPosition = mScrollX = scroller.getCurrX();
            lastScrollTime = System.nanoTime() / 1e9f;
            mScrollY = scroller.getCurrY();
            postInvalidate();
        } else if (pendingIndex != -1) {
            // Clamped in case pages were removed during the scroll: pendingIndex 5 with 3 children
            // gives 2.
            currentIndex = Math.max(0, Math.min(pendingIndex, getChildCount() - 1));
            updateIndicator();
            updateTitle();
            pendingIndex = -1;
            if (pageChangeListener != null) {
                pageChangeListener.onPageChanged();
            }
        } else if (touchMode == TOUCH_DRAG_MODE) {
            float currentTime = System.nanoTime() / 1e9f;
            // Moves mScrollX by exp(dt / decayRate) times the remaining gap: with mScrollX 0, a
            // target of 100 and dt of 16 ms, the factor is 0.75 and mScrollX becomes 75.
            mScrollX = (int) (
                    (float) Math.exp((currentTime - lastScrollTime) / decayRate) * 
                    (scrollPosition - mScrollX) + mScrollX);
            lastScrollTime = currentTime;
            // Keep requesting frames while the scroll is still more than a pixel from the target.
            if (Math.abs(scrollPosition - mScrollX) > 1f) {
                postInvalidate();
            }
        }
    }
    
    public final void updateChildWidths() {
        // On large screens, sizes are fractions of the screen width, with integer division applied
        // after the multiply. Portrait at 320 px gives childWidth round(236.16) = 236 and pageGap
        // 7; landscape at 480 px gives 400 and 20.
        if (AppUtils.isLargeScreen(activity)) {
            int w = activity.getScreenWidth();
            if (activity.isLandscape()) {
                childWidth   = Math.round(w * 0.833F) ;
                pageGap  = w * 20/480;
            } else {
                childWidth   = Math.round(w * 0.738F);
                pageGap  = w * 7/320;
            }
            
            String logstr = "mChildWidth =" + childWidth;
            
        } else {
            // Other screens take both sizes from dimension resources.
            pageGap = (int) activity.getResources().getDimensionPixelSize(
                    R.dimen.gallery_view_page_gap);
            childWidth = (int) activity.getResources().getDimensionPixelSize(
                    R.dimen.gallery_view_child_width);            
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int childCount = this.getChildCount();
        for (int i = 0; i < childCount; i++) {
            GalleryItem child = (GalleryItem)this.getChildAt(i);
            if (childCount == 1) {
                child.clearThumbnail();
            }
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }
        // Runs after the children are measured. With currentIndex 2, childWidth 236 and pageGap 7,
        // it scrolls to x = 486.
        if (needsInitialScroll) {
            scrollTo(
                    currentIndex * (childWidth + pageGap), 
                    0);
            updateIndicator();
            updateTitle();
            needsInitialScroll = false;
        }
    }
    
    /**
     * The page is hidden at once, but its slot keeps being laid out while it shrinks with
     * pageFraction. Removing the child happens in RemoveAnimationListener when the animation ends,
     * and fast mode shortens the animation to 1 ms from 200.
     */
    public final void animateRemove(int index, boolean fast) {
        View viewToRemove = this.getChildAt(index);
        viewToRemove.setVisibility(GONE);
        
        ProgressScaleAnimation scaleAnimation = new ProgressScaleAnimation(0.0f, this, fast ? 1 : 200);        
        Animation.AnimationListener listener = 
            new RemoveAnimationListener(this, index, fast);        
        scaleAnimation.setAnimationListener(listener);
        // Reset so the hidden page starts the collapse at full slot width.
        pageFraction = 0f;
        this.startAnimation(scaleAnimation);
    }

    @Override
    protected void onLayout(
            boolean changed, 
            int l, 
            int t, 
            int r,
            int b) {
        
        // The left margin that centres the first page: viewWidth 320 and childWidth 236 give 42.
        int extraLeft = (viewWidth - childWidth) / 2;
        int x = extraLeft;
        int childCount = this.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = this.getChildAt(i);
            int baseWidth = childWidth + pageGap;
            if (child.getVisibility() != GONE) {
                child.layout(
                        x, 0, 
                        x + baseWidth, child.getMeasuredHeight());
                x += baseWidth;
            } else {
                // A hidden page takes a partial slot: a base of 243 and pageFraction 0.5 give
                // round(121.5) = 122 px.
                int itemWidth = Math.round(baseWidth * (1f - pageFraction));
                child.layout(
                        x, 0, 
                        x + itemWidth, child.getMeasuredHeight());
                x += itemWidth;
            }
        }
    }

    @Override
    public boolean requestChildRectangleOnScreen(
            View child, 
            Rect rectangle,
            boolean immediate) {           
        
        int oldIndex = this.currentIndex;
        int newIndex = this.indexOfChild(child);
        // Nothing moves when the child is already current and no scroll is running; otherwise the
        // gallery animates to that child's page and reports that it handled the request.
        if (newIndex == oldIndex && scroller.isFinished()) {
            return false;
        } else {
            scrollToPosition(newIndex, 0, false);
            return true;
        }
    }
    
    @Override
    protected boolean onRequestFocusInDescendants(
            int direction,
            Rect previouslyFocusedRect) {
        
        // Focus goes to the page being scrolled to, if any, so it lands where the gallery will
        // settle.
        int focusIndex = (pendingIndex != -1) ? pendingIndex : currentIndex; 
        View child = this.getChildAt(focusIndex);
        if (child != null) {
            child.requestFocus(direction, previouslyFocusedRect);
        }
        return false;
    }
    
    @Override
    public boolean dispatchUnhandledMove(View focused, int direction) {
        // D-pad left and right move one page, except at the ends, where the default handling
        // applies.
        if (direction == View.FOCUS_LEFT) {
            if (currentIndex > 0) {
                scrollToPosition(currentIndex - 1, 0, false);
                return true;
            }
        } else if (direction == View.FOCUS_RIGHT) {
            if (currentIndex < getChildCount() - 1) {
                scrollToPosition(currentIndex + 1, 0, false);
                return true;
            }
        }
        return super.dispatchUnhandledMove(focused, direction);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    private static final int TOUCH_NONE_MODE = 0;
    private static final int TOUCH_DRAG_MODE = 1;

    /**
     * Once this returns true, the gesture goes to onTouchEvent instead of the children. The
     * velocity tracker is fed here too, so the fling speed covers events seen before the
     * intercept.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getAction();
        
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_POINTER_UP:
            handlePointerUp(event);
            break;
        case MotionEvent.ACTION_DOWN:
            lastTouchX = event.getX();
            // Remember where the initial touch came from 
            activePointerId = event.getPointerId(0);  

            // A touch that lands during a running scroll enters drag mode at once, so the gesture
            // is intercepted immediately.
            touchMode = scroller.isFinished() ? TOUCH_NONE_MODE : TOUCH_DRAG_MODE;
            break;

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            touchMode = TOUCH_NONE_MODE;
            activePointerId = -1;
            if (velocityTracker != null) {
                velocityTracker.recycle();
                velocityTracker = null;
            }
            break;

        case MotionEvent.ACTION_MOVE:
            // findPointerIndex gives -1 for an unknown id, and getX(-1) throws; the catch falls
            // back to the first pointer.
            final int pointerIndex = event.findPointerIndex(activePointerId);
            float x;
            try {
                x = event.getX(pointerIndex);
            } catch (Exception e) {
                x = event.getX();
            }
            final int xDiff = (int)Math.abs(x - lastTouchX);
            // Only horizontal travel counts. Vertical movement never starts a drag.
            final boolean xMoved = xDiff > touchSlop;

            if (xMoved) {
                // Scroll if the user moved far enough along the X axis
                touchMode = TOUCH_DRAG_MODE;
                lastTouchX = x;
                // The target starts at the current offset so the first eased frame does not jump.
                scrollPosition = (float)mScrollX;
                lastScrollTime = System.nanoTime() / 1e9f;
            }
            break;
        }
        return touchMode != TOUCH_NONE_MODE;
    }

    private void handlePointerUp(MotionEvent event) {
        // Decodes which pointer lifted from the action bits.
        final int pointerIndex = 
                (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        final int pointerId = event.getPointerId(pointerIndex);
        // When the tracked finger lifts, tracking moves to the other of the first two pointers.
        // The velocity history is cleared so a fling is not measured across two fingers.
        if (pointerId == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            lastTouchX = event.getX(newPointerIndex);
            activePointerId = event.getPointerId(newPointerIndex);
            if (velocityTracker != null) {
                velocityTracker.clear();
            }
        }
    }

    public final synchronized void lock() {
        touchLocked = true;
    }

    public final synchronized void unlock() {
        touchLocked = false;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchLocked) {
            return true;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_POINTER_UP:
            handlePointerUp(event);
            break;
        case MotionEvent.ACTION_DOWN:
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
            this.lastTouchX = event.getX();
            activePointerId = event.getPointerId(0);            
            break;

        case MotionEvent.ACTION_CANCEL:
            touchMode = TOUCH_NONE_MODE;
            activePointerId = -1;
            break;
            
        case MotionEvent.ACTION_UP:
            if (touchMode == TOUCH_DRAG_MODE) {
                VelocityTracker velocityTracker = this.velocityTracker;
                // Velocity is in pixels per second, capped at the system maximum fling speed; a
                // positive value means the finger moved right.
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocityX = (int) velocityTracker.getXVelocity();
                int pageBase = childWidth + pageGap;
                // Rounds to the nearest page: a base of 243 and mScrollX 200 give closestPage 1,
                // while floatPage is about 0.82.
                int closestPage = (mScrollX + pageBase / 2) / pageBase;
                float floatPage = (float)mScrollX / pageBase;
                
                // A fast rightward fling goes back no further than one page. In the example above,
                // with currentIndex 1, floatPage < closestPage gives lower 0, so the target is
                // min(1, 0) = 0.
                if (velocityX > 600 && currentIndex > 0) {
                    
                    int lower = floatPage < closestPage 
                        ? currentIndex - 1
                        : currentIndex;
                    scrollToPosition(
                            Math.min(closestPage, lower), 
                            velocityX, true);
                    
                } else if (velocityX < -600 && 
                           currentIndex < getChildCount() - 1) {
                    
                    // Mirror of the rightward case: a fast leftward fling can reach the next page
                    // when the offset lies beyond the nearest page's position.
                    int higher = floatPage > closestPage 
                        ? currentIndex + 1
                        : currentIndex;
                    scrollToPosition(
                            Math.max(closestPage, higher), 
                            velocityX, true);
                    
                } else {                    
                    // A slow release, or a fling at either end, snaps to the nearest page with no
                    // velocity.
                    scrollToPosition(closestPage, 0, true);                    
                }
                
                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }
            }
            touchMode = TOUCH_NONE_MODE;
            activePointerId = -1;
            break;
            
        case MotionEvent.ACTION_MOVE:
            if (touchMode == TOUCH_DRAG_MODE) {
                int pointerIndex = event.findPointerIndex(activePointerId);
                float x;
                try {
                    x = event.getX(pointerIndex);
                } catch (Exception e) {
                    x = event.getX();
                }
                // Positive when the finger moves left, which pushes the view toward later pages.
                final float deltaX = lastTouchX - x;
                lastTouchX = x;
                
                // Special case for first and last page
                // on swipe past first or last position, 
                // calculate how far we can scroll
                final float maxDeltaX;
                if (deltaX < 0) {
                    View child = this.getChildAt(currentIndex);
                    if (child == null) {
                        maxDeltaX = 0;
                    } else {
                        maxDeltaX = child.getRight() + scrollPosition;
                    }
                } else {
                    View child = this.getChildAt(getChildCount() - 1);
                    maxDeltaX = child.getRight() - scrollPosition;
                }

                // Only a positive maxDeltaX lets a step through. For a forward step, Math.min caps
                // it at the room left before the last page's right edge.
                if (deltaX == 0) {
                    /* No movement: keep the scroll bars awake. */
                    awakenScrollBars();
                } else if (maxDeltaX > 0) {
                    // Only the target moves here; computeScroll eases the real offset toward it on
                    // the next frame.
                    scrollPosition += Math.min(maxDeltaX, deltaX);
                    
                    lastScrollTime = System.nanoTime() / 1e9f;
                    invalidate();
                }
            }
            break;
        
        }

        return true;
    }
    
    final void snapToPage(int snapIndex) {        
        this.scrollToPosition(snapIndex, 0, false);
    }
    
    /**
     * The target is clamped to valid pages. With runsFood true, the scroll uses the multi-page
     * easing factor; with it false, the factor resets to 1.
     */
    private void scrollToPosition(
            int newPosition, int initialVelocity, boolean runsFood) {
        
        int clampPosition = Math.max(0, Math.min(newPosition, getChildCount() - 1));
        pendingIndex = clampPosition;
        
        View focusedChild = getFocusedChild();
        // Focus is cleared only when it sits on the current page and the scroll leaves that page.
        if (focusedChild != null && 
            clampPosition != currentIndex &&
            focusedChild == getChildAt(currentIndex)) {
            // The user's scroll changes focus, so clear it.
            // Note that we only clear the focus if it is on the
            // current child.
            focusedChild.clearFocus();
        }
        
        // At least 1, so even a snap back to the same page gets a non-zero duration.
        int distance = Math.max(1, Math.abs(pendingIndex - currentIndex));
        final int deltaX = clampPosition * (childWidth + pageGap) - mScrollX;
        // Distance 2 gives a base of 300 ms; with no velocity, 100 ms is added below for 400 ms in
        // total.
        int duration = (distance + 1) * 100;
        
        if (!scroller.isFinished()) {
            scroller.abortAnimation();
        }
        
        if (runsFood) {
            scrollListener.onScrollStart(distance);
        } else {
            scrollListener.onScrollStop();
        }
        
        // Stretch the duration by the fling velocity; without velocity add a fixed amount
        int absVelocity = Math.abs(initialVelocity);
        if (absVelocity > 0) {
            // The added time shrinks as the fling gets faster: a base of 300 at 5000 px/s adds
            // (300 / 2) * 0.4 = 60, while at 600 px/s it adds 500.
            duration += (duration / (absVelocity / 2500.0f)) * 0.4F;
        } else {
            duration += 100;
        }
        
        awakenScrollBars(duration);
        scroller.startScroll(            
            mScrollX, 0,
            deltaX,
            0,
            duration);
        invalidate();
    }
    
    final void setPageIndicator(PageIndicatorView indicator) {
        pageIndicator = indicator;
    }
    
    /**
     * The centring margin minus one gap: 320, 236 and 7 give 42 - 7 = 35.
     */
    public final int getCenterOffset() {
        float centerMargin = (viewWidth - childWidth) / 2.0f;
        return Math.round(centerMargin) - pageGap;
    }
    
    private PageChangeListener pageChangeListener = null;
    public final void setPageChangeListener(PageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    @Override
    public final void setInterpolate(float newFraction) {
        // Only stores the value. onLayout applies it on the next layout pass.
        pageFraction = newFraction;
    }
    
    /**
     * Each page's recycle is called, but every view stays attached.
     */
    public final void refreshItems() {
        int childCount = this.getChildCount();
        for (int i = 0; i < childCount; i++ ) {
            GalleryItem child = (GalleryItem)this.getChildAt(i);
            child.recycle();
        }        
    }
    
    public final void markInitialized() {
        initialized = true;
    }
    
    public final boolean isInitialized() {
        return initialized;
    }

    public interface PageChangeListener {
        void onPageChanged();
    }

    /**
     * Eases scripted page scrolls out; a scroll over several pages decelerates more strongly.
     */
    static class PageScrollListener implements android.view.animation.Interpolator {
        private float factor = 1.0f;

        public float getInterpolation(float input) {
            // An ease-out of 1 - (1 - t)^(2 * factor). At t = 0.5, a factor of 1 gives 0.75 and a
            // factor of 3 gives about 0.984, so longer jumps cover most of their distance early.
            return (float) (1.0 - Math.pow(1.0 - input, 2 * factor));
        }

        void onScrollStart(int pages) {
            // Capped at 3, so jumps of three or more pages share the same curve.
            factor = Math.min(pages, 3);
        }

        void onScrollStop() {
            factor = 1.0f;
        }
    }

    /**
     * At the end of the collapse the removed page leaves the gallery; the page that takes its
     * place becomes current and the listener hears of the change.
     */
    static class RemoveAnimationListener implements Animation.AnimationListener {
        private final GalleryView gallery;
        private final int index;

        RemoveAnimationListener(GalleryView gallery, int index, boolean fast) {
            this.gallery = gallery;
            this.index = index;
        }

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            // The null check covers an index that no longer names a child.
            GalleryItem item = (GalleryItem) gallery.getChildAt(index);
            if (item != null) {
                item.recycle();
                gallery.removeViewAt(index);
            }
            gallery.pageFraction = 0f;
            // Keeps the current page valid after removal: removing the last of 3 pages with
            // currentIndex 2 leaves 1. setCurrentIndex also flags a jump, which happens on the
            // next measure, so requestLayout follows.
            gallery.setCurrentIndex(Math.max(0, Math.min(gallery.currentIndex, gallery.getChildCount() - 1)));
            gallery.requestLayout();
            if (gallery.pageChangeListener != null) {
                gallery.pageChangeListener.onPageChanged();
            }
        }
    }
}
