package com.sellarel.jlimomapprototype.activity.reservation;

public interface IProgressActivity2 {

    void showProgress();

    void hideProgress();

    /**
     * Variant of hideProgress that, when forced, hides the progress whatever requests are still
     * outstanding.
     */
    void hideProgress(boolean force);
}
