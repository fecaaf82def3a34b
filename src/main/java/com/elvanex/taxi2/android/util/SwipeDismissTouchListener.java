package com.elvanex.taxi2.android.util;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a view be swiped sideways out of sight. A swipe over half the view's width dismisses it
 * and calls back with the view and its token; a shorter one puts the view back.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

	public interface OnDismissCallback {
		void onDismiss(View view, Object token);
	}

	private final View view;
	private final Object token;
	private final OnDismissCallback callback;
	private final int slop;
	private float downX;
	private float downY;
	private boolean isSwiping;

	public SwipeDismissTouchListener(View view, Object token, OnDismissCallback callback) {
		this.view = view;
		this.token = token;
		this.callback = callback;
		slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
	}

	/**
	 * The events may come to another view than the swiped one (its list); that view's own touch
	 * handling is cancelled once a swipe starts.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Raw screen coordinates, so the view's own translation during the swipe does not shift
		// the measure.
		final float deltaX = event.getRawX() - downX;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getRawX();
				downY = event.getRawY();
				isSwiping = false;
				// False, so the down still reaches the list for scrolls and clicks.
				return false;
			case MotionEvent.ACTION_MOVE:
				// A swipe starts only past the touch slop and more sideways than vertical, so
				// vertical scrolling keeps working. For example, with a slop of 16 px, dx 20 and
				// dy 10 starts a swipe, while dx 20 and dy 30 does not.
				if (!isSwiping && Math.abs(deltaX) > slop && Math.abs(deltaX) > Math.abs(event.getRawY() - downY)) {
					isSwiping = true;
					// Stops the list's parent from taking over the rest of the gesture.
					v.getParent().requestDisallowInterceptTouchEvent(true);
					// A cancelling copy ends the list's own press and scroll handling. The copy is
					// recycled because it was obtained from the pool.
					final MotionEvent cancel = MotionEvent.obtain(event);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					v.onTouchEvent(cancel);
					cancel.recycle();
				}
				if (isSwiping) {
					view.setTranslationX(deltaX);
					// Fades out linearly: with a width of 400 px, dx 100 gives alpha 0.75 and dx
					// 400 gives 0.
					view.setAlpha(Math.max(0f, 1f - Math.abs(deltaX) / view.getWidth()));
				}
				return isSwiping;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// A tap or scroll that never became a swipe is left to the list.
				if (!isSwiping) {
					return false;
				}
				isSwiping = false;
				// Only an up dismisses, never a cancel. With a width of 400 px the view must move
				// more than 200 px.
				if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(deltaX) > view.getWidth() / 2) {
					// Slides off on the side the swipe went. The callback runs only once the
					// animation has ended.
					view.animate().translationX(deltaX > 0 ? view.getWidth() : -view.getWidth()).alpha(0f)
							.withEndAction(new Runnable() {
								@Override
								public void run() {
									callback.onDismiss(view, token);
								}
							});
				} else {
					view.animate().translationX(0f).alpha(1f);
				}
				return true;
			default:
				return false;
		}
	}
}
