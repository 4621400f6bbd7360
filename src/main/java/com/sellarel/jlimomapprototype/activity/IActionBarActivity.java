package com.sellarel.jlimomapprototype.activity;

/**
 * An activity whose action bar title its fragments can set.
 */
public interface IActionBarActivity {
    public void setActivityTitle(String title);
}
