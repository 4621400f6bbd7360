/*
 * Contract for a login tab view: its title, view, touch listener, locking, lifecycle hooks and
 * keyboard hiding, as built by the factory.
 */
package com.sellarel.jlimomapprototype.fragment.profile.logintab;

import android.view.View;

public interface LoginTab {

    String getTitle();

    View getView();

    void setOnViewTouchedListener(OnViewTouchedListener onViewTouchedListener);

    void lockView(boolean lock);

    void onResume();

    void onPause();

    void hideKeyboard();

    public interface OnViewTouchedListener {
        void onViewTouched(LoginTab loginTab, boolean isTouched);
    }
}
