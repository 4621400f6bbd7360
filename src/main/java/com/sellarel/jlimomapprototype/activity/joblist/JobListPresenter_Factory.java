/*
 * Dagger factory for JobListPresenter. Each get call builds a new presenter from the
 * IJobListActivity that the provider currently supplies, and create only wraps the constructor.
 */
package com.sellarel.jlimomapprototype.activity.joblist;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JobListPresenter_Factory implements Factory<JobListPresenter> {
  private final Provider<IJobListActivity> activityProvider;

  public JobListPresenter_Factory(Provider<IJobListActivity> activityProvider) {  
    assert activityProvider != null;
    this.activityProvider = activityProvider;
  }

  @Override
  public JobListPresenter get() {  
    return new JobListPresenter(activityProvider.get());
  }

  public static Factory<JobListPresenter> create(Provider<IJobListActivity> activityProvider) {  
    return new JobListPresenter_Factory(activityProvider);
  }
}
