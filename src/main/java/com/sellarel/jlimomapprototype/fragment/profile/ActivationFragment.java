/*
 * Adds only a tag, its canonical class name, to the shared profile base, and leaves both keyboard
 * calls empty.
 */
package com.sellarel.jlimomapprototype.fragment.profile;

public class ActivationFragment extends AbstractProfileFragment {






    @Override
    public String getFragmentTag() {
        return ActivationFragment.class.getCanonicalName();
    }

    @Override
    public void setKeyboardVisible(boolean keyboardVisible) {

    }

    @Override
    public void hideKeyboard() {

    }
}
