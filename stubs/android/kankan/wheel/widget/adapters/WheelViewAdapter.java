/*
 * Stand-in for the android-wheel widget library (kankan.wheel.widget.adapters.WheelViewAdapter):
 * the items a WheelView shows.
 */
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {

    int getItemsCount();

    /** The view of item index (0 .. getItemsCount() - 1); convertView may be reused or null. */
    View getItem(int index, View convertView, ViewGroup parent);

    /** The view shown in the empty slots before the first and after the last item. */
    View getEmptyItem(View convertView, ViewGroup parent);
}
