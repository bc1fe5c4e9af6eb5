package tech.i4m.project;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Runs the app under Robolectric against the ECU at -DecuUrl (the stand-in of stubs/ecu): starts
 * the launcher, presses Work and prints the work screen once a second for 10 s. Not part of the
 * tests; run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp extends EcuTest {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("ecuUrl", System.getProperty("ecuUrl")).commit();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());

        HomeScreen home = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        home.findViewById(R.id.hsWorkBtn).performClick();
        WorkScreen work = launch(shadowOf(home).getNextStartedActivity());
        assertNotNull(work);

        // The screen's own clock moves with the real one, so the ECU's replies arrive in time.
        for (int tenth = 1; tenth <= 100; tenth++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (tenth % 10 == 0) {
                System.out.println(tenth / 10 + "s rpm=" + text(work, R.id.wsRpmTextview)
                        + " link=" + icon(work, R.id.wsWifiIcon) + " gear=" + icon(work, R.id.wsActiveGear)
                        + " door=" + icon(work, R.id.wsActiveDoor) + " mixer=" + icon(work, R.id.wsMixerFrame)
                        + " pto=" + icon(work, R.id.wsPtoShaft));
            }
        }
    }
}
