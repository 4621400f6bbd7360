/*
 * Creates an AnimationItem with a new map marker for one car. The marker is placed at the car's
 * previous position and bearing, faded in, and handed to the item together with the callback.
 * Unless doNotAnimate is set, updateAndAnimate then builds the path to the latest coordinates, and
 * the path starts playing only when animateCarsOnTheMap is true.
 */
package com.sellarel.jlimomapprototype.utils.anim.carmarker;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.IconUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.ws.obj.car.Ws_CarInfo;

public class AnimationItemFactory {

    public static final String TAG = AnimationItemFactory.class.getCanonicalName();
    
    private AnimationItemFactory() {
    }

    public static AnimationItem getAnimationItem(Context context, Ws_CarInfo carInfo, GoogleMap map, 
            String carClassCdIconOverride,            
            boolean animateCarsOnTheMap, 
            AnimatorItemCallback callback, 
            boolean doNotAnimate) { 
        
        Logger.print(TAG, "getAnimationItem was called");
        AnimationItem item = new AnimationItem();                
        // Every icon is loaded scaled to a height of 40 dp; the default car_marker.png is the
        // fallback.
        Bitmap carIconDefault = IconUtils.loadIcon(context, "car_marker.png", 0, (int) DisplayUtils.dp2pixel(context, 40.0F), IconUtils.ScaleMode.BY_HEIGHT);        
        Bitmap carIcon = IconUtils.loadIcon(context, AnimationItemUtils.getCarClassIconName(carInfo.getCarClass()), 0, (int) DisplayUtils.dp2pixel(context, 40.0F), IconUtils.ScaleMode.BY_HEIGHT);
        Bitmap carIconOverride = null;
        // The override icon is loaded only when an override class code is given and the app's init
        // parameters allow overriding.
        if (carClassCdIconOverride != null) {
            if (AppState.getInitParameters(context).isOverrideCarMarkerIcon()) {                
                carIconOverride = IconUtils.loadIcon(context, AnimationItemUtils.getCarClassIconName(carClassCdIconOverride), 0, (int) DisplayUtils.dp2pixel(context, 40.0F), IconUtils.ScaleMode.BY_HEIGHT);
            }            
        }
        
        MarkerOptions options = new MarkerOptions();
        // Icon priority: the override first, then the car-class icon, then the default when the
        // class icon is null.
        options.icon(BitmapDescriptorFactory.fromBitmap(carIconOverride == null ? 
                carIcon == null ? carIconDefault : carIcon : carIconOverride));        
        options.position(new LatLng(carInfo.getPrevLat(), carInfo.getPrevLng()));
        // A centered anchor makes the marker rotate around the car's middle.
        options.anchor(0.5f, 0.5f);
        options.rotation((float) carInfo.getBearing());
        Marker marker = map.addMarker(options);
        MarkerAnimation.fadeMarkerIn(marker);
        item.setMarker(marker);        
        item.setAnimatorItemCallback(callback);
        
        if (!doNotAnimate) {
            item.updateAndAnimate(carInfo, animateCarsOnTheMap);
        }
                
        return item;
    }
    
}
