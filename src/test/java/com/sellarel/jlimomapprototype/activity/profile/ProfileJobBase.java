package com.sellarel.jlimomapprototype.activity.profile;

import com.sellarel.jlimomapprototype.AppRun;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;

/**
 * The stand-ins for a test of a profile job, on a device with no profile signed in; after each test
 * the app finishes what it still has on the way (ProfileJobs.settle).
 */
public abstract class ProfileJobBase {
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    @Before
    public void noProfile() {
        ProfileJobs.noProfileOnDevice();
    }

    @After
    public void settle() {
        ProfileJobs.settle();
    }
}
