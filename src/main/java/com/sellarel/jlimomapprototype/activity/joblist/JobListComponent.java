/*
 * Declares the component that injects JobListActivity2 with bindings from JobListModule.
 */
package com.sellarel.jlimomapprototype.activity.joblist;

import dagger.Component;

import javax.inject.Singleton;

@Singleton
@Component(modules = { JobListModule.class })
public interface JobListComponent {

    void inject(JobListActivity2 activity);

}
