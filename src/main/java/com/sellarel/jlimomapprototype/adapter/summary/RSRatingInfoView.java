/*
 * Shows a reservation's rating on a five-star RatingBarView, filled from its job info each time
 * setReservation is called.
 */
package com.sellarel.jlimomapprototype.adapter.summary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.view.RatingBarView;
import com.sellarel.jlimomapprototype.view.TrRobotoTextView;

public class RSRatingInfoView extends RelativeLayout {
    private String TAG = RSRatingInfoView.class.getCanonicalName();
    private Reservation reservation;
    private RatingBarView ratingBar;
    private TrRobotoTextView tvRating;
    private RelativeLayout rootView;

    public RSRatingInfoView(Context context) {
        super(context);
        init();
    }

    public RSRatingInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RSRatingInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Fixes the bar's maximum at five before any rating is applied.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = (RelativeLayout) inflater.inflate(R.layout.rs_rating_info_layout, this);

        ratingBar = (RatingBarView) rootView.findViewById(R.id.rs_rating_info_ratingbar);
        ratingBar.setMaxRating(5);
        tvRating = (TrRobotoTextView) rootView.findViewById(R.id.rs_rating_info_label);
    }

    public void setReservation(Reservation r) {
        reservation = r;
        buildRatingInfoUI();
    }

    /**
     * Skips the update when the reservation or its job info is null, so the bar keeps its earlier
     * rating, and setReservation(null) does not reset it.
     */
    private void buildRatingInfoUI() {
        if (reservation != null && reservation.getJobInfo() != null) {
            Logger.print(TAG, "RATING: " + reservation.getJobInfo().getRating());
            ratingBar.setRating(reservation.getJobInfo().getRating());
        }
    }

    /**
     * rootView is this view itself, because inflate with this as root returns the root. Only its
     * own clickable flag is cleared, and child views keep their own click handling.
     */
    public void disableView() {
        rootView.setClickable(false);
    }
}
