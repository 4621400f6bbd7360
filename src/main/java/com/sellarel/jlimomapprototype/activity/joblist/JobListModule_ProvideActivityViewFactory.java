/*
 * Reads the view from JobListModule on each get. Because the provides method is not marked
 * @Nullable, a null result throws a NullPointerException with a fixed message.
 */
package com.sellarel.jlimomapprototype.activity.joblist;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class JobListModule_ProvideActivityViewFactory implements Factory<IJobListActivity> {
  private final JobListModule module;

  public JobListModule_ProvideActivityViewFactory(JobListModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public IJobListActivity get() {
    return Preconditions.checkNotNull(
        module.provideActivityView(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<IJobListActivity> create(JobListModule module) {
    return new JobListModule_ProvideActivityViewFactory(module);
  }
}
