/*
 * Plays a 100 ms system fade-in or fade-out on a view and sets its visibility, posting the work to
 * a Handler made with the instance. Visibility is set right after the animation starts, so a
 * faded-out view ends INVISIBLE and still takes up its layout space.
 */
package com.sellarel.jlimomapprototype.utils;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AnimateElementUtils {

	static String TAG = AnimateElementUtils.class.getCanonicalName();
	private Animation fadeAnimation;
	/**
	 * A Handler made with no arguments uses the Looper of the thread that creates the instance,
	 * and posted work runs on that thread.
	 */
	private Handler mHandler = new Handler();

	public void fadeElementIn(Context context, View view) {
		fadeAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		fadeAnimation.setDuration(100);
		// The runnable captures this local, so a later call that reassigns fadeAnimation does not
		// change which animation it starts.
		final Animation animation = fadeAnimation;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (view != null) {
					view.startAnimation(animation);
					view.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void fadeElementOut(Context context, View view) {
		fadeAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
		fadeAnimation.setDuration(100);
		final Animation animation = fadeAnimation;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (view != null) {
					view.startAnimation(animation);
					view.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

}
