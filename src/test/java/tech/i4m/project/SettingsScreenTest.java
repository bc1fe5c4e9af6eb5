/*
 * Drives SettingsScreen under Robolectric against EcuTest's mock ECU. Saved entries are checked
 * three ways: on screen, in the prefs store, and in the RPM the work screen derives from them. Bad
 * entries and Cancel are checked to change neither of the first two. Other tests check the link
 * icon across a lost link and a reopened screen, the Wi-Fi panel and the Checks button. Each test
 * stores its started screen in the field that prefs and enter read.
 */
package tech.i4m.project;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest extends EcuTest {

    SettingsScreen screen;

    /**
     * Reads the same store and name that EcuTest writes ecuUrl to.
     */
    SharedPreferences prefs() {
        return screen.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /** Taps a value to open its dialog, types the text and presses Save. */
    void enter(int valueId, String typed) {
        // The dialog's views are looked up in the activity itself, so it must be open before the
        // input is set.
        screen.findViewById(valueId).performClick();
        ((EditText) screen.findViewById(R.id.dialogInputText)).setText(typed);
        screen.findViewById(R.id.dialogRightButton).performClick();
    }

    @Test
    public void savedEntriesAreShownStoredAndUsedByTheWorkScreen() throws Exception {
        screen = start(SettingsScreen.class);

        enter(R.id.ssLoRatioTextView, "9.5");
        enter(R.id.ssHiRatioTextView, "4");
        enter(R.id.ssPulsesPerRevTextView, "6");

        // Null means the dialog's views have left the activity after the last Save.
        assertNull(screen.findViewById(R.id.dialogMessageText));
        assertEquals("9.5", text(screen, R.id.ssLoRatioTextView));
        assertEquals("4", text(screen, R.id.ssHiRatioTextView));
        assertEquals("6", text(screen, R.id.ssPulsesPerRevTextView));
        // getString would throw if these were stored as numbers, so the screen keeps the typed
        // text.
        assertEquals("9.5", prefs().getString("loSpeedRatio", null));
        assertEquals("4", prefs().getString("hiSpeedRatio", null));
        assertEquals("6", prefs().getString("ptoPulsesPerRev", null));

        // 5700 * 60 / (100 * 6 * 9.5) = 60
        WorkScreen work = start(WorkScreen.class);
        // showReadings is called directly, so no poll or ECU reply is needed for this check.
        work.showReadings("{\"lowGearFlag\":1,\"highGearFlag\":0,\"ptoSpeedPpsX100\":5700}");
        assertEquals("60", text(work, R.id.wsRpmTextview));
    }

    @Test
    public void invalidEntriesChangeNothingAndCancelCloses() throws Exception {
        screen = start(SettingsScreen.class);

        // Empty, out of range, unparsable, and ten characters long.
        for (String typed : new String[] {"", "0", "2000", ".", "12.5000000"}) {
            // Each bad entry is saved in turn; only the state after the last is asserted below.
            enter(R.id.ssLoRatioTextView, typed);
        }
        assertNull(screen.findViewById(R.id.dialogMessageText));
        // 3.5 here and 2 below are what the screen shows before any save.
        assertEquals("3.5", text(screen, R.id.ssLoRatioTextView));
        // contains, not a value check, so a rejected entry may not write even the default.
        assertFalse(prefs().contains("loSpeedRatio"));

        screen.findViewById(R.id.ssHiRatioTextView).performClick();
        ((EditText) screen.findViewById(R.id.dialogInputText)).setText("9.5");
        // The left button is Cancel, which drops the typed 9.5.
        screen.findViewById(R.id.dialogLeftButton).performClick();
        assertNull(screen.findViewById(R.id.dialogMessageText));
        assertEquals("2", text(screen, R.id.ssHiRatioTextView));
    }

    @Test
    public void linkIconShowsTickAfterAReplyAndCrossWhenLost() throws Exception {
        screen = start(SettingsScreen.class);

        // The first poll is due 700 ms in on the paused clock; settle then waits in real time for
        // okhttp's reply.
        ShadowLooper.idleMainLooper(700, MILLISECONDS);
        settle(() -> icon(screen, R.id.ssWifiIcon).equals("tick"));
        assertEquals("tick", icon(screen, R.id.ssWifiIcon));
        // takeRequest without a timeout blocks, so it comes after the tick shows that the poll was
        // sent.
        assertEquals(command(R.integer.cmdRefreshData), ecu.takeRequest().getBody().readUtf8());

        // With the server gone the next poll cannot connect, which the screen shows as a cross.
        ecu.shutdown();
        ShadowLooper.idleMainLooper(700, MILLISECONDS);
        settle(() -> icon(screen, R.id.ssWifiIcon).equals("cross"));
        assertEquals("cross", icon(screen, R.id.ssWifiIcon));
    }

    @Test
    public void aReopenedScreenShowsTheLinkAfterTheOldScreensLateReply() throws Exception {
        // Passes only if the new screen shows the tick after the old, paused one got its delayed
        // reply.
        assertEquals("tick", linkAfterReopening(SettingsScreen.class, R.id.ssWifiIcon));
    }

    @Test
    public void wifiOpensThePanelAndChecksReplacesThisScreen() throws Exception {
        screen = start(SettingsScreen.class);

        screen.findViewById(R.id.ssWifiBtn).performClick();
        // The button opens the system Wi-Fi panel by action, not a screen of this app.
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(screen).getNextStartedActivity().getAction());

        screen.findViewById(R.id.ssChecksBtn).performClick();
        Intent checks = shadowOf(screen).getNextStartedActivity();
        // Checks finishes this screen as it starts the machine screen, so Back leaves the machine
        // screen without returning here.
        assertTrue(screen.isFinishing());
        MachineScreen machine = launch(checks);
        assertFalse(machine.isFinishing());
    }
}
