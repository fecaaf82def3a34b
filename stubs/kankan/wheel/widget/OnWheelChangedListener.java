package kankan.wheel.widget;

/**
 * Stand-in for the wheel picker's listener of current item changes.
 */
public interface OnWheelChangedListener {

    void onChanged(WheelView wheel, int oldValue, int newValue);
}
