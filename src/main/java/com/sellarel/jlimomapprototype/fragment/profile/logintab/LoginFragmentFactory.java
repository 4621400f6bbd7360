/*
 * Builds a new login tab view for a LoginTabType and attaches the caller's touch listener to it.
 * The private constructor allows only the static method to be used.
 */
package com.sellarel.jlimomapprototype.fragment.profile.logintab;

import android.content.Context;

public class LoginFragmentFactory {

    public enum LoginTabType {
        USERNAME, ACCOUNT_EMAIL, SOCIAL, PHONE_NUMBER,
        ACCOUNT_PHONE_NUMBER, ACCOUNT_EMPLOYEE_ID
    }

    private LoginFragmentFactory() {
    }

    public static LoginTab getLoginTab(Context context, LoginTabType loginTabType,
                                       LoginTab.OnViewTouchedListener onViewTouchedListener) {
        LoginTab res = null;
        // Each call creates a fresh tab. All six constants have a case, so the default throws only
        // for a constant added without one, and a null type fails in the switch.
        switch (loginTabType) {
            case ACCOUNT_EMAIL:
                res =  new AccountEmailLogin(context);
                break;
            case PHONE_NUMBER:
                res =  new PhoneNumberLogin(context);
                break;
            case SOCIAL:
                res =  new SocialLogin(context);
                break;
            case USERNAME:
                res =  new UsernameLogin(context);
                break;
            case ACCOUNT_PHONE_NUMBER:
                res =  new AccountPhoneNumberLogin(context);
                break;
            case ACCOUNT_EMPLOYEE_ID:
                res =  new AccountEmployeeIdLogin(context);
                break;
            default:
                throw new IllegalArgumentException();
        }

        res.setOnViewTouchedListener(onViewTouchedListener);
        return res;
    }
}
