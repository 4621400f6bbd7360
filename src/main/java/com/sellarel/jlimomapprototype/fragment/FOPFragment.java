/*
 * Base fragment that looks up its host as an IFOPActivity, returning IFOPActivity.EMPTY_INSTANCE
 * when getActivity() is null or of another type.
 */
package com.sellarel.jlimomapprototype.fragment;

import android.support.v4.app.Fragment;

import com.sellarel.jlimomapprototype.activity.IFOPActivity;

public abstract class FOPFragment extends Fragment implements IFOPFragment {
	@Override
	public IFOPActivity getFOPActivity() {
		return (getActivity() instanceof IFOPActivity) ? (IFOPActivity)getActivity() : IFOPActivity.EMPTY_INSTANCE;			
	}

}
