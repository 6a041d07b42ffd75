/*
 * Stand-in for the swipe-to-dismiss list view library, which no registry serves: a ListView
 * that, once swipe-to-dismiss is enabled, turns a horizontal swipe across a row into a dismiss
 * callback for that row. Taps and short moves stay ordinary list clicks.
 */
package de.timroes.android.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class EnhancedListView extends ListView {

	public enum SwipeDirection {
		BOTH, START, END
	}

	public interface OnDismissCallback {
		Undoable onDismiss(EnhancedListView listView, int position, SwipeDirection direction);
	}

	public interface OnShouldSwipeCallback {
		boolean onShouldSwipe(EnhancedListView listView, int position);
	}

	/**
	 * What a dismiss callback may hand back to undo the dismissal; this stand-in offers no undo.
	 */
	public static abstract class Undoable {
	}

	private OnDismissCallback dismissCallback = null;
	private OnShouldSwipeCallback shouldSwipeCallback = null;
	private SwipeDirection swipeDirection = SwipeDirection.BOTH;
	private boolean swipeEnabled = false;

	private final int touchSlop;
	private float downX;
	private float downY;
	private int downPosition = INVALID_POSITION;
	private boolean swiping = false;

	public EnhancedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDismissCallback(OnDismissCallback callback) {
		dismissCallback = callback;
	}

	public void setShouldSwipeCallback(OnShouldSwipeCallback callback) {
		shouldSwipeCallback = callback;
	}

	public void setSwipeDirection(SwipeDirection direction) {
		swipeDirection = direction;
	}

	public void enableSwipeToDismiss() {
		swipeEnabled = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!swipeEnabled) return super.onTouchEvent(ev);

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			downPosition = pointToPosition((int) downX, (int) downY);
			swiping = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			if (!swiping && downPosition != INVALID_POSITION && Math.abs(dx) > touchSlop
					&& Math.abs(dx) > Math.abs(ev.getY() - downY)
					&& allowed(dx) && shouldSwipe(downPosition)) {
				swiping = true;
				// the list's own press and click handling ends here
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (swiping) return true;
			break;
		case MotionEvent.ACTION_UP:
			if (swiping) {
				swiping = false;
				float distance = ev.getX() - downX;
				// a swipe over half the row's width dismisses it
				if (Math.abs(distance) > getWidth() / 2) {
					dismissCallback.onDismiss(this, downPosition,
							distance > 0 ? SwipeDirection.END : SwipeDirection.START);
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			swiping = false;
			break;
		}
		return super.onTouchEvent(ev);
	}

	private boolean allowed(float dx) {
		return swipeDirection == SwipeDirection.BOTH
				|| (swipeDirection == SwipeDirection.END) == (dx > 0);
	}

	private boolean shouldSwipe(int position) {
		return shouldSwipeCallback == null || shouldSwipeCallback.onShouldSwipe(this, position);
	}
}
