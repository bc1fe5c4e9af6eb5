/*
 * Drives WorkScreen under Robolectric against EcuTest's mock ECU. Some tests let a real poll bring
 * a reply through online; others feed readings straight into showReadings; both then check the
 * icons and RPM text. The audio tests call handleAudioAlerts by hand through ticks, one call per
 * tick of the screen's audio loop. They read the sound each tick started from the MediaPlayer's
 * data source, which registerSounds maps back to a raw resource name. Button tests check what the
 * ECU receives, and the dark mode test restores the process-wide night mode.
 */
package tech.i4m.project;

import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WorkScreenTest extends EcuTest {

    /**
     * With ptoSpeedPpsX100 700 and low gear, the RPM expected below is 700 * 60 / (100 * 1 * 3.5)
     * = 120. This takes one pulse per rev and the low ratio 3.5 that the settings screen shows by
     * default.
     */
    static final String LOW_GEAR_TURNING_DOOR_OPEN_AND_SELECTED =
            "{\"doorClosedFlag\":0,\"lowGearFlag\":1,\"highGearFlag\":0,\"ptoSpeedPpsX100\":700,\"rearDoorActiveFlag\":1}";

    /**
     * Maps each registered data source to its raw resource name, such as "no_gear".
     */
    final Map<DataSource, String> sounds = new HashMap<>();
    WorkScreen screen;

    @Before
    public void registerSounds() {
        for (int id : new int[] {R.raw.no_gear, R.raw.rear_door_open, R.raw.rear_door_selected, R.raw.high_speed}) {
            // The key must equal the data source the screen gives its player, or the lookups in
            // ticks and the audio tests find nothing.
            DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.parse("android.resource://tech.i4m.project/" + id));
            // ShadowMediaPlayer needs MediaInfo for each data source the screen may play.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo());
            sounds.put(source, RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
        }
    }

    /** Starts the screen and lets its first poll, 700 ms in, bring the given readings. */
    void online(String readings) throws Exception {
        // Set before start, so the first poll already gets these readings.
        reply = new MockResponse().setBody(readings);
        screen = start(WorkScreen.class);
        ShadowLooper.idleMainLooper(700, MILLISECONDS);
        // Every reply repaints the door arrow, which starts as the alert.
        settle(() -> !icon(screen, R.id.wsActiveDoor).equals("alert"));
    }

    /** Runs the audio alert check n times and names the sound each one started, or null. */
    List<String> ticks(int n) {
        List<String> played = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // A tick counts as starting a sound only if mediaPlayer then refers to a different
            // object; that player's data source names the sound.
            MediaPlayer before = screen.mediaPlayer;
            screen.handleAudioAlerts();
            played.add(screen.mediaPlayer == before ? null : sounds.get(shadowOf(screen.mediaPlayer).getDataSource()));
        }
        return played;
    }

    @Test
    public void pollShowsTheEcuReadings() throws Exception {
        online(LOW_GEAR_TURNING_DOOR_OPEN_AND_SELECTED);

        // The first request is the poll, and its body is the refresh command.
        assertEquals(command(R.integer.cmdRefreshData), ecu.takeRequest().getBody().readUtf8());
        assertEquals("tick", icon(screen, R.id.wsWifiIcon));
        assertEquals("gear_lo", icon(screen, R.id.wsActiveGear));
        assertEquals("mixer_open_green", icon(screen, R.id.wsMixerFrame));
        assertEquals("pto_on", icon(screen, R.id.wsPtoShaft));
        assertEquals("arrow_rear", icon(screen, R.id.wsActiveDoor));
        // 120 is the low gear RPM worked out at the top of this class.
        assertEquals("120", text(screen, R.id.wsRpmTextview));
    }

    @Test
    public void readingsFollowTheGearAndTheDoor() throws Exception {
        online(LOW_GEAR_TURNING_DOOR_OPEN_AND_SELECTED);

        // High gear divides by its own ratio; a missing key keeps the last reading.
        screen.showReadings("{\"lowGearFlag\":0,\"highGearFlag\":1,\"ptoSpeedPpsX100\":700,\"rearDoorActiveFlag\":0}");
        // The same 700 over the default high ratio 2 gives 42000 / 200 = 210.
        assertEquals("210", text(screen, R.id.wsRpmTextview));
        assertEquals("gear_hi", icon(screen, R.id.wsActiveGear));
        // doorClosedFlag is absent and keeps 0, so the door is still open but no longer selected.
        assertEquals("mixer_open_red", icon(screen, R.id.wsMixerFrame));
        assertEquals("arrow_front", icon(screen, R.id.wsActiveDoor));

        // Low gear wins when both flags are set, and with neither the RPM reads 0.
        screen.showReadings("{\"lowGearFlag\":1,\"ptoSpeedPpsX100\":700,\"doorClosedFlag\":1}");
        // highGearFlag is absent and keeps 1 from the last reading, yet the low ratio gives 120
        // again.
        assertEquals("120", text(screen, R.id.wsRpmTextview));
        assertEquals("mixer_closed", icon(screen, R.id.wsMixerFrame));
        screen.showReadings("{\"lowGearFlag\":0,\"highGearFlag\":0,\"ptoSpeedPpsX100\":700}");
        assertEquals("0", text(screen, R.id.wsRpmTextview));
        // With neither gear flag set, the gear icon falls back to the alert.
        assertEquals("alert", icon(screen, R.id.wsActiveGear));
    }

    @Test
    public void lostLinkShowsTheOfflineIcons() throws Exception {
        online(LOW_GEAR_TURNING_DOOR_OPEN_AND_SELECTED);

        ecu.shutdown();
        ShadowLooper.idleMainLooper(700, MILLISECONDS);
        settle(() -> icon(screen, R.id.wsWifiIcon).equals("cross"));

        assertEquals("cross", icon(screen, R.id.wsWifiIcon));
        // A lost link resets the gear and door icons instead of keeping the last readings.
        assertEquals("alert", icon(screen, R.id.wsActiveGear));
        assertEquals("alert", icon(screen, R.id.wsActiveDoor));
        assertEquals("mixer_closed", icon(screen, R.id.wsMixerFrame));
    }

    @Test
    public void aReopenedScreenShowsTheLinkAfterTheOldScreensLateReply() throws Exception {
        // Same check as in SettingsScreenTest, for this screen's link icon.
        assertEquals("tick", linkAfterReopening(WorkScreen.class, R.id.wsWifiIcon));
    }

    @Test
    public void doorButtonPostsToggleDoorSelector() throws Exception {
        screen = start(WorkScreen.class);

        screen.findViewById(R.id.wsDoorBtn).performClick();

        // No online() here, so the click's post is the first request; takeRequest waits up to 5 s
        // for it.
        assertEquals(command(R.integer.cmdToggleDoorSelector), ecu.takeRequest(5, SECONDS).getBody().readUtf8());
    }

    @Test
    public void ptoButtonShiftsGearsOnlyWhileTheDriveIsStill() throws Exception {
        online(LOW_GEAR_TURNING_DOOR_OPEN_AND_SELECTED);
        // Removes the first poll so that the next takeRequest sees only what the button sends.
        ecu.takeRequest();

        screen.findViewById(R.id.wsPtoShaft).performClick();
        // No request within 300 ms means the click sent nothing while the shaft turned at 700.
        assertNull(ecu.takeRequest(300, MILLISECONDS));

        // Speed 0 is the still drive that lets the button send its command.
        screen.showReadings("{\"ptoSpeedPpsX100\":0}");
        screen.findViewById(R.id.wsPtoShaft).performClick();
        assertEquals(command(R.integer.cmdShiftGears), ecu.takeRequest(5, SECONDS).getBody().readUtf8());
    }

    @Test
    public void noGearPlaysItsAlertOnTheAudioTick() throws Exception {
        online("{\"doorClosedFlag\":1,\"lowGearFlag\":0,\"highGearFlag\":0,\"ptoSpeedPpsX100\":0,\"rearDoorActiveFlag\":0}");

        // The audio loop ticks 2 s after the screen starts.
        ShadowLooper.idleMainLooper(1300, MILLISECONDS);

        // online already idled 700 ms, and 1300 more brings the clock to the 2 s tick.
        assertEquals("no_gear", sounds.get(shadowOf(screen.mediaPlayer).getDataSource()));
    }

    @Test
    public void audioAlertsKeepTheirTimeoutsAndPriority() throws Exception {
        screen = start(WorkScreen.class);

        // The door button primes the selected prompt for the first tick that sees the door selected.
        screen.findViewById(R.id.wsDoorBtn).performClick();
        screen.showReadings("{\"doorClosedFlag\":1,\"lowGearFlag\":1,\"highGearFlag\":0,\"ptoSpeedPpsX100\":0,\"rearDoorActiveFlag\":1}");
        // With the drive still and the door selected, the primed prompt plays on the first tick.
        assertEquals(asList("rear_door_selected"), ticks(1));

        // In high gear with the drive still both 16 s alerts fall due together; the door comes first.
        screen.showReadings("{\"lowGearFlag\":0,\"highGearFlag\":1}");
        // One tick stands for 2 s: the prompt played at tick 1 falls due again 8 ticks (16 s)
        // later, and high speed, due as well, waits one more tick because each tick starts at most
        // one sound.
        assertEquals(asList(null, null, null, null, null, null, null, "rear_door_selected", "high_speed"), ticks(9));

        // No gear outranks the door left open unselected, until the PTO button mutes it for six ticks.
        screen.showReadings("{\"highGearFlag\":0,\"doorClosedFlag\":0,\"rearDoorActiveFlag\":0}");
        // No gear plays on every tick while it is due.
        assertEquals(asList("no_gear", "no_gear", "no_gear", "no_gear"), ticks(4));
        screen.findViewById(R.id.wsPtoShaft).performClick();
        // Muted, no gear yields to the open door: that sound plays, comes again 4 ticks later, and
        // no gear returns on the sixth tick.
        assertEquals(asList("rear_door_open", null, null, null, "rear_door_open", "no_gear"), ticks(6));
    }

    @Test
    public void darkModeButtonSwitchesNightModeAndKeepsTheScreen() throws Exception {
        screen = start(WorkScreen.class);
        try {
            screen.findViewById(R.id.wsDarkModeBtn).performClick();
            // Runs what the click posted to the main looper before the checks.
            ShadowLooper.idleMainLooper();

            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            assertFalse(screen.isFinishing());
        } finally {
            // The default night mode outlives this test, so it is reset even when an assertion
            // fails.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    @Test
    public void wifiButtonOpensTheWifiPanel() throws Exception {
        screen = start(WorkScreen.class);

        screen.findViewById(R.id.wsWifiBtn).performClick();

        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(screen).getNextStartedActivity().getAction());
    }
}
