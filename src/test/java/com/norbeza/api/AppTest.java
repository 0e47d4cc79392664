/*
 * Base for app tests: runs each under Robolectric, then clears the app's process-wide state after
 * it.
 */
package com.norbeza.api;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A run of the app under Robolectric, each test in a process of its own. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @After
    public void endProcess() {
        AppRun.endProcess();
    }
}
