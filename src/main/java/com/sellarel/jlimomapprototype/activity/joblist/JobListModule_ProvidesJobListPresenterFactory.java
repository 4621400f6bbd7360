/*
 * Each get calls providesJobListPresenter and so builds a new JobListPresenter;
 * DaggerJobListComponent wraps this factory in DoubleCheck to keep a single presenter. A null
 * result throws a NullPointerException.
 */
package com.sellarel.jlimomapprototype.activity.joblist;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class JobListModule_ProvidesJobListPresenterFactory implements Factory<IJobListPresenter> {
  private final JobListModule module;

  public JobListModule_ProvidesJobListPresenterFactory(JobListModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public IJobListPresenter get() {
    return Preconditions.checkNotNull(
        module.providesJobListPresenter(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IJobListPresenter> create(JobListModule module) {
    return new JobListModule_ProvidesJobListPresenterFactory(module);
  }
}
