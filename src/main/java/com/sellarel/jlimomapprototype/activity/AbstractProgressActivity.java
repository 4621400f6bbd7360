/*
 * Base activity that draws two kinds of progress overlay inside a layout supplied by the subclass.
 * One is a fading message that pulses by restarting an alpha animation set each time it ends. The
 * other is a progress bar with an optional countdown run by a java.util.Timer on a background
 * thread, which posts text updates and the timeout callback back through a Handler. currentMsg and
 * isProgressTimerRunning are shared by the show methods and hideProgress. A show call that repeats
 * the current message is ignored while the flag is set, and hideProgress clears both so the same
 * message can be shown again.
 */
package com.sellarel.jlimomapprototype.activity;

import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sellarel.jlimomapprototype.utils.DisplayUtils;
import com.sellarel.jlimomapprototype.utils.Logger;
import com.sellarel.jlimomapprototype.view.TrTextView;

import java.util.Timer;
import java.util.TimerTask;

public abstract class AbstractProgressActivity extends ActionBarActivity implements IProgressActivity
{
	public static final String TAG = AbstractProgressActivity.class.getCanonicalName();
	
	private Timer  progressTimer;
	/**
	 * Volatile because the Timer thread reads and writes it while the UI thread also sets it.
	 */
	private volatile boolean isProgressTimerRunning = false;
	/**
	 * Bound to the looper of the thread that constructs the activity. Timer and animation
	 * callbacks post through it so that views are touched on that thread.
	 */
	private Handler handler = new Handler();
	private String currentMsg = null;
	private boolean isShowingCountdownProgress = false;
	private AnimationSet fadingAnimSet = null;
	
	@Override
	public void showFadingProgress(final String msg, int fadeDelay)
	{
		// Runs only when both fading views exist and the message is new or nothing is marked as
		// running.
		if (getFadingTV() != null && getFadingProgressLayout() != null &&
				(currentMsg == null || !currentMsg.equals(msg) || !isProgressTimerRunning))
		{
			currentMsg = msg;
			getFadingProgressLayout().setVisibility(View.VISIBLE);
			getFadingTV().setTrText(msg);
			
			// Removing and re-adding the progress layout places it last among the root's children,
			// drawn above them. It gets new params: the root's current width and 150 dp of height.
			getRootLayout().removeView(getProgressLayout());
			getProgressLayout().setLayoutParams(new RelativeLayout.LayoutParams(getRootLayout().getWidth(), 
			                                    (int) DisplayUtils.dp2pixel(AbstractProgressActivity.this, 150)));
			
			getRootLayout().addView(getProgressLayout());
			if (getProgressLayoutTV() != null)
			{
				getProgressLayoutTV().setVisibility(View.GONE);
			}
			if (getProgressCountdownTV() != null)
			{
				getProgressCountdownTV().setVisibility(View.GONE);
			}
			if (getProgressBar() != null)
			{
				getProgressBar().setVisibility(View.GONE);
			}
			if (getProgressLayout() != null)
			{
				getProgressLayout().setVisibility(View.VISIBLE);
			}
			
			
			// In the set, "in" raises alpha from 0.2 to 1.0 over the first fadeDelay ms and "out"
			// lowers it again over the next fadeDelay ms. With fadeDelay 1000, one pulse lasts 2
			// s.
			Animation in = new AlphaAnimation(0.2f, 1.0f);
			in.setDuration(fadeDelay);
			in.setFillAfter(true);
			
			Animation out = new AlphaAnimation(1.0f, 0.2f);
			out.setDuration(fadeDelay);
			out.setStartOffset(fadeDelay);
			out.setFillAfter(true);
			
			// Stops any countdown timer. The running flag is then reused to mean that the fading
			// loop is active.
			if (progressTimer != null)
			{
				progressTimer.cancel();
			}
			isProgressTimerRunning = true;
			fadingAnimSet = new AnimationSet(true);
			fadingAnimSet.setFillAfter(true);

			fadingAnimSet.addAnimation(out);
			fadingAnimSet.addAnimation(in);
			
			fadingAnimSet.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
					Logger.print(TAG, "On animation start");
				}
				
				@Override
				public void onAnimationRepeat(Animation animation)
				{
					Logger.print(TAG, "On animation repeat");
				}
				
				@Override
				public void onAnimationEnd(Animation animation)
				{
					Logger.print(TAG, "On animation end");
					// The restart is posted to the handler. It happens only while the flag is set
					// and fadingAnimSet is non-null, so hideProgress or showProgress ends the loop
					// by clearing either one.
					handler.post(new Runnable()
					{
						
						@Override
						public void run()
						{
							TrTextView fadingTv = getFadingTV();
							if (fadingTv != null && isProgressTimerRunning && fadingAnimSet != null)
							{
								Logger.print(TAG, "Doing animation repeat");
								fadingTv.startAnimation(fadingAnimSet);
							}else
							{
								Logger.print(TAG, "Animation finished");
							}
						}
					});
				}
			});
			
			getFadingTV().startAnimation(fadingAnimSet);
		}
	}

	@Override
	public void showProgress(final String msg, final int delaySec, final ProgressCallback callback)
	{
		if (currentMsg == null || !currentMsg.equals(msg) || !isProgressTimerRunning)
		{
			
			currentMsg = msg;
			if (getFadingProgressLayout() != null)
			{
				// Cancelling and nulling the set makes the pending repeat in onAnimationEnd skip.
				if (fadingAnimSet != null)
				{
					fadingAnimSet.cancel();
					fadingAnimSet = null;
				}
				getFadingProgressLayout().setVisibility(View.GONE);
			}
			
		
			Logger.print(TAG, "showProgess was called for message " + msg  + " and delay = " + delaySec);
			// showProgress uses the root, progress layout, its text view and the countdown view
			// without null checks, so the subclass must supply them here.
			getRootLayout().removeView(getProgressLayout());
	
			getProgressLayoutTV().setTrText(msg);
			getProgressLayout().setLayoutParams(new RelativeLayout.LayoutParams(getRootLayout().getWidth(), (int) DisplayUtils.dp2pixel(this, 150)));
			
			getRootLayout().addView(getProgressLayout());
			if (getProgressBar() != null)
			{
				getProgressBar().setVisibility(View.VISIBLE);
			}
			if (getProgressLayoutTV() != null)
			{
				getProgressLayoutTV().setVisibility(View.VISIBLE);
			}
			
			if (delaySec > 0)
			{
				isShowingCountdownProgress = true;
				getProgressCountdownTV().setTrText("");
				getProgressCountdownTV().setVisibility(View.VISIBLE);
				
				if (progressTimer != null)
				{
					if (isProgressTimerRunning)
					{
						progressTimer.cancel();
						isProgressTimerRunning = false;
					}
					progressTimer = null;
				}
				progressTimer = new Timer();
				isProgressTimerRunning = true;
				// The first run happens at once, then one every 2000 ms, and each run counts down
				// by one. For delaySec 3, the display shows 2 at 0 s, 1 at 2 s and 0 at 4 s, and
				// onTimeout is then posted. The timeout thus comes (delaySec - 1) × 2 s after the
				// call.
				progressTimer.schedule(new TimerTask()
				{
					int secondsHave = delaySec;
					@Override
					public void run()
					{
						Logger.print(TAG, "Progress timer secondsHave = " + secondsHave);
						
						if (isProgressTimerRunning)
						{
							secondsHave--;
							
							if (secondsHave >= 0)
							{
								handler.post(new Runnable()
								{
									
									@Override
									public void run()
									{
										getProgressCountdownTV().setTrText(String.valueOf(secondsHave));
										getProgressCountdownTV().invalidate();
									}
								});
							}
							
							// Clearing the flag first makes any run still queued do nothing; the
							// callback is posted so that it runs on the handler's thread.
							if (secondsHave == 0 && isProgressTimerRunning)
							{
								isProgressTimerRunning = false;
								progressTimer.cancel();
								
								if (callback != null)
								{
									handler.post(new Runnable()
									{
										
										@Override
										public void run()
										{
											callback.onTimeout();
										}
									});
								}
							}
						}
						
					}
				}, 0, 2000);
			}else
			{
				// No timer is started, any earlier countdown is cancelled and the running flag is left as it was.
				isShowingCountdownProgress = false;
				if (progressTimer != null)
				{
					progressTimer.cancel();
				}
				getProgressCountdownTV().setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void hideProgress()
	{
		// Resets every shared field, so the next show call is never skipped as a duplicate.
		getRootLayout().removeView(getProgressLayout());
		if (progressTimer != null)
		{
			progressTimer.cancel();
			
		}
		isProgressTimerRunning = false;
		
		if (getFadingTV() != null)
		{
			if (fadingAnimSet != null)
			{
				fadingAnimSet.cancel();
				fadingAnimSet = null;
			}
			getFadingProgressLayout().setVisibility(View.GONE);
		}
		isShowingCountdownProgress = false;
		currentMsg = null;
	}
	
	@Override
	public boolean isShowingCountDownProgress()
	{
		return isShowingCountdownProgress;
	}
	protected abstract RelativeLayout getRootLayout();
	protected abstract RelativeLayout getProgressLayout();
	protected abstract TrTextView getProgressCountdownTV();
	protected abstract TrTextView getProgressLayoutTV();
	protected abstract ProgressBar getProgressBar();
	protected abstract RelativeLayout getFadingProgressLayout();
	protected abstract TrTextView getFadingTV();
}
