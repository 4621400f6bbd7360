/*
 * Stand-in for the android-wheel widget library (kankan.wheel.widget.adapters.ArrayWheelAdapter):
 * a text adapter over an array; an item's text is the element itself when it is a CharSequence,
 * otherwise its toString().
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

    private final T[] items;

    public ArrayWheelAdapter(Context context, T[] items) {
        super(context);
        this.items = items;
    }

    @Override
    public CharSequence getItemText(int index) {
        T item = items[index];
        if (item instanceof CharSequence) {
            return (CharSequence) item;
        }
        return item.toString();
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }
}
