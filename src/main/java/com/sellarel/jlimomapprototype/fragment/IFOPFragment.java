/*
 * Contract shared by payment fragments: reload, return the host activity, save data.
 */
package com.sellarel.jlimomapprototype.fragment;

import com.sellarel.jlimomapprototype.activity.IFOPActivity;

public interface IFOPFragment {
    public void refresh();
    public IFOPActivity getFOPActivity();
    public void saveCurrentData();
}
