/*
 * A dialog that lets the user pick a date and time on four wheels (day, 12-hour hour, minute,
 * AM/PM) and passes the chosen Date to a Callback. show() cuts the start date and the lower bound
 * to whole minutes and opens the dialog. The show listener then builds the day adapter, sets the
 * wheel positions and attaches the scroll listener. Whenever all wheels have stopped,
 * getDateFromControl rebuilds a Date from the wheel positions, and a warning text is shown or
 * hidden depending on whether that Date is in the past. The static calendar and static dateMap are
 * shared state: DayArrayAdapter fills dateMap, and getDateFromControl reads it, so the adapter
 * must exist before a date is read.
 */
package com.sellarel.jlimomapprototype.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.utils.StringUtils;
import com.sellarel.jlimomapprototype.utils.TimeUtils;
import com.sellarel.jlimomapprototype.view.TrButton;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;
import com.sellarel.jlimomapprototype.view.TrTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class DateTimeDlg {

    /**
     * Log tag passed to Logger in getDateFromControl.
     */
    public final static String TAG = DateTimeDlg.class.getCanonicalName();

    private final Context context;
    private Callback callback;

    private Dialog dialog;
    private WheelView hours, mins, ampm, day;
    private TrButton okBtn;
    private TrTextView msgTV;
    private TrRobotoTextView previewTrTextView;


    /**
     * Start date for the wheels; set by show() and overwritten by the shortcut buttons.
     * getDateFromControl takes its seconds and milliseconds from it.
     */
    private Date lastSelectedDtm = new Date();
    /**
     * Lower bound for a valid selection, captured when the object is created; show() only cuts it
     * to the minute.
     */
    private Date currentDtm = new Date();
    /**
     * Reference "now", also taken at construction. It is the base for the shortcut offsets, the
     * asap check and the day-index offset in onClick.
     */
    private Calendar curCalendar = Calendar.getInstance(Locale.US);
    /**
     * Static, so it is shared by every instance. DayArrayAdapter reads it to lengthen the day list
     * when it holds a future time.
     */
    private static Calendar calendar = Calendar.getInstance(Locale.US);
    private boolean forLater = false;

    /**
     * Delays the warning-text and auto-confirm updates by 100 ms.
     */
    private Handler handler = new Handler();

    /**
     * One flag per wheel, true while that wheel scrolls. Both listener methods update the flags
     * inside a lock on the listener object.
     */
    private boolean isDayScrolling = false;
    private boolean isHourScrolling = false;
    private boolean isMinScrolling = false;
    private boolean isAmpmScrolling = false;
    private OnWheelScrollListener onWheelScrollListener = new OnWheelScrollListener() {

        public void onScrollingStarted(WheelView wheel) {
            synchronized (this) {
                int id = wheel.getId();
                if (id == R.id.dt_wheel_day)
                    isDayScrolling = true;
                else if (id == R.id.dt_wheel_hour)
                    isHourScrolling = true;
                else if (id == R.id.dt_wheel_mins)
                    isMinScrolling = true;
                else if (id == R.id.dt_wheel_ampm)
                    isAmpmScrolling = true;
            }
        }

        // Validation runs only when the last moving wheel stops, so dragging two wheels at once
        // gives a single check.
        public void onScrollingFinished(WheelView wheel) {
            boolean check = false;
            synchronized (this) {
                int id = wheel.getId();
                if (id == R.id.dt_wheel_day)
                    isDayScrolling = false;
                else if (id == R.id.dt_wheel_hour)
                    isHourScrolling = false;
                else if (id == R.id.dt_wheel_mins)
                    isMinScrolling = false;
                else if (id == R.id.dt_wheel_ampm)
                    isAmpmScrolling = false;
                if (!isDayScrolling && !isHourScrolling && !isMinScrolling && !isAmpmScrolling) {
                    check = true;
                }
            }
            if (check) {
                Date dtm = getDateFromControl();
                // A selection earlier than currentDtm shows the warning text, and a later one
                // hides it. Nothing is posted if the text already has the wanted visibility.
                if (dtm.before(currentDtm)) {
                    if (msgTV.getVisibility() == View.GONE) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                msgTV.setVisibility(View.VISIBLE);
                            }
                        }, 100);
                    }
                } else {
                    if (msgTV.getVisibility() == View.VISIBLE) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                msgTV.setVisibility(View.GONE);
                            }
                        }, 100);
                    }
                }
            }
        }
    };
    /**
     * Scratch calendar reused by getDateFromControl; each call overwrites every field it sets.
     */
    private Calendar controlCalendar = Calendar.getInstance(Locale.US);

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        public void onClick(final View v) {
            int id = v.getId();
            if (id == R.id.dt_dlg_ok_btn) {
                final Date res = getDateFromControl();
                // A past selection is ignored without any message, and the dialog stays open.
                if (res.before(currentDtm)) {
                    return;
                }
                calendar.setTime(res);
                boolean isAsap = false;
                // The selection counts as "asap" when its day-of-year, hour-of-day and minute
                // equal those of curCalendar.
                if (calendar.get(Calendar.DAY_OF_YEAR) == curCalendar.get(Calendar.DAY_OF_YEAR) && calendar.get(Calendar.HOUR_OF_DAY) == curCalendar.get(Calendar.HOUR_OF_DAY) && calendar.get(Calendar.MINUTE) == curCalendar.get(Calendar.MINUTE)) {
                    isAsap = true;
                }
                // If the caller asked for a later ride but the current minute was picked, the user
                // must confirm. On confirm, onOk receives isAsap true and the dialog closes; on
                // cancel, the dialog stays open.
                if (isAsap && forLater) {
                    QuestionYesNoDlg questionDlg = new QuestionYesNoDlg(getContext());
                    questionDlg.show("Warning", "You've intended to create ride for later, but selected current time. Are you sure?",
                            new QuestionYesNoDlg.Callback() {

                                public void onOk() {
                                    callback.onOk(res, true);
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }
                                }

                                public void onCancel() {

                                }
                            }
                    );

                    return;
                }
                callback.onOk(res, isAsap);
                if (dialog != null) {
                    dialog.dismiss();
                }
                return;

            } else if (id == R.id.dt_dlg_now_tv) {
                // The shortcuts count from curCalendar, the time taken at construction. For
                // example, +30 min adds 30*60*1000 = 1,800,000 ms.
                lastSelectedDtm = new Date(curCalendar.getTimeInMillis());

            } else if (id == R.id.dt_dlg_30min_tv) {
                lastSelectedDtm = new Date(curCalendar.getTimeInMillis() + 30*60*1000);

            }else if (id == R.id.dt_dlg_1hr_tv) {
                lastSelectedDtm = new Date(curCalendar.getTimeInMillis() + 60*60*1000);

            }else if (id == R.id.dt_dlg_2hr_tv) {
                lastSelectedDtm = new Date(curCalendar.getTimeInMillis() + 60*60*1000 * 2);

            }
            // Wheel indexes come from this calendar: hour index is HOUR-1, which gives -1 for 12
            // o'clock on the hour wheel that init makes cyclic. Minute and AM/PM indexes equal the
            // field values.
            calendar.setTime(lastSelectedDtm);
            hours.setCurrentItem(calendar.get(Calendar.HOUR)-1, true);
            mins.setCurrentItem(calendar.get(Calendar.MINUTE), true);
            ampm.setCurrentItem(calendar.get(Calendar.AM_PM), true);
            // Day index is the day-of-year difference from curCalendar. It wraps across the year
            // end: on Dec 31 (day 365 of 365), a time on Jan 1 gives 1-365 = -364, plus 365 = 1.
            int dayIdx = calendar.get(Calendar.DAY_OF_YEAR)-curCalendar.get(Calendar.DAY_OF_YEAR);
            day.setCurrentItem(dayIdx < 0 ? dayIdx + curCalendar.getActualMaximum(Calendar.DAY_OF_YEAR) : dayIdx, true);
            previewTrTextView.setTrText(getTimeForPreview(calendar));
            // Shortcut buttons confirm themselves. After 100 ms they run the OK branch with okBtn,
            // which reads the wheels again.
            if (id == R.id.dt_dlg_now_tv || id == R.id.dt_dlg_30min_tv || id == R.id.dt_dlg_1hr_tv || id == R.id.dt_dlg_2hr_tv) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        onClick(okBtn);
                    }
                }, 100);
            }
        }
    };

    /**
     * The whole dialog is built right away, so the context must allow layout inflation at
     * construction.
     */
    public DateTimeDlg(Context context) {
        this.context = context;
        init();
    }

    protected Context getContext() {
        return context;
    }

    @SuppressLint("InflateParams")
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without a parent; the dialog takes it as its content view below.
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.dialog_date_time, null);
        msgTV = (TrTextView) rootView.findViewById(R.id.dt_alert_msg_tv);
        hours = (WheelView) rootView.findViewById(R.id.dt_wheel_hour);
        // The values run 1..12, so the wheel index is always the hour minus 1.
        NumericWheelAdapter wheelAdapter = new NumericWheelAdapter(getContext(), 1, 12);
        wheelAdapter.setItemResource(R.layout.wheel_text_item);
        wheelAdapter.setItemTextResource(R.id.wheel_text_item_textview);
        hours.setViewAdapter(wheelAdapter);
        hours.setCyclic(true);
        hours.setVisibleItems(10);

        previewTrTextView = (TrRobotoTextView) rootView.findViewById(R.id.date_dime_preview);


        mins = (WheelView) rootView.findViewById(R.id.dt_wheel_mins);
        // The values run 0..59 and are shown with two digits, so the index equals the minute.
        wheelAdapter = new NumericWheelAdapter(getContext(), 0, 59, "%02d");
        wheelAdapter.setItemResource(R.layout.wheel_text_item);
        wheelAdapter.setItemTextResource(R.id.wheel_text_item_textview);
        mins.setViewAdapter(wheelAdapter);
        mins.setCyclic(true);
        mins.setVisibleItems(10);

        ampm = (WheelView) rootView.findViewById(R.id.dt_wheel_ampm);
        // Index 0 is AM and 1 is PM, the same as Calendar.AM_PM values.
        ArrayWheelAdapter<String> ampmAdapter = new ArrayWheelAdapter<String>(getContext(), new String[]{"AM", "PM"});
        ampmAdapter.setItemResource(R.layout.wheel_text_item);
        ampmAdapter.setItemTextResource(R.id.wheel_text_item_textview);
        ampm.setViewAdapter(ampmAdapter);
        ampm.setVisibleItems(10);

        // This wheel gets its adapter only in the show listener, where today's dates are built.
        day = (WheelView) rootView.findViewById(R.id.dt_wheel_day);
        day.setVisibleItems(10);

        okBtn = (TrButton) rootView.findViewById(R.id.dt_dlg_ok_btn);
        okBtn.setOnClickListener(onClickListener);

        rootView.findViewById(R.id.dt_dlg_now_tv).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.dt_dlg_30min_tv).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.dt_dlg_1hr_tv).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.dt_dlg_2hr_tv).setOnClickListener(onClickListener);

        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        // Transparent window background, so only the inflated layout is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // The first preview text uses the construction-time lastSelectedDtm, until show() and the
        // wheels update it.
        Calendar cal = Calendar.getInstance();
        cal.setTime(lastSelectedDtm);
        previewTrTextView.setTrText(getTimeForPreview(cal));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {

            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            // Runs on every show. It builds a fresh DayArrayAdapter, which rebuilds dateMap from
            // the current day and the static calendar's value at that moment.
            public void onShow(final DialogInterface dialog) {
                // Uses the configured locale's calendar to read the 12-hour fields of
                // lastSelectedDtm.
                Calendar calendar = Calendar.getInstance(getContext().getResources().getConfiguration().locale);
                calendar.setTime(lastSelectedDtm);
                hours.setCurrentItem(calendar.get(Calendar.HOUR) - 1);
                mins.setCurrentItem(calendar.get(Calendar.MINUTE));
                ampm.setCurrentItem(calendar.get(Calendar.AM_PM));
                day.setViewAdapter(new DayArrayAdapter(getContext()));
                Calendar tc = Calendar.getInstance();
                tc.setTime(new Date());
                int tDay = TimeUtils.getDayDiff(
                        calendar.getTime(),
                        tc.getTime());
                // The day index is clamped to the adapter's range. A date before today lands on
                // the "Today" row.
                day.setCurrentItem(Math.max(0, Math.min(day.getViewAdapter().getItemsCount() - 1, tDay)));
                // Listeners are added only after the initial positions are set.
                hours.addScrollingListener(onWheelScrollListener);
                mins.addScrollingListener(onWheelScrollListener);
                ampm.addScrollingListener(onWheelScrollListener);
                day.addScrollingListener(onWheelScrollListener);
            }
        });
    }

    /**
     * Converts the 12-hour wheels to HOUR_OF_DAY. 3 PM: index 2 gives 3+12 = 15. 12 PM: 12+0 = 12.
     * 12 AM: 12-12 = 0. The date part is copied from the midnight Date that dateMap holds for the
     * day index.
     */
    private Date getDateFromControl() {
        controlCalendar.setTime(lastSelectedDtm);
        int h = hours.getCurrentItem() + 1 +
                (ampm.getCurrentItem()==1 && (hours.getCurrentItem() + 1) != 12 ? 12 : 0) +
                (ampm.getCurrentItem()==0 && (hours.getCurrentItem() + 1) == 12 ? -12 : 0);
        if(h==24)
            h=0;
        controlCalendar.set(Calendar.HOUR_OF_DAY, h);
        controlCalendar.set(Calendar.MINUTE, mins.getCurrentItem());
        // dateMap must hold an entry for the current day index. The show listener fills it when it
        // creates the adapter.
        Date date = dateMap.get(day.getCurrentItem());
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        controlCalendar.set(Calendar.YEAR, c.get(Calendar.YEAR));
        controlCalendar.set(Calendar.MONTH, c.get(Calendar.MONTH));
        controlCalendar.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH));
        Logger.print(TAG,
                "getDateFromControl : currentDtm = " + lastSelectedDtm.toString() + ", calcDtm = "
                        + controlCalendar.getTime().toString()

        );
        // A side effect of every call, including validation during scrolling: the preview always
        // shows the value just computed.
        previewTrTextView.setTrText(getTimeForPreview(controlCalendar));
        return controlCalendar.getTime();
    }

    /**
     * Formatting is left to StringUtils.date2StringFull with this dialog's context.
     */
    private String getTimeForPreview(final Calendar cal) {
        return StringUtils.date2StringFull(getContext(), cal.getTime());
    }

    /**
     * Plain form: same as the three-argument show with forLater false.
     */
    public void show(Date dtm, Callback callback) {
        show(dtm, false, callback);
    }

    /**
     * Does nothing if no dialog exists. A null callback becomes a no-op SimpleCallback, and a null
     * date becomes now. Seconds and milliseconds are cleared, so all later comparisons are per
     * minute: 10:15:42.500 becomes 10:15:00.000.
     */
    public void show(final Date date, final boolean forLater, final Callback callback) {
        if (dialog != null) {
            this.callback = (callback == null) ? new SimpleCallback() : callback;
            this.lastSelectedDtm = (date == null) ? new Date() : date;
            this.forLater = forLater;
            Calendar c = Calendar.getInstance(getContext().getResources().getConfiguration().locale);
            c.setTime(lastSelectedDtm);
            c.set(Calendar.MILLISECOND, 0);
            c.set(Calendar.SECOND, 0);
            lastSelectedDtm = c.getTime();
            final Calendar c1 = Calendar.getInstance(getContext().getResources().getConfiguration().locale);
            c1.setTime(currentDtm);
            c1.set(Calendar.MILLISECOND, 0);
            c1.set(Calendar.SECOND, 0);
            currentDtm = c1.getTime();
            dialog.show();
            Point ds = new Point();
            DisplayUtils.getDisplaySize(dialog.getWindow().getWindowManager().getDefaultDisplay(), ds);
            // Full display width; -2 is ViewGroup.LayoutParams.WRAP_CONTENT for the height.
            dialog.getWindow().setLayout(ds.x, -2);
        }
    }

    /**
     * No-op callback used when show() gets null.
     */
    public class SimpleCallback implements Callback {

        public void onOk(Date dtm, boolean isAsap) {

        }
    }

    /**
     * Maps day-wheel index to that day's midnight Date. It is static, and every DayArrayAdapter
     * clears and refills it.
     */
    private static final SparseArray<Date> dateMap = new SparseArray<Date>();


    /**
     * Adapter for days
     */
    @SuppressLint("SimpleDateFormat")
    private static class DayArrayAdapter extends AbstractWheelTextAdapter {
        /**
         * Base length of the day list, increased in the constructor when the static calendar holds
         * a future time.
         */
        private int daysCount = 360;
        private Calendar absCalendar = Calendar.getInstance();

        protected DayArrayAdapter(Context context) {
            super(context, R.layout.wheel_item_day_layout, NO_RESOURCE);
            absCalendar.setTime(new Date());
            if (DateTimeDlg.calendar != null) {
                if (DateTimeDlg.calendar.getTime().getTime() > System.currentTimeMillis()) {
                    // Adds the whole days up to that future time plus one. A time 10.4 days ahead
                    // gives 10+1, so 371 days.
                    daysCount += (int) ((DateTimeDlg.calendar.getTime().getTime() - System.currentTimeMillis()) / 1000 / 60 / 60 / 24 + 1);
                }
            }
            initMap();
            setItemTextResource(R.id.wheel_item_day_layout_monthday);
        }

        /**
         * Starts at today's midnight. Each next index is one day later, for daysCount entries in
         * all.
         */
        private void initMap() {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.MILLISECOND, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.HOUR_OF_DAY, 0);
            dateMap.clear();
            if (dateMap.size() == 0 || !dateMap.get(0).equals(c.getTime())) {
                dateMap.append(0, c.getTime());
                for (int i = 1; i < daysCount; i++) {
                    // roll does not change larger fields, so rolling DAY_OF_YEAR on Dec 31 would
                    // go back to Jan 1 of the same year. This branch moves the year forward and
                    // sets Jan 1 instead.
                    if (c.get(Calendar.MONTH) == Calendar.DECEMBER && c.get(Calendar.DAY_OF_MONTH) == 31) {
                        c.roll(Calendar.YEAR, 1);
                        c.set(Calendar.MONTH, Calendar.JANUARY);
                        c.set(Calendar.DAY_OF_MONTH, 1);
                    } else {
                        c.roll(Calendar.DAY_OF_YEAR, 1);
                    }
                    dateMap.append(i, c.getTime());
                }
            }
        }

        /**
         * Row 0 shows "Today" with an empty weekday. Other rows show the default-locale weekday
         * abbreviation above a text such as "Mar 5".
         */
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            Date indexDate = dateMap.get(index);
            @SuppressWarnings("deprecation")
            View view = super.getItem(index, cachedView, parent);
            TrRobotoTextView weekday = (TrRobotoTextView) view.findViewById(R.id.wheel_item_day_layout_weekday);
            if (index == 0) {
                weekday.setTrText("");
            } else {
                DateFormat format = new SimpleDateFormat("EEE");
                weekday.setTrText(format.format(indexDate));
            }
            weekday.setTextColor(0xFF000000);
            TrRobotoTextView monthday = (TrRobotoTextView) view.findViewById(R.id.wheel_item_day_layout_monthday);
            if (index == 0) {
                monthday.setTrText("Today");
                monthday.setTextColor(0xFF000000);
            } else {
                DateFormat format = new SimpleDateFormat("MMM");
                DateFormat formatD = new SimpleDateFormat("d");
                monthday.setTrText(format.format(indexDate));
                // Adds the day-of-month to the month text set on the line above.
                monthday.setTrText(monthday.getText() + " " + formatD.format(indexDate));
                monthday.setTextColor(0xFF000000);
            }
            return view;
        }

        /**
         * Must match the number of dateMap entries that initMap wrote, or getItem would read a
         * missing index.
         */
        @Override
        public int getItemsCount() {
            return daysCount;
        }

        /**
         * Empty, because getItem fills the row views itself.
         */
        @Override
        protected CharSequence getItemText(int index) {
            return "";
        }

    }

    /**
     * Gets the chosen minute-precision Date, and whether it equals the construction-time current
     * minute.
     */
    public interface Callback {
        void onOk(Date dtm, boolean isAsap);
    }


}
