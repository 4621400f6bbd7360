/*
 * Base fragment for account-wizard pages that passes messages, progress, title changes and the
 * create-profile request on to the hosting activity. Each helper reads getActivity() when it is
 * called. It acts only when an activity is attached and implements the needed interface, and
 * otherwise does nothing. Subclasses supply an identifying tag through getFragmentTag.
 */
package com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.sellarel.jlimomapprototype.activity.IProgressActivity;
import com.sellarel.jlimomapprototype.activity.profile.IProfileActivity;
import com.sellarel.jlimomapprototype.utils.reservation.ToastUtils;

import java.util.List;

public abstract class AbstractWizardPage extends Fragment {


    /**
     * Tag that identifies the page; each subclass in this document returns its own canonical class
     * name.
     */
    public abstract String getFragmentTag();

    protected void showMessage(String msg) {
        Activity activity = getActivity();
        if (activity != null) {
            ToastUtils.showNotification(activity, msg, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Does nothing when the host does not implement IProgressActivity, so a page still runs inside
     * other activities.
     */
    protected void showProgress(String msg) {
        Activity activity = getActivity();
        if (activity != null && activity instanceof IProgressActivity) {
            ((IProgressActivity) activity).showProgress(msg, 0, null);
        }
    }

    protected void hideProgress() {
        Activity activity = getActivity();
        if (activity != null && activity instanceof IProgressActivity) {
            ((IProgressActivity) activity).hideProgress();
        }
    }

    protected void openCreateProfilePage() {
        Activity activity = getActivity();
        if (activity != null && activity instanceof IProfileActivity) {
            ((IProfileActivity) activity).openCreateProfilePage();
        }
    }

    protected void setTitle(String title) {
        Activity activity = getActivity();
        if (activity != null && activity instanceof IProfileActivity) {
            ((IProfileActivity) activity).setActivityTitle(title);
        }
    }

    /**
     * Needs an attached activity, because it reads the input-method service from getActivity()
     * directly; each view's window token is passed in turn.
     */
    protected void hideKeyboard(List<View> viewList) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        for (View v : viewList) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

}
