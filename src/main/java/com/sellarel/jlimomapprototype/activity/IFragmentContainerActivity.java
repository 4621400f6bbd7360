package com.sellarel.jlimomapprototype.activity;

/**
 * An activity that hosts the main fragments in one container view.
 */
public interface IFragmentContainerActivity {
    /**
     * Id of the view the main fragments are added to.
     */
    public int getMainFragmentId();
    public void showBackButton(boolean show);
}
