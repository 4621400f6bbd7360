/*
 * Runs the code-based validation for the employee page. sendVerificationCode asks the server to
 * send a code to the given e-mail or phone and, once it is sent, opens a code dialog. signIn then
 * exchanges the account, customer id and code for a profile that is handed to the page. codeDlg
 * and codeCallback are shared between the dialog and receivedActivationCode, so a typed code and a
 * code read from an SMS take the same route. Each server error ends in a message dialog, and the
 * page gets no profile.
 */
package com.sellarel.jlimomapprototype.fragment.profile.accountwizard.wizardpage.employeevalidation;

import android.content.Context;

import com.sellarel.jlimomapprototype.dialog.MessageDlg;
import com.sellarel.jlimomapprototype.dialog.QuestionDlg;
import com.sellarel.jlimomapprototype.utils.ProfileUtils;
import com.sellarel.jlimomapprototype.utils.ValidationUtils;
import com.sellarel.ws.obj.payment.account.Ws_VerifyAccountByEmailResult;
import com.sellarel.ws.obj.profile.Ws_Profile;

/**
 * Validates the account by the company-account sign-in with a code, as AccountEmailLogin and
 * AccountPhoneNumberLogin do: the code goes to the employee's e-mail or phone, and the customer's
 * profile the server signs in with it becomes the profile screen's.
 */
public class EmployeeValidationWizardPagePresenter implements IEmployeeValidationWizardPagePresenter{

    private final IEmployeeValidationWizardPage fragment;

    // The dialog asking for the code sent last, and what signs in with that code.
    private QuestionDlg codeDlg;
    private QuestionDlg.Callback codeCallback;

    public EmployeeValidationWizardPagePresenter(IEmployeeValidationWizardPage fragment) {
        this.fragment = fragment;
    }

    @Override
    public void dontHaveEmailOrPhone(String accountNumber) {
        fragment.onRejectValidationType();
    }

    @Override
    public void validateAccountWithEmail(String accountNumber, String email) {
        // Email and phone are passed as a pair with the other one null, so each call supplies
        // exactly one contact.
        sendVerificationCode(accountNumber, email, null);
    }

    @Override
    public void validateAccountWithPhoneNumber(String accountNumber, final String inputPhoneNumber) {
        sendVerificationCode(accountNumber, null, inputPhoneNumber);
    }

    private void sendVerificationCode(final String accountNumber, final String email, final String phoneNumber) {
        // Fetched once and captured by every callback below, so all later dialogs and the sign-in
        // use this context.
        final Context context = fragment.getContext();
        ProfileUtils.verifyAccountByEmailOrPhone(context, accountNumber, email, phoneNumber, new ProfileUtils.VerifyAccountByEmailCallback() {
            @Override
            public void onSuccess(final Ws_VerifyAccountByEmailResult res) {
                if (res.isVerificationCodeSent()) {
                    // Kept in a field so receivedActivationCode can run the same sign-in with an
                    // SMS code; res supplies the customer id.
                    codeCallback = new QuestionDlg.Callback() {
                        @Override
                        public void onOk(String code) {
                            // Cleared first, so an SMS that arrives after a sign-in has started
                            // finds no dialog and is ignored.
                            codeDlg = null;
                            signIn(context, accountNumber, res.getCustId(), email, phoneNumber, code);
                        }
                    };
                    codeDlg = new QuestionDlg(context);
                    codeDlg.show("Enter code", res.getServerMessage(), true, codeCallback);
                } else {
                    // A reply that reports no code sent is shown as an error, and no code dialog
                    // is opened.
                    new MessageDlg(context).show("Account verification error", "Unable to send verification code");
                }
            }

            @Override
            public void onError(String msg) {
                new MessageDlg(context).show("Account verification error", msg);
            }
        });
    }

    /**
     * A code read from an SMS (the page listens while it is resumed) signs in as a typed one does.
     */
    @Override
    public void receivedActivationCode(String code) {
        if (codeDlg != null) {
            // The dialog is closed before the stored callback runs, and that callback then clears
            // codeDlg.
            codeDlg.close();
            codeCallback.onOk(code);
        }
    }

    /**
     * As in AccountEmailLogin, a profile with no phone number gets one, saved on the server, before
     * it is set.
     */
    private void signIn(final Context context, String accountNumber, int custId, String email, String phoneNumber, String code) {
        ProfileUtils.AccountSignInVerification(context, accountNumber, custId, email, phoneNumber, code, new ProfileUtils.AccountSignInVerificationCallback() {
            @Override
            public void onSuccess(final Ws_Profile res) {
                // A null or blank phone number triggers the prompt; otherwise the signed-in
                // profile goes to the page unchanged.
                if (res.getPhoneNumber() == null || res.getPhoneNumber().trim().isEmpty()) {
                    new QuestionDlg(context).show("Phone number required", "Please enter your phone number", new QuestionDlg.Callback() {
                        @Override
                        public void onOk(String data) {
                            // An invalid number only shows an error: the profile is not set and
                            // the prompt is not shown again.
                            if (ValidationUtils.isPhoneNumberValid(data)) {
                                res.setPhoneNumber(data);
                                ProfileUtils.saveProfile(context, res, null, new ProfileUtils.SaveProfileCallback() {
                                    @Override
                                    public void onSuccess(Ws_Profile profile, String serverMessage) {
                                        // The profile returned by the save, not the signed-in one,
                                        // becomes the page's profile.
                                        fragment.setProfile(profile);
                                    }

                                    @Override
                                    public void onError(String msg) {
                                        // The server's message is dropped and a fixed text is
                                        // shown instead.
                                        new MessageDlg(context).show("Error", "Can not update profile");
                                    }
                                });
                            } else {
                                new MessageDlg(context).show("Error", "Phone number is invalid");
                            }
                        }
                    });
                } else {
                    fragment.setProfile(res);
                }
            }

            @Override
            public void onError(String msg) {
                new MessageDlg(context).show("Can not verify your code", msg);
            }
        });
    }
}
