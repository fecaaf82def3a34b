package kankan.wheel.widget.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the wheel picker's text adapter base: it builds an item view (a plain TextView, or
 * an inflated layout holding the text view) and puts the item text in it.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    /**
     * Item resource meaning a plain TextView built in code.
     */
    public static final int TEXT_VIEW_ITEM_RESOURCE = -1;

    protected Context context;
    protected LayoutInflater inflater;
    private int itemResourceId;
    private int itemTextResourceId;
    private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.itemResourceId = TEXT_VIEW_ITEM_RESOURCE;
    }

    protected abstract CharSequence getItemText(int index);

    public void setItemResource(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    /**
     * Id of the text view inside the item layout; 0 means the item layout is the text view.
     */
    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        if (convertView == null) {
            if (itemResourceId == TEXT_VIEW_ITEM_RESOURCE) {
                convertView = new TextView(context);
            } else {
                convertView = inflater.inflate(itemResourceId, parent, false);
            }
        }
        TextView textView = null;
        if (itemTextResourceId == 0 && convertView instanceof TextView) {
            textView = (TextView) convertView;
        } else if (itemTextResourceId != 0) {
            textView = (TextView) convertView.findViewById(itemTextResourceId);
        }
        if (textView != null) {
            CharSequence text = getItemText(index);
            textView.setText(text != null ? text : "");
            if (itemResourceId == TEXT_VIEW_ITEM_RESOURCE) {
                configureTextView(textView);
            }
        }
        return convertView;
    }

    /**
     * Styles the plain TextView items.
     */
    protected void configureTextView(TextView view) {
        view.setTextColor(0xFF101010);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(24);
        view.setLines(1);
        view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }

    /**
     * Tells the wheels showing this adapter to rebuild their item views.
     */
    protected void notifyDataInvalidatedEvent() {
        for (DataSetObserver observer : new ArrayList<DataSetObserver>(observers)) {
            observer.onInvalidated();
        }
    }
}
