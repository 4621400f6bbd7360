/*
 * Empty presenter contract; SignUpContainerFragment keeps its instance in a field.
 */
package com.sellarel.jlimomapprototype.fragment.profile.signupcontainer;

public interface ISignUpContainerFragmentPresenter {
}
