package com.selrara.fiinote.commonviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.selrara.fiinote.layout.ViewInflater;

/**
 * Horizontal frame that holds the nested left menu in its first child and the page in the
 * others. Scroll x 0 shows the menu, getRestingScrollX() shows the page, further right is the next
 * page. Menu panels are inflated into the first child by showLayout. When isMenuOnRight the menu
 * stands right of the page instead: the page rests at 0 and getOpenScrollX() shows the menu.
 */
public class ScrollFrameLayout extends FrameLayout {
	public final Scroller scroller;
	public boolean multiTouching;
	// back actions for panels: the tagged one hands on to the panel view's tag, the other closes
	public final ScrollInterceptor menuInterceptor = new TaggedTouchDelegate(this);
	public final ScrollInterceptor panelParent = new ScrollFinishHandler(this);
	protected Runnable pendingAction;
	protected PendingScroll pendingScroll;

	private final FrameLayout menuContainer;
	private final ScrollGestureListener gestureListener;
	private View menuView;
	private int layoutId;
	private boolean panelShowing;
	private ScrollInterceptor backAction;
	private Runnable scrollEndAction;
	private int menuWidth;
	private boolean placed;
	private boolean menuRight;
	private boolean dragging;
	private int downX;
	private int direction;

	public ScrollFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		menuContainer = new FrameLayout(context);
		gestureListener = new ScrollGestureListener(this, context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		addView(menuContainer, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		menuWidth = Math.min(w * 85 / 100, (int) (300 * getResources().getDisplayMetrics().density));
		setMeasuredDimension(w, h);
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			int cw = c == menuContainer ? menuWidth : w;
			c.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		// the menu changes side while it is closed, and the page is put back in view
		boolean sideChanged = !isOpen() && menuRight != isMenuOnRight();
		if (sideChanged)
			menuRight = !menuRight;
		int x = menuRight ? 0 : menuWidth;
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			if (c == menuContainer) {
				c.layout(menuRight ? w : 0, 0, (menuRight ? w : 0) + menuWidth, b - t);
			} else {
				c.layout(x, 0, x + w, b - t);
				x += w;
			}
		}
		if (!placed || sideChanged || changed && !isScrolling() && !isOpen()) {
			placed = true;
			scrollTo(getRestingScrollX(), 0);
		}
	}

	/** Inflates the panel layoutId into the menu and scrolls it open; layout 0 closes the menu. */
	public View showLayout(int layoutId, boolean panel, boolean open, ScrollInterceptor back, boolean immediate) {
		if (layoutId == 0) {
			closeMenu(!immediate);
			return null;
		}
		menuContainer.removeAllViews();
		menuView = ViewInflater.inflate(getContext(), layoutId);
		menuContainer.addView(menuView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.layoutId = layoutId;
		panelShowing = panel;
		backAction = back;
		if (open) {
			if (immediate) {
				scroller.forceFinished(true);
				scrollTo(getOpenScrollX(), 0);
			} else {
				open(250);
			}
		}
		return menuView;
	}

	public void closeMenu(boolean animate) {
		panelShowing = false;
		dragging = false;
		int dx = getRestingScrollX() - getScrollX();
		if (animate && dx != 0) {
			animateScroll(getScrollX(), dx, 250);
		} else {
			scroller.forceFinished(true);
			scrollTo(getRestingScrollX(), 0);
			onScrollFinished();
		}
	}

	/**
	 * Leaves the open panel: its back action runs first (it may open the panel above it); when no
	 * other panel took its place the menu closes.
	 */
	public boolean goBack() {
		if (!isOpen())
			return false;
		View panel = menuView;
		if (backAction != null)
			backAction.intercept(panel, false);
		if (menuView == panel)
			closeMenu(true);
		return true;
	}

	public final void finishScroll() {
		closeMenu(true);
	}

	public boolean isOpen() {
		int x = scroller.isFinished() ? getScrollX() : scroller.getFinalX();
		return layoutId != 0 && (menuRight ? x > getRestingScrollX() + 1 : x < getRestingScrollX() - 1);
	}

	public boolean isPanelShowing() {
		return panelShowing && isOpen();
	}

	/** The panel last put in the menu; it stays there while the menu is closed. */
	public int getLayoutId() {
		return layoutId;
	}

	public int getMenuWidth() {
		return menuWidth;
	}

	/** Scroll x at which the page fills the frame and the menu is hidden. */
	public int getRestingScrollX() {
		return menuRight ? 0 : menuWidth;
	}

	/** Scroll x at which the menu shows in full. */
	public int getOpenScrollX() {
		return menuRight ? menuWidth : 0;
	}

	/** Slides the menu in over duration ms. */
	public void open(int duration) {
		animateScroll(getScrollX(), getOpenScrollX() - getScrollX(), duration);
	}

	/** The menu stands right of the page rather than left. */
	protected boolean isMenuOnRight() {
		return false;
	}

	public int getCurrentPageX() {
		return getRestingScrollX();
	}

	public int getClosedScrollX() {
		return getRestingScrollX();
	}

	/** -1 while moving toward the menu, 1 toward the next page, 0 at rest. */
	public int getDirection() {
		return scroller.isFinished() && !dragging ? 0 : direction;
	}

	public void animateScroll(int startX, int dx, int duration) {
		dragging = false;
		direction = dx < 0 ? -1 : dx > 0 ? 1 : 0;
		scroller.startScroll(startX, 0, dx, 0, duration);
		invalidate();
	}

	public void settleScroll(int startX, int dx) {
		animateScroll(startX, dx, Math.min(400, Math.abs(dx) + 100));
	}

	public void abortScroll() {
		scroller.abortAnimation();
	}

	public final void stopScroll() {
		scroller.forceFinished(true);
		dragging = false;
	}

	public final boolean isDragging() {
		return dragging;
	}

	public final boolean isScrolling() {
		return dragging || !scroller.isFinished();
	}

	public final boolean isGestureEnabled() {
		return isScrollAllowed();
	}

	public void resetScroll() {
		stopScroll();
		scrollTo(getRestingScrollX(), 0);
	}

	/** Redraws the page and the open panel; with relayout the children are measured again. */
	public void refresh(boolean relayout) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).invalidate();
		if (relayout)
			requestLayout();
		invalidate();
	}

	public void setOnScrollEnd(Runnable action) {
		scrollEndAction = action;
	}

	/** Hook for actions queued while the menu was open; run once the page is shown again. */
	protected void performScrollAction() {
	}

	protected boolean isScrollAllowed() {
		return true;
	}

	protected void refreshPageState() {
	}

	protected boolean goToNextPage() {
		return false;
	}

	protected boolean goToPreviousPage() {
		return false;
	}

	/** Three-finger gesture: stage 0 begin, 1 end, 2 long press; x is where it began. */
	final void onGesture(float x, int stage) {
		if (stage == 1) {
			boolean moved = x < getWidth() / 2 ? goToPreviousPage() : goToNextPage();
			if (moved)
				refreshPageState();
		} else if (stage == 2 && layoutId != 0 && !isOpen()) {
			open(250);
		}
	}

	private void onScrollFinished() {
		direction = 0;
		if (getScrollX() == getRestingScrollX()) {
			performScrollAction();
		}
		if (scrollEndAction != null) {
			Runnable r = scrollEndAction;
			scrollEndAction = null;
			r.run();
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
			if (scroller.isFinished())
				onScrollFinished();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		gestureListener.handleTouch(ev);
		if (multiTouching)
			return true;
		return super.dispatchTouchEvent(ev);
	}

	/** A drag by the views that move the frame (the page list, the side-menu handle). */
	@Override
	public void scrollBy(int x, int y) {
		dragging = true;
		direction = x < 0 ? -1 : x > 0 ? 1 : direction;
		super.scrollBy(x, y);
	}

	private boolean isOnPage(int x) {
		return menuRight ? x + getScrollX() < getWidth() : x + getScrollX() >= menuWidth;
	}

	// a tap on the page while the menu is open closes the menu
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = (int) ev.getX();
			if (isOpen() && isOnPage(downX))
				return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isOpen() && isOnPage(downX)) {
			if (ev.getAction() == MotionEvent.ACTION_UP)
				closeMenu(true);
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
