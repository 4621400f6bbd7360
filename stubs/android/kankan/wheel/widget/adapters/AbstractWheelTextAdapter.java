/*
 * Stand-in for the android-wheel widget library
 * (kankan.wheel.widget.adapters.AbstractWheelTextAdapter): an adapter whose items show text. An
 * item view is the item layout resource inflated (or a plain TextView when there is none); its text
 * view (the view with the item text resource id, or the item view itself when that is a TextView)
 * gets getItemText(index).
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    public static final int NO_RESOURCE = 0;

    private final Context context;
    private int itemResourceId;
    private int itemTextResourceId;

    protected AbstractWheelTextAdapter(Context context) {
        this(context, NO_RESOURCE, NO_RESOURCE);
    }

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResourceId = itemResource;
        this.itemTextResourceId = itemTextResource;
    }

    public void setItemResource(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newItemView(parent);
        TextView textView = findTextView(view);
        if (textView != null) {
            textView.setText(getItemText(index));
        }
        return view;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newItemView(parent);
        TextView textView = findTextView(view);
        if (textView != null) {
            textView.setText("");
        }
        return view;
    }

    private View newItemView(ViewGroup parent) {
        if (itemResourceId == NO_RESOURCE) {
            TextView textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            return textView;
        }
        return LayoutInflater.from(context).inflate(itemResourceId, parent, false);
    }

    private TextView findTextView(View view) {
        if (itemTextResourceId == NO_RESOURCE) {
            return view instanceof TextView ? (TextView) view : null;
        }
        return (TextView) view.findViewById(itemTextResourceId);
    }
}
