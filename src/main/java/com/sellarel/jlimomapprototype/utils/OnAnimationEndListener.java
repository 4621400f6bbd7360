package com.sellarel.jlimomapprototype.utils;

/**
 * Called once an animation has finished.
 */
public interface OnAnimationEndListener {
    public void onAnimationEnd();
}
