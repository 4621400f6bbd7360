package com.sellarel.jlimomapprototype.utils.anim.carmarker;

import com.sellarel.ws.obj.car.Ws_CarInfo;

/**
 * Called by AnimationItem when the car marker animation has finished.
 */
public interface AnimatorItemCallback {
    public void onAnimationFinished(Ws_CarInfo car);
}
