/*
 * Shows a reservation's driver and car in an inflated panel. setData reads the car info from the
 * reservation's job info into the name, car, plate, base or car-number and rating views. It also
 * picks between the driver bitmap, a placeholder icon and a progress spinner; setDriverPicture
 * repeats only that image choice so the picture can be refreshed on its own. Settings from
 * AppState's init parameters decide which fields show, both at construction and in setData.
 * onMeasure pins the panel's height, and an optional action listener is handed out through
 * getCallback with a no-op fallback.
 */
package com.sellarel.jlimomapprototype.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.IRecyclable;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.ws.obj.car.Ws_CarInfoExt;

/**
 * A view which shows driver details.
 */
public class DriverPanelRelativeLayout2 extends RelativeLayout implements IRecyclable {
    public static String TAG = com.sellarel.jlimomapprototype.view.DriverPanelRelativeLayout2.class.getCanonicalName();
    private ImageView driverImage;
    private TrRobotoTextView driverNameTV;
    private TrRobotoTextView carTV;
    private TrRobotoTextView carPlateTV;
    private TrRobotoTextView ratingTV;
    private RatingBarView ratingRB;
    private TrRobotoTextView baseTV;
    private TrTextView carNumberTV;
    private DriverPanelActionListener callback;
    /**
     * Car info of the last reservation that carried it; a later setData without car info leaves it
     * unchanged.
     */
    private Ws_CarInfoExt ci;

    /**
     * This listener will receive call back
     */
    public interface DriverPanelActionListener {

        void onCallOrTextDriver();

        void onCallDriver();
    }

    /**
     * Returned by getCallback while no callback is set, so callers can invoke it without a null
     * check.
     */
    private DriverPanelActionListener DEFAULT_CALLBACK = new DriverPanelActionListener() {
        @Override
        public void onCallOrTextDriver() {

        }

        @Override
        public void onCallDriver() {

        }
    };

    private ProgressBar pbImage;

    public DriverPanelRelativeLayout2(Context context) {
        super(context);
        init();
    }

    public DriverPanelRelativeLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DriverPanelRelativeLayout2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the layout with this view as root, so the children attach directly to this panel,
     * then looks them up; every constructor runs this once. The rating starts at 5 of 5 until
     * setData supplies a real value.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.driver_panel_layout_2, this);
        driverImage = (ImageView) rootView.findViewById(R.id.dpl_driver_iv);
        pbImage = (ProgressBar) rootView.findViewById(R.id.dpl_progress_bar);
        pbImage.setIndeterminate(true);
        driverNameTV = (TrRobotoTextView) rootView.findViewById(R.id.dpl_driver_name_tv);
        carTV = (TrRobotoTextView) rootView.findViewById(R.id.dpl_driver_car_tv);
        carPlateTV = (TrRobotoTextView) rootView.findViewById(R.id.dpl_driver_car_plate_tv);
        baseTV = (TrRobotoTextView) rootView.findViewById(R.id.dpl_driver_car_base_num_tv);
        carNumberTV = (TrTextView) rootView.findViewById(R.id.dpl_driver_car_number_tv);
        ratingTV = (TrRobotoTextView) rootView.findViewById(R.id.dpl_driver_rating_tv);
        ratingRB = (RatingBarView) rootView.findViewById(R.id.dpl_driver_rating_rb);
        ratingRB.setMaxRating(5);
        ratingRB.setRating(5f);
        ratingTV.setTrText("5");
        driverImage.setVisibility(View.INVISIBLE);
        if (this.getContext() != null) {

            // INVISIBLE keeps the plate's space in the layout; the plate is hidden unless the init
            // parameters enable it.
            if (!AppState.getInitParameters(getContext()).isMobileShowCarPlate()) {
                carPlateTV.setVisibility(View.INVISIBLE);

            }

            if (AppState.getInitParameters(getContext()).isMobileHideDriverName()) {
                driverNameTV.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * A loaded driver bitmap wins. Without one, an image call count of 2 or more shows the
     * placeholder icon from the assets, while a count of 0 or 1 shows the spinner and hides the
     * picture. The reservation must not be null.
     */
    public void setDriverPicture(Reservation r) {

        if (r.getDriverImage() != null) {
            pbImage.setVisibility(View.INVISIBLE);
            driverImage.setImageBitmap(r.getDriverImage());
            driverImage.setVisibility(View.VISIBLE);
        } else {
            if (r.getImageCallCount() >= 2) {
                pbImage.setVisibility(View.INVISIBLE);
                driverImage.setImageBitmap(IconUtils.loadIcon(getContext(), "no_profile_image.png"));
                driverImage.setVisibility(View.VISIBLE);

            } else {
                pbImage.setVisibility(View.VISIBLE);
                driverImage.setVisibility(View.INVISIBLE);
            }

        }
    }

    public void setData(Reservation r) {
        Log.e(TAG, "SET DATA");

        // Only a reservation with job info and car info fills the fields; anything else, null
        // included, takes the clearing branch below.
        if (r != null && r.getJobInfo() != null && r.getJobInfo().getCarInfo() != null) {
            ci = r.getJobInfo().getCarInfo();
            driverNameTV.setTrText(ci.getDriverName() == null ? "" : ci.getDriverName());
            // Missing parts drop out: year 2018, make Ford and colour null give "2018 Ford ",
            // while year null, make Ford and colour Black give "Ford Black".
            carTV.setTrText((ci.getMakeYear() == null ? "" : ci.getMakeYear() + " ") + (ci.getMake() == null ? "" : ci.getMake()) + " " + (ci.getColor() == null ? "" : ci.getColor()));
            carPlateTV.setTrText(ci.getPlate() == null ? "" : ci.getPlate());
            baseTV.setTrText((ci.getCompName() == null ? "" : ci.getCompName()) + " " + (ci.getTlcBaseNumber() == null ? "" : ci.getTlcBaseNumber()));
            // Company name and car id are joined by a dash, so ABC and 12 give "ABC-12"; without a
            // car id the text is empty even when a company name exists.
            carNumberTV.setTrText(ci.getCarId() == null ? "" : ((ci.getCompName() == null ? "" : ci.getCompName()) + "-" + ci.getCarId()));
            ratingTV.setTrText(String.valueOf(r.getJobInfo().getCarInfo().getDriverRating()));

            ratingRB.setRating(r.getJobInfo().getCarInfo().getDriverRating());


            if (r.getDriverImage() != null) {
                pbImage.setVisibility(View.INVISIBLE);
                driverImage.setImageBitmap(r.getDriverImage());
                driverImage.setVisibility(View.VISIBLE);
            } else {
                if (r.getImageCallCount() >= 2) {
                    pbImage.setVisibility(View.INVISIBLE);
                    driverImage.setImageBitmap(IconUtils.loadIcon(getContext(), "no_profile_image.png"));
                    driverImage.setVisibility(View.VISIBLE);

                } else {
                    pbImage.setVisibility(View.VISIBLE);
                    driverImage.setVisibility(View.INVISIBLE);
                }

            }


            // Exactly one of car number and base info shows; GONE removes the other from the
            // layout.
            if (AppState.getInitParameters(this.getContext()).isShowCarNumberInsteadOfBaseInfo()) {
                carNumberTV.setVisibility(View.VISIBLE);
                baseTV.setVisibility(View.GONE);

            } else {
                carNumberTV.setVisibility(View.GONE);
                baseTV.setVisibility(View.VISIBLE);

            }
        } else {
            // Clears the text views and sets the rating bar to 0; the picture and the car number
            // keep their previous state.
            driverNameTV.setTrText("");
            carTV.setTrText("");
            carPlateTV.setTrText("");
            baseTV.setTrText("");
            ratingTV.setTrText("");
            ratingRB.setRating(0f);

        }
        // postInvalidate may be called from any thread and schedules a redraw on the UI thread.
        postInvalidate();

    }


    /**
     * Forces the layout params to the full width from the spec and a fixed height before the
     * normal measure runs. The height is the value DisplayUtils.dp2pixel gives for 140 when the
     * isTablet resource is true, or for 120 otherwise.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int image_h;
        int view_w = MeasureSpec.getSize(widthMeasureSpec);
        int view_h = MeasureSpec.getSize(heightMeasureSpec);
        if (getResources().getBoolean(R.bool.isTablet)) {
            image_h = (int) DisplayUtils.dp2pixel(getContext(), 140f);
        } else {
            image_h = (int) DisplayUtils.dp2pixel(getContext(), 120f);
        }
        getLayoutParams().height = image_h;
        getLayoutParams().width = view_w;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    /**
     * Drops the image view's bitmap reference; a later setData or setDriverPicture sets a picture
     * again.
     */
    @Override
    public void recycle() {
        if (driverImage != null) {
            driverImage.setImageBitmap(null);
        }

    }

    public DriverPanelActionListener getCallback() {
        return callback == null ? DEFAULT_CALLBACK : callback;
    }

    public void setCallback(DriverPanelActionListener callback) {
        this.callback = callback;
    }
}
