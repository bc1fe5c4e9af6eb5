/*
 * Checks under Robolectric that the package's launch intent opens HomeScreen, that each of its two
 * buttons starts its screen, and that the Home button of each started screen finishes that screen
 * while home stays open.
 */
package tech.i4m.project;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends EcuTest {

    @Test
    public void launcherOpensBothScreensAndTheirHomeButtonsReturn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // launch casts the built activity to HomeScreen, so this line fails if the manifest names
        // another launcher activity.
        HomeScreen home = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        home.findViewById(R.id.hsWorkBtn).performClick();
        // Robolectric only records the started intent; launch then builds the activity it names.
        WorkScreen work = launch(shadowOf(home).getNextStartedActivity());
        work.findViewById(R.id.wsHomeBtn).performClick();
        assertTrue(work.isFinishing());

        home.findViewById(R.id.hsSettingsBtn).performClick();
        SettingsScreen settings = launch(shadowOf(home).getNextStartedActivity());
        settings.findViewById(R.id.ssHomeBtn).performClick();
        assertTrue(settings.isFinishing());
        assertFalse(home.isFinishing());
    }
}
