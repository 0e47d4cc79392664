/*
 * Launches the app, has its launcher activity start LoggerActivity, and prints the Logger screen
 * that results.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.brinoren.LoggerActivity;
import com.brinoren.LoggerScreenTest;
import com.norbeza.api.AppRun;
import com.norbeza.api.AppTest;
import com.norbeza.sydevan.unitybridge.CycleGame;
import com.norbeza.sydevan.unitybridge.UnityBridge;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Starts the cycle app, opens the Logger from its launcher activity with an Intent, and prints the Logger's screen. */
public class LoggerStart extends AppTest {

    @Test
    public void start() {
        CycleGame.start();
        Activity loLauncher = UnityBridge.instance().sydeVanControlActivity;
        loLauncher.startActivity(new Intent(loLauncher, LoggerActivity.class));

        // Robolectric only records a started Intent, so the test takes it back and builds the
        // activity from it; setup drives that activity from create to a visible, resumed state.
        Intent loIntent = shadowOf(loLauncher).getNextStartedActivity();
        System.out.println("Started: " + loIntent.getComponent().getClassName());
        System.out.println(LoggerScreenTest.shown(Robolectric.buildActivity(LoggerActivity.class, loIntent).setup().get()));
    }
}
