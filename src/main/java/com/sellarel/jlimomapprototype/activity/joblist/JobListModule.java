/*
 * Holds the view passed at construction and supplies both that view and a presenter built around
 * it. Both are singleton-scoped, so one component yields one presenter.
 */
package com.sellarel.jlimomapprototype.activity.joblist;

import dagger.Provides;

import javax.inject.Singleton;

@dagger.Module
public class JobListModule {

    private IJobListActivity activityView;

    public JobListModule(IJobListActivity activityView)
    {
        this.activityView = activityView;
    }

    @Provides @Singleton
    public IJobListActivity provideActivityView()
    {
        return this.activityView;
    }

    @Provides @Singleton
    public IJobListPresenter providesJobListPresenter()
    {
        return new JobListPresenter(this.activityView);
    }
}
