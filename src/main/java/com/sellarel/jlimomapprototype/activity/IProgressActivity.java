/*
 * Contract for activities that show progress: a timed variant that reports expiry through
 * ProgressCallback.onTimeout, a fading variant, and hideProgress.
 */
package com.sellarel.jlimomapprototype.activity;

public interface IProgressActivity {

    public void showProgress(String message, int timeoutSeconds,
                             ProgressCallback progressCallback);

    public void showFadingProgress(String message, int fadeDelay);

    public boolean isShowingCountDownProgress();

    public void hideProgress();

    public interface ProgressCallback {
        void onTimeout();
    }
}
