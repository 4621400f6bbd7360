/*
 * Builds the object graph for the job list screen. The builder takes a required JobListModule.
 * initialize turns the module's presenter factory into one cached provider and hands it to the
 * members injector. inject then fills the activity's presenter field. Calls must run in the order
 * builder, jobListModule, build, inject.
 */
package com.sellarel.jlimomapprototype.activity.joblist;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

// instances are injected into the fields and methods of existing objects
public final class DaggerJobListComponent implements JobListComponent {
  /**
   * Wrapped by DoubleCheck, so every get on this provider returns the same presenter for the life
   * of this component.
   */
  private Provider<IJobListPresenter> providesJobListPresenterProvider;
  private MembersInjector<JobListActivity2> jobListActivity2MembersInjector;

  private DaggerJobListComponent(Builder builder) {
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {

    this.providesJobListPresenterProvider =
        DoubleCheck.provider(JobListModule_ProvidesJobListPresenterFactory.create(builder.jobListModule));

    this.jobListActivity2MembersInjector =
        JobListActivity2_MembersInjector.create(providesJobListPresenterProvider);
  }

  @Override
  public void inject(JobListActivity2 activity) {
    jobListActivity2MembersInjector.injectMembers(activity);
  }

  public static final class Builder {
    private JobListModule jobListModule;

    private Builder() {
    }

    public JobListComponent build() {
      if (jobListModule == null) {
        // Fails at build time instead of passing a null module into the factories.
        throw new IllegalStateException(JobListModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerJobListComponent(this);
    }

    public Builder jobListModule(JobListModule jobListModule) {
      // Null is rejected here, so the check in build only fires when this setter was never called.
      this.jobListModule = Preconditions.checkNotNull(jobListModule);
      return this;
    }
  }
}
