/*
 * Empty view contract that SignUpContainerFragment implements and its presenter holds.
 */
package com.sellarel.jlimomapprototype.fragment.profile.signupcontainer;

public interface ISignUpContainerFragment {
}
