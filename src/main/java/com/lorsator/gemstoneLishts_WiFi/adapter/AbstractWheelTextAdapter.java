package com.lorsator.gemstoneLishts_WiFi.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base wheel adapter that builds each row from a layout resource and, when the row has a text
 * view, fills it with {@link #getItemText(int)}.
 * <p>
 * The text view is the view with id itemTextResource; with itemTextResource 0 it is the row root
 * itself when that root is a TextView, and otherwise there is none, so no text is set.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final int mItemResource;
    private final int mItemTextResource;
    private final List<DataSetObserver> mDataSetObservers = new ArrayList<DataSetObserver>();

    /**
     * @param context          the current context
     * @param itemResource     layout of one row
     * @param itemTextResource id of the TextView in the row that shows the item text, or 0
     */
    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mItemResource = itemResource;
        mItemTextResource = itemTextResource;
    }

    /**
     * Returns the text shown for the item at index.
     */
    protected abstract CharSequence getItemText(int index);

    /**
     * Returns the row for index: convertView when given, otherwise a newly inflated
     * itemResource, with its text view (if any) set to getItemText(index). Returns null for an
     * index outside the items.
     */
    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        // An index past either end gives null rather than an exception.
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        // A reused row keeps its layout and only its text is rebound below, so every row must
        // share one structure.
        if (convertView == null) {
            convertView = createView(parent);
        }
        TextView textView = findTextView(convertView);
        if (textView != null) {
            CharSequence text = getItemText(index);
            // A null text clears the row, so a recycled row never keeps the text of its previous
            // item.
            textView.setText(text == null ? "" : text);
        }
        return convertView;
    }

    /**
     * Empty rows, shown beyond either end of the list, are blank views.
     */
    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        if (convertView != null) {
            return convertView;
        }
        return new View(mContext);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Null and repeated registrations are ignored, so an observer is held at most once.
        if (observer != null && !mDataSetObservers.contains(observer)) {
            mDataSetObservers.add(observer);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservers.remove(observer);
    }

    private View createView(ViewGroup parent) {
        // A bare TextView has no id, so it gets its text only when itemTextResource is 0.
        if (mItemResource == 0) {
            return new TextView(mContext);
        }
        // parent only supplies layout parameters here; the row is not attached to it.
        return mInflater.inflate(mItemResource, parent, false);
    }

    private TextView findTextView(View view) {
        if (mItemTextResource == 0) {
            return view instanceof TextView ? (TextView) view : null;
        }
        // A view with that id that is not a TextView counts as none, and the row's text is left as
        // it is.
        View textView = view.findViewById(mItemTextResource);
        return textView instanceof TextView ? (TextView) textView : null;
    }
}
