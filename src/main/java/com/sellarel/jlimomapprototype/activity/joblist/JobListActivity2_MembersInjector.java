/*
 * Sets the activity's presenter field from a provider. injectMembers rejects a null activity and
 * then assigns whatever the provider returns. The static injectPresenter does the same assignment
 * without the null check.
 */
package com.sellarel.jlimomapprototype.activity.joblist;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class JobListActivity2_MembersInjector implements MembersInjector<JobListActivity2> {
  private final Provider<IJobListPresenter> presenterProvider;

  public JobListActivity2_MembersInjector(Provider<IJobListPresenter> presenterProvider) {
    assert presenterProvider != null;
    this.presenterProvider = presenterProvider;
  }

  public static MembersInjector<JobListActivity2> create(
      Provider<IJobListPresenter> presenterProvider) {
    return new JobListActivity2_MembersInjector(presenterProvider);
  }

  @Override
  public void injectMembers(JobListActivity2 instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // With the component's DoubleCheck provider, every injection through one component receives
    // the same presenter.
    instance.presenter = this.presenterProvider.get();
  }

  public static void injectPresenter(
      JobListActivity2 instance, Provider<IJobListPresenter> presenterProvider) {
    instance.presenter = presenterProvider.get();
  }
}
