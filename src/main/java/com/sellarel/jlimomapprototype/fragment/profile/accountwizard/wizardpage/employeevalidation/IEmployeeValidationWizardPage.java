/*
 * Calls the employee presenter makes back to its page: reject the validation type, supply a
 * Context, set the profile.
 */
package com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.employeevalidation;

import android.content.Context;

import com.sellarel.ws.obj.profile.Ws_Profile;

public interface IEmployeeValidationWizardPage {
    void onRejectValidationType();

    Context getContext();

    void setProfile(Ws_Profile profile);
}
