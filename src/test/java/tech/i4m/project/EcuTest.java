package tech.i4m.project;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Base of the screen tests: a MockWebServer on 127.0.0.1 stands for the ECU, named by the ecuUrl
 * setting, and answers every post with {@link #reply}.
 */
public abstract class EcuTest {

    final MockWebServer ecu = new MockWebServer();
    volatile MockResponse reply = new MockResponse().setBody("{}");
    final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startEcu() throws Exception {
        ecu.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return reply;
            }
        });
        ecu.start(InetAddress.getByName("127.0.0.1"), 0);
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE)
                .edit().putString("ecuUrl", "http://127.0.0.1:" + ecu.getPort() + "/command").commit();
    }

    @After
    public void stop() throws Exception {
        // Destroyed activities leave AppCompat's list of live ones, which a night mode switch recreates.
        for (ActivityController<?> controller : started) {
            controller.close();
        }
        ecu.shutdown();
    }

    /** Starts the activity that the intent names, as far as resumed and shown. */
    <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        started.add(controller);
        return (T) controller.setup().get();
    }

    <T extends Activity> T start(Class<T> type) throws ClassNotFoundException {
        return launch(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /**
     * Starts the screen, closes it while the reply to its first poll is late, reopens it, and names
     * the new screen's link icon once that late reply has reached the old one and the new one polled.
     */
    <T extends Activity> String linkAfterReopening(Class<T> type, int iconId) throws Exception {
        reply = new MockResponse().setBody("{}").setHeadersDelay(300, MILLISECONDS);
        T old = start(type);
        ShadowLooper.idleMainLooper(700, MILLISECONDS);
        started.get(started.size() - 1).pause();

        T screen = start(type);
        settle(() -> icon(old, iconId).equals("tick"));
        ShadowLooper.idleMainLooper(700, MILLISECONDS);
        settle(() -> icon(screen, iconId).equals("tick"));
        return icon(screen, iconId);
    }

    /** The body that a screen posts for the command with this integer resource. */
    static String command(int id) {
        return "{\"command\":" + RuntimeEnvironment.getApplication().getResources().getInteger(id) + "}";
    }

    /** Lets the okhttp callbacks reach the main looper until the condition holds, for up to 5 s. */
    static void settle(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The text a TextView shows. */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The resource name of the picture an ImageView shows, such as "tick". */
    static String icon(Activity activity, int id) {
        ImageView view = activity.findViewById(id);
        return activity.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
