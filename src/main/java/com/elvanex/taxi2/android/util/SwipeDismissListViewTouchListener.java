package com.elvanex.taxi2.android.util;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * Lets the rows of a list be swiped away; it sets itself as the list's touch listener. A row is
 * swiped only when the callbacks allow its position, and a dismissed row is reported by its
 * position.
 */
public final class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface DismissCallbacks {
		boolean canDismiss(int position);

		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private final ListView listView;
	private final DismissCallbacks callbacks;
	private SwipeDismissTouchListener rowListener;

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		this.listView = listView;
		this.callbacks = callbacks;
		// Installs itself, replacing any touch listener the list had.
		listView.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The row is picked only on ACTION_DOWN, and the rest of the gesture goes to its listener.
		// A down on no dismissable row clears it, so the list handles that gesture alone.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			rowListener = null;
			final Rect rect = new Rect();
			for (int i = 0; i < listView.getChildCount(); i++) {
				final View child = listView.getChildAt(i);
				child.getHitRect(rect);
				// Event coordinates and child hit rects are both relative to the list, so they
				// compare directly.
				if (rect.contains((int) event.getX(), (int) event.getY())) {
					final int position = listView.getPositionForView(child);
					if (callbacks.canDismiss(position)) {
						rowListener = new SwipeDismissTouchListener(child, position, new SwipeDismissTouchListener.OnDismissCallback() {
							@Override
							public void onDismiss(View view, Object token) {
								// The row view is put back at once, since the list reuses row
								// views. The callback then removes the item by its position.
								view.setTranslationX(0f);
								view.setAlpha(1f);
								callbacks.onDismiss(listView, new int[] {(Integer) token});
							}
						});
					}
					break;
				}
			}
		}
		// False lets the list handle its own scrolling and clicks.
		return rowListener != null && rowListener.onTouch(v, event);
	}
}
