/*
 * Gives every app test a shared harness. Before each test a MockWebServer starts on the port named
 * by the switch.api.url system property, and errors RxJava routes to its global handler are
 * collected instead of thrown. After each test the user is signed out, the server is stopped and
 * RxJava's hooks are reset. The test then fails if any error was collected. Helpers build JSON
 * replies, sign in, open the switch screen, and poll the main looper until a UI condition holds,
 * which is how tests wait for replies handled off the main thread.
 */
package com.rallador.deadmansswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Runs the app under Robolectric and plays the switch server at the address switch.api.url names. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Recreated for each test in startServer. Tests enqueue replies in the order they expect the
     * app's requests, and takeRequest hands the requests back in arrival order.
     */
    protected MockWebServer server;
    /** What the app's callbacks threw; on a device, each of these ends the app. */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Registered before the app runs, so errors RxJava cannot deliver land in crashes;
        // stopServer fails the test if any arrived.
        RxJavaPlugins.setErrorHandler(crashes::add);
        server = new MockWebServer();
        // Only the port of switch.api.url is used; listening on it lets requests sent to that
        // address reach this mock.
        server.start(HttpUrl.get(System.getProperty("switch.api.url")).port());
    }

    @After
    public void stopServer() throws IOException {
        // FirebaseAuth.getInstance() returns one shared instance, so a user signed in here would
        // otherwise carry into the next test.
        FirebaseAuth.getInstance().signOut();
        server.shutdown();
        // The handler is dropped before the assertion, so a failing assertion leaves no hook
        // behind; comparing with an empty list prints every collected throwable.
        RxJavaPlugins.reset();
        assertEquals(Collections.emptyList(), crashes);
    }

    /**
     * Gives the fragment currently in the activity's placeholder container; tests check its class
     * to tell which screen is shown.
     */
    protected static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
    }

    protected static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /**
     * Only the time left and the two flags vary. The fixed resetDurationMillis of 604800000 is 7 ×
     * 86,400,000 ms, seven days. Tests replace it to try other durations.
     */
    protected static String switchJson(long timeLeftMillis, boolean paused, boolean dispatched) {
        return "{\"userId\":\"someone\",\"message\":\"Goodbye\",\"timeLeftMillis\":" + timeLeftMillis
                + ",\"paused\":" + paused + ",\"dispatched\":" + dispatched
                + ",\"recipients\":\"a@example.com,b@example.com\",\"resetDurationMillis\":604800000"
                + ",\"expiryTimestampMillis\":1700000000000}";
    }

    /** Signs in through the Firebase Auth stand-in, as a finished sign-in leaves it. */
    protected static void signIn() {
        // The ID token is non-empty, so sign-in succeeds at once and gives the same uid every
        // time; uid() reads it for expected request paths.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("id-token", null));
    }

    /** Starts the app signed in, answers its load with {@code body} and waits for the switch screen. */
    protected MainActivity openSwitchScreen(String body) throws Exception {
        signIn();
        // Queued before the activity is built, because setup already starts the switch load.
        server.enqueue(json(body));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForSwitchScreen(activity);
        // Removes the load's GET from the queue, so the caller's next takeRequest sees only
        // requests its own actions caused.
        server.takeRequest();
        return activity;
    }

    protected static void waitForSwitchScreen(MainActivity activity) throws InterruptedException {
        waitFor(() -> {
            // Null until the switch fragment has inflated its view; the null check keeps the poll
            // from throwing while it waits.
            View loaded = activity.findViewById(R.id.switchLoadedLayout);
            return loaded != null && loaded.getVisibility() == View.VISIBLE;
        });
    }

    protected static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Runs the main looper until the condition holds, while the app's io threads talk to the server. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Five-second limit; past it the assertTrue fails with "timed out" instead of looping
        // forever.
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            // Runs all main-looper work that is due, including results posted from background
            // threads, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // The short sleep gives the io threads time to progress between passes.
            Thread.sleep(10);
        }
    }
}
