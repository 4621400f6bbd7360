/*
 * Stand-in for the android-wheel widget library (kankan.wheel.widget.WheelView): a vertical
 * picker. It draws visibleItems rows of its adapter's item views around the current item (which sits
 * in the middle, between two lines), scrolls by vertical drag and fling, and snaps to an item when
 * the finger lifts. A cyclic wheel wraps around; otherwise it stops at the first and last item.
 * Scrolling listeners hear when a drag (or an animated setCurrentItem) starts and finishes.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends View {

    /** A fling scrolls as far as its speed would carry it in this many seconds. */
    private static final float FLING_SECONDS = 0.3f;

    private WheelViewAdapter viewAdapter;
    private int currentItem;
    private int visibleItems = 5;
    private boolean cyclic;
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

    /** Holds the item views of the rows drawn; rebuilt when the items change. */
    private final LinearLayout itemsLayout;
    private boolean itemsInvalid = true;
    private int itemHeight;
    /** How far, in pixels, the items are dragged down from their rest position. */
    private float scrollingOffset;
    private boolean scrolling;
    private float lastTouchY;
    private final GestureDetector gestureDetector;
    private final Paint linePaint = new Paint();

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.VERTICAL);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                scrollBy(velocityY * FLING_SECONDS);
                return true;
            }
        });
        linePaint.setColor(0xff888888);
        linePaint.setStrokeWidth(2f);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        invalidateItems();
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidateItems();
    }

    public void setVisibleItems(int count) {
        this.visibleItems = count;
        invalidateItems();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * A cyclic wheel wraps the index around; otherwise it is clamped to the items. The item changes
     * at once; when animated, the scrolling listeners hear a start and a finish around the change.
     * Does nothing without items.
     */
    public void setCurrentItem(int index, boolean animated) {
        if (viewAdapter == null || viewAdapter.getItemsCount() == 0) {
            return;
        }
        int count = viewAdapter.getItemsCount();
        int newItem = cyclic ? wrap(index, count) : Math.max(0, Math.min(count - 1, index));
        if (newItem == currentItem) {
            return;
        }
        if (animated) {
            notifyScrollingStarted();
        }
        currentItem = newItem;
        scrollingOffset = 0;
        invalidateItems();
        if (animated) {
            notifyScrollingFinished();
        }
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private void notifyScrollingStarted() {
        for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
            listener.onScrollingStarted(this);
        }
    }

    private void notifyScrollingFinished() {
        for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
            listener.onScrollingFinished(this);
        }
    }

    private static int wrap(int index, int count) {
        return (index % count + count) % count;
    }

    private void invalidateItems() {
        itemsInvalid = true;
        requestLayout();
        invalidate();
    }

    /** Half the rows, plus one so a row is ready to slide in while dragging. */
    private int halfRows() {
        return visibleItems / 2 + 1;
    }

    private void buildItems() {
        itemsLayout.removeAllViews();
        if (viewAdapter != null) {
            for (int i = currentItem - halfRows(); i <= currentItem + halfRows(); i++) {
                itemsLayout.addView(itemView(i));
            }
        }
        itemsInvalid = false;
    }

    private View itemView(int index) {
        int count = viewAdapter.getItemsCount();
        if (count > 0 && (cyclic || (index >= 0 && index < count))) {
            return viewAdapter.getItem(wrap(index, count), null, itemsLayout);
        }
        return viewAdapter.getEmptyItem(null, itemsLayout);
    }

    private void layoutItems(int width) {
        itemsLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        itemsLayout.layout(0, 0, width, itemsLayout.getMeasuredHeight());
        int rows = itemsLayout.getChildCount();
        itemHeight = rows == 0 ? 0 : itemsLayout.getMeasuredHeight() / rows;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (itemsInvalid) {
            buildItems();
        }
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int childWidthSpec = widthMode == MeasureSpec.UNSPECIFIED ? widthMeasureSpec
                : MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec),
                widthMode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
        itemsLayout.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int rows = itemsLayout.getChildCount();
        int rowHeight = rows == 0 ? 0 : itemsLayout.getMeasuredHeight() / rows;
        setMeasuredDimension(resolveSize(itemsLayout.getMeasuredWidth(), widthMeasureSpec),
                resolveSize(rowHeight * visibleItems, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutItems(right - left);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (itemsInvalid) {
            buildItems();
            layoutItems(getWidth());
        }
        if (itemHeight == 0) {
            return;
        }
        float centerTop = (getHeight() - itemHeight) / 2f;
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        canvas.translate(0, centerTop - halfRows() * itemHeight + scrollingOffset);
        itemsLayout.draw(canvas);
        canvas.restore();
        canvas.drawLine(0, centerTop, getWidth(), centerTop, linePaint);
        canvas.drawLine(0, centerTop + itemHeight, getWidth(), centerTop + itemHeight, linePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || viewAdapter == null) {
            return true;
        }
        gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - lastTouchY;
                lastTouchY = event.getY();
                scrollBy(dy);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                finishScrolling();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Moves the items dy pixels (down is positive, toward lower indexes). Every whole row passed
     * changes the current item; a non-cyclic wheel stops at its ends.
     */
    private void scrollBy(float dy) {
        if (itemHeight == 0 || viewAdapter.getItemsCount() == 0) {
            return;
        }
        if (!scrolling) {
            scrolling = true;
            notifyScrollingStarted();
        }
        int count = viewAdapter.getItemsCount();
        scrollingOffset += dy;
        int steps = (int) (scrollingOffset / itemHeight);
        int newItem = currentItem - steps;
        if (cyclic) {
            newItem = wrap(newItem, count);
        } else if (newItem < 0) {
            steps = currentItem;
            newItem = 0;
        } else if (newItem >= count) {
            steps = currentItem - (count - 1);
            newItem = count - 1;
        }
        scrollingOffset -= steps * itemHeight;
        if (!cyclic && ((newItem == 0 && scrollingOffset > 0) || (newItem == count - 1 && scrollingOffset < 0))) {
            scrollingOffset = 0;
        }
        if (newItem != currentItem) {
            currentItem = newItem;
            itemsInvalid = true;
        }
        invalidate();
    }

    /** Snaps to the nearest item and tells the listeners that scrolling finished. */
    private void finishScrolling() {
        if (!scrolling) {
            return;
        }
        if (Math.abs(scrollingOffset) > itemHeight / 2f) {
            scrollBy(Math.signum(scrollingOffset) * itemHeight - scrollingOffset);
        }
        scrollingOffset = 0;
        scrolling = false;
        invalidate();
        notifyScrollingFinished();
    }
}
