package com.sellarel.jlimomapprototype.activity.launcher.tasks;

/**
 * One startup step run by LauncherActivity.
 */
public interface ILauncherTask {

    void execute();
}
