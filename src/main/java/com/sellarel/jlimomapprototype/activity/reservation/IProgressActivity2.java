package com.sellarel.jlimomapprototype.activity.reservation;

public interface IProgressActivity2 {

    void showProgress();

    void hideProgress();

    /**
     * Variant of hideProgress that also reports whether the finished work succeeded.
     */
    void hideProgress(boolean success);
}
