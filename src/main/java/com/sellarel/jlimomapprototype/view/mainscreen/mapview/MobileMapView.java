package com.sellarel.jlimomapprototype.view.mainscreen.mapview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;

/**
 * This class is used as a wrapper for {@link MapView} in order to intercept {@link MotionEvent} actions.
 * IOW in this way we can detect user touches (event actions)
 */
@Deprecated
public class MobileMapView extends MapView {
	
	/**
	 * Tag usage for logging. By default is set to fully qualified name
	 */
	public static final String TAG = MobileMapView.class.getCanonicalName();
	
	/**
	 * One stateless no-op instance is shared by every view.
	 */
	private static final MobileMapViewCallback SIMPLE_MOBILE_MAP_VIEW_CALLBACK = new SimpleMobileMapViewCallback();
			
	/**
	 * Never null: it starts as the no-op, and the setter maps null back to it. This lets
	 * dispatchTouchEvent call it without a check.
	 */
	private MobileMapViewCallback mobileMapViewCallback = SIMPLE_MOBILE_MAP_VIEW_CALLBACK;
	
	
	public MobileMapView(Context context) {
		super(context);
	}

	public MobileMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
    }

    public MobileMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public MobileMapView(Context context, GoogleMapOptions options) {
		super(context, options);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The callback sees every event before the map handles it, including events the map then
		// consumes. It cannot block them, because the return value comes only from super.
		this.mobileMapViewCallback.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}
	
	public void setMobileMapViewCallback(MobileMapViewCallback callback) {
		if (callback == null) {
			this.mobileMapViewCallback = SIMPLE_MOBILE_MAP_VIEW_CALLBACK;
		}
		else {
			this.mobileMapViewCallback = callback;
		}
	}
	
	public static interface MobileMapViewCallback {
		public void onTouchEvent(MotionEvent event);
	}

	public static class SimpleMobileMapViewCallback implements MobileMapViewCallback {
		
		public void onTouchEvent(MotionEvent event) { }
		
	}
	
}
