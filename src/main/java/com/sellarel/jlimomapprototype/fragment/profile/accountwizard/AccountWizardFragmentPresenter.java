/*
 * Drives the wizard's sequence of validation types. It keeps the account id, the server's type
 * list and the type now shown, moves forward on showNextValidationType and back on
 * onBackButtonPressed, and asks the fragment to show the page for each type. setValidationTypes
 * must run before either move, since both read the stored list.
 */
package com.sellarel.jlimomapprototype.fragment.profile.accountwizard;

import com.sellarel.ws.obj.payment.account.Ws_AccountValidationTypes;
import com.sellarel.ws.obj.payment.account.Ws_AccountValidationTypes.AccountValidationType;

public class AccountWizardFragmentPresenter implements IAccountWizardFragmentPresenter {

    private String accountId;
    private Ws_AccountValidationTypes validationTypes;
    /**
     * Null until the first type starts, and null again after stepping back from the first type.
     */
    private AccountValidationType currentType = null;
    private final IAccountWizardFragment fragment;

    public AccountWizardFragmentPresenter(IAccountWizardFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void setValidationTypes(String accountId, Ws_AccountValidationTypes types) {
        this.accountId = accountId;
        this.validationTypes = types;
    }

    @Override
    public void onBackButtonPressed() {
        AccountValidationType prevType = getPrevType();
        currentType = prevType;
    }

    /**
     * Example: for [EMAIL_DOMAIN, PASSWORD], a null current type yields EMAIL_DOMAIN and
     * EMAIL_DOMAIN yields PASSWORD. PASSWORD, being last, leaves res null, so the fragment is told
     * no types are left.
     */
    private AccountValidationType getNextType() {
        AccountValidationType res = null;
        if (validationTypes.getAccountValidationTypes() != null && !validationTypes.getAccountValidationTypes().isEmpty()) {
            if (currentType != null) {
                boolean currTypeFound = false;
                for (AccountValidationType accountValidationType : validationTypes.getAccountValidationTypes()) {
                    if (currTypeFound) {
                        res = accountValidationType;
                        break;
                    }
                    // Compared with ==, which for enum constants is equality.
                    if (accountValidationType == currentType)
                        currTypeFound = true;
                }
            } else {
                res = validationTypes.getAccountValidationTypes().get(0);
            }
        }
        return res;
    }

    /**
     * The loop starts at index 1, so the first type, like a null current type, gives null. For
     * [EMAIL_DOMAIN, PASSWORD] with PASSWORD current, it returns EMAIL_DOMAIN.
     */
    private AccountValidationType getPrevType() {
        AccountValidationType res = null;
        if (validationTypes.getAccountValidationTypes() != null && !validationTypes.getAccountValidationTypes().isEmpty()) {
            if (currentType != null) {
                for (int i = 1; i < validationTypes.getAccountValidationTypes().size(); i++) {
                    AccountValidationType typeToCheck = validationTypes.getAccountValidationTypes().get(i);
                    if (typeToCheck == currentType) {
                        res = validationTypes.getAccountValidationTypes().get(i - 1);
                        break;
                    }
                }
            }
        }
        return res;
    }

    @Override
    public void showNextValidationType() {
        AccountValidationType nextType = getNextType();
        if (nextType == null) {
            fragment.onNoMoreTypesLeft();
        } else {
            startValidationType(nextType);
        }
    }

    private void startValidationType(AccountValidationType validationType) {
        // Set before dispatching so that a skipped EMPLOYEE type still counts as current and the
        // recursive call moves past it.
        currentType = validationType;

        switch (validationType) {
            case EMAIL_DOMAIN:
                fragment.showAccountEmailDomainValidationPage(accountId);
                break;
            case EMPLOYEE:
                // With no employee validation types there is nothing to ask, so the type is
                // skipped and the next one starts in its place.
                if (validationTypes.getEmployeeValidationTypes() != null && !validationTypes.getEmployeeValidationTypes().isEmpty())
                    fragment.showEmployeeValidationPage(accountId, validationTypes.getEmployeeValidationTypes());
                else
                    showNextValidationType();
                break;
            case PASSWORD:
                fragment.showAccountPasswordValidationPage(accountId);
                break;
            default:
                break;
        }
    }

}
