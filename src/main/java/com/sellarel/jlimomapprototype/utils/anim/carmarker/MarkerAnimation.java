/*
 * Fades a marker in or out by animating its alpha over 100 ms. The fade-out also removes the
 * marker from the map once the alpha reaches zero.
 */
package com.sellarel.jlimomapprototype.utils.anim.carmarker;

import com.google.android.gms.maps.model.Marker;
import com.nineoldandroids.animation.ValueAnimator;

public class MarkerAnimation {    
    static String TAG = MarkerAnimation.class.getCanonicalName();

    public static void fadeMarkerIn(final Marker marker) {
        // The fade starts at alpha 0 whatever the marker's current alpha is.
        final ValueAnimator ani = ValueAnimator.ofFloat(0.0f, 1.0f);
        ani.setDuration(100);
        ani.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                marker.setAlpha((Float) animation.getAnimatedValue());
            }            
        });        
        ani.start();
    }
    
    public static void fadeMarkerOut(final Marker marker) {
        final ValueAnimator ani = ValueAnimator.ofFloat(1.0f, 0.0f);
        ani.setDuration(100);
        ani.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){            
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                marker.setAlpha((Float) animation.getAnimatedValue());
                // The removal fires on the frame whose value is exactly 0, the end value of the
                // 1-to-0 animation, so the marker stays until the fade completes.
                if ((Float) animation.getAnimatedValue() == 0) {                    
                    marker.remove();
                }
            }            
        });        
        ani.start();
    }

}
