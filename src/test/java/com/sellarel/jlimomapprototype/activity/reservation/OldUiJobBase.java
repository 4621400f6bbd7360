package com.sellarel.jlimomapprototype.activity.reservation;

import com.sellarel.jlimomapprototype.AppRun;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Rule;

/** The stand-ins and the older UI (OldUi) for a test of an old-UI job; the customer is signed out after each test. */
public abstract class OldUiJobBase {
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();
    @Rule
    public final OldUi oldUi = new OldUi();

    @After
    public void signOut() {
        OldUi.signOut();
    }
}
