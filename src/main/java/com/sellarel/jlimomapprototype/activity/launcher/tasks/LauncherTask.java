/*
 * Base class for the launcher steps. It stores the Context and the listener; subclasses start
 * their work in execute() and report back through getLauncherTaskListener(). Some subclasses
 * report from inside execute() itself, so the listener has to be set before execute() is called.
 */
package com.sellarel.jlimomapprototype.activity.launcher.tasks;

import android.content.Context;

public abstract class LauncherTask implements ILauncherTask {

    public interface LauncherTaskListener {
        void onSuccess(Object result);

        void onFail(String error);
    }

    public static class SimpleLauncherTaskListener implements LauncherTaskListener {

        @Override
        public void onSuccess(Object result) {

        }

        @Override
        public void onFail(String error) {

        }
    }

    /**
     * Shared no-op listener, so subclasses need no null check, and setting null brings it back.
     */
    private static final LauncherTaskListener DEFAULT_LISTENER = new SimpleLauncherTaskListener();

    private LauncherTaskListener listener = DEFAULT_LISTENER;
    private final Context context;

    public LauncherTask(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    public void setLauncherTaskListener(LauncherTaskListener l) {
        this.listener = (l == null ? DEFAULT_LISTENER : l);
    }

    protected LauncherTaskListener getLauncherTaskListener() {
        return this.listener;
    }

    @Override
    public abstract void execute();
}
