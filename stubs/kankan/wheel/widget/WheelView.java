package kankan.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import kankan.wheel.widget.adapters.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the wheel picker: it shows the item view of its adapter's current item. A tap in
 * the lower half or a drag up moves to the next item, a tap in the upper half or a drag down to
 * the previous one; each move is told to the changed listeners.
 */
public class WheelView extends FrameLayout {

    private WheelViewAdapter viewAdapter;
    private int currentItem = 0;
    private final List<OnWheelChangedListener> changingListeners =
            new ArrayList<OnWheelChangedListener>();
    private float touchDownY;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            showCurrentItem();
        }

        @Override
        public void onInvalidated() {
            showCurrentItem();
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        if (this.viewAdapter != null) {
            this.viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        this.viewAdapter = viewAdapter;
        if (viewAdapter != null) {
            viewAdapter.registerDataSetObserver(dataObserver);
        }
        removeAllViews();
        showCurrentItem();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Indexes outside the adapter's items are ignored, as is the current one.
     */
    public void setCurrentItem(int index) {
        if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount()
                || index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        showCurrentItem();
        for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
            listener.onChanged(this, old, currentItem);
        }
    }

    /**
     * Builds the current item's view again, letting the adapter reuse the one shown.
     */
    private void showCurrentItem() {
        if (viewAdapter == null) {
            return;
        }
        View cached = getChildCount() > 0 ? getChildAt(0) : null;
        View item = viewAdapter.getItem(currentItem, cached, this);
        if (item != cached) {
            removeAllViews();
            if (item != null) {
                addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER));
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                float dy = event.getY() - touchDownY;
                boolean next;
                if (Math.abs(dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    next = dy < 0;
                } else {
                    next = event.getY() > getHeight() / 2f;
                }
                setCurrentItem(next ? currentItem + 1 : currentItem - 1);
                break;
            default:
        }
        return true;
    }
}
