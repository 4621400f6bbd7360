/*
 * Presenter for the sign-up container that only stores the view it was created with, which
 * SignUpContainerFragment passes in.
 */
package com.sellarel.jlimomapprototype.fragment.profile.signupcontainer;

public class SignUpContainerFragmentPresenter implements ISignUpContainerFragmentPresenter {

    private final ISignUpContainerFragment fragment;

    public SignUpContainerFragmentPresenter(ISignUpContainerFragment fragment) {
        this.fragment = fragment;
    }
}
