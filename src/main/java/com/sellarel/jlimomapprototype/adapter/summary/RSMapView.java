/*
 * A map image area with a progress spinner for a reservation summary item. showProgress switches
 * between the spinner and the image. The caller supplies the bitmap through setImageView, and
 * recycle drops it from the view when the list item is reused.
 */
package com.sellarel.jlimomapprototype.adapter.summary;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.IRecyclable;
import com.sellarel.jlimomapprototype.R;

/**
 * Map image view for Reservation Summary Item in ListView
 */
public class RSMapView extends RelativeLayout implements IRecyclable {

    private ProgressBar progressBar;
    private ImageView imageView;

    public RSMapView(Context context) {
        super(context);
        init();
    }

    public RSMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RSMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.rs_map_image_layout, this);

        progressBar = (ProgressBar) rootView.findViewById(R.id.rs_map_progress);
        imageView = (ImageView) rootView.findViewById(R.id.rs_map_image);
    }

    /**
     * Passing null clears the image.
     */
    public void setImageView(Bitmap bmp) {
        imageView.setImageBitmap(bmp);
    }

    /**
     * Exactly one of the image and the spinner is visible after each call.
     */
    public void showProgress(boolean show) {
        imageView.setVisibility(show? GONE : VISIBLE);
        progressBar.setVisibility(show? VISIBLE : GONE);
    }


    @Override
    public void recycle() {
        if (imageView != null) {
            imageView.setImageBitmap(null);
        }
    }
}
