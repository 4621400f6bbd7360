/*
 * Contract that profile screens implement so the host profile activity can treat each one alike:
 * identify it by tag, reach its Fragment and the activity, and control menu, title and keyboard.
 */
package com.sellarel.jlimomapprototype.fragment.profile;

import android.support.v4.app.Fragment;

import com.sellarel.jlimomapprototype.activity.profile.IProfileActivity;

public interface ProfileFragment {

    public String getFragmentTag();

    public Fragment getFragment();

    public IProfileActivity getProfileActivity();

    public void showMenu(boolean showMenu);

    public void setTitle(String title);

    public void setKeyboardVisible(boolean keyboardVisible);

    public void hideKeyboard();

}
