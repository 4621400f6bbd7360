package com.sellarel.jlimomapprototype.fragment;

/**
 * A fragment that gets the back button first.
 */
public interface IBackButtonHandler {
    /**
     * @return true when the fragment handled the event, false when the activity should handle it
     */
    public boolean handleBackButton();
}
