/*
 * Checks the switch screen. It covers how each state of the loaded switch sets the status text,
 * its colour, the countdown and the buttons, and that the countdown ticks. It also covers what
 * pause, resume, reset, delete and failed or refused requests do. After every change request the
 * app reloads the switch with a GET. So clickAndReload queues two replies, waits until both
 * requests have arrived, returns the first and checks that the second is the reload.
 */
package com.rallador.deadmansswitch.switchdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.rallador.deadmansswitch.AppTestBase;
import com.rallador.deadmansswitch.MainActivity;
import com.rallador.deadmansswitch.R;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SwitchDisplayFragmentTest extends AppTestBase {
    /**
     * findViewById gives null for an id not in the layout, and this then throws; callers pass only
     * ids the switch screen inflates.
     */
    private static boolean shows(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Clicks a button whose request the server answers with {@code reply}, then the reload with {@code reload}. */
    private String clickAndReload(MainActivity activity, int id, String reply, String reload) throws Exception {
        // The reload's reply is applied later on the main looper, so the screen is waited for
        // again before the caller checks it.
        String request = clickAndReload(activity.findViewById(id), reply, reload);
        waitForSwitchScreen(activity);
        return request;
    }

    private String clickAndReload(View button, String reply, String reload) throws Exception {
        // Replies are served in queue order: the change request gets reply and the reload after it
        // gets reload.
        server.enqueue(json(reply));
        server.enqueue(json(reload));
        // The count before the click marks where this click's requests start, so requests from
        // earlier steps cannot satisfy the wait.
        int count = server.getRequestCount();
        button.performClick();
        waitFor(() -> server.getRequestCount() == count + 2);
        // Only these two requests are queued, because openSwitchScreen already took the initial
        // load.
        String request = server.takeRequest().getRequestLine();
        assertEquals("GET /switch/" + uid() + " HTTP/1.1", server.takeRequest().getRequestLine());
        return request;
    }

    @Test
    public void eachStatusShowsItsTextColourAndButtons() throws Exception {
        // Dispatched wins over everything, no time left over paused, paused over active.
        Object[][] cases = {
                {switchJson(0, true, true), "DISPATCHED", R.color.colorDispatched, false, null},
                {switchJson(0, true, false), "TRIGGERED", R.color.colorDispatched, false, null},
                {switchJson(5000, true, false), "PAUSED", R.color.colorPaused, true, "Resume"},
                {switchJson(5000, false, false), "ACTIVE", R.color.colorActive, true, "Pause"},
        };
        // Each row holds the body, the expected status, its colour resource, whether reset and
        // pause show, and the pause button's label (null when they are hidden).
        for (Object[] c : cases) {
            MainActivity activity = openSwitchScreen((String) c[0]);
            String status = (String) c[1];
            // Only ACTIVE shows the countdown; PAUSED keeps its buttons but hides the time left.
            boolean active = status.equals("ACTIVE");

            assertEquals(status, text(activity, R.id.switchStatus));
            assertEquals(ContextCompat.getColor(activity, (int) c[2]),
                    ((TextView) activity.findViewById(R.id.switchStatus)).getCurrentTextColor());
            assertEquals(status, c[3], shows(activity, R.id.resetButton));
            assertEquals(status, c[3], shows(activity, R.id.pauseButton));
            assertEquals(status, active, shows(activity, R.id.timeLeft));
            if (c[4] != null) {
                assertEquals("Reset", text(activity, R.id.resetButton));
                assertEquals(c[4], text(activity, R.id.pauseButton));
            }
            assertEquals("Update", text(activity, R.id.editButton));
        }
    }

    @Test
    public void countdownShowsDaysAndClockAndRuns() throws Exception {
        // 90,061,500 ms is one day (86,400,000) plus 3,661,500 ms, which is 1 h 1 min 1.5 s. The
        // half second is dropped, which gives "1 days and 01:01:01".
        MainActivity activity = openSwitchScreen(switchJson(90_061_500L, false, false));
        assertEquals("1 days and 01:01:01", text(activity, R.id.timeLeft));
        // Two seconds of looper time tick the countdown down from 01:01:01 to 01:00:59.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("1 days and 01:00:59", text(activity, R.id.timeLeft));

        // 3,723,500 ms is 1 h 2 min 3.5 s, under a day, so the days part is left out.
        activity = openSwitchScreen(switchJson(3_723_500L, false, false));
        assertEquals("01:02:03", text(activity, R.id.timeLeft));
    }

    @Test
    public void failedLoadKeepsTheLoadingView() throws Exception {
        signIn();
        server.enqueue(new MockResponse().setResponseCode(500));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The toast is the only outward sign that the failure was handled, so the test polls for
        // it.
        waitFor(() -> "Failed to load".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.switchLoadingLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.switchLoadedLayout).getVisibility());
    }

    @Test
    public void leavingWhileLoadingIsSafe() throws Exception {
        signIn();
        // The 300 ms body delay keeps the reply in flight while the activity is torn down.
        server.enqueue(json(switchJson(5000, false, false)).setBodyDelay(300, TimeUnit.MILLISECONDS));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until the load has reached the server, so the teardown happens in the middle of
        // the request.
        waitFor(() -> server.getRequestCount() == 1);

        controller.pause().stop().destroy();
        // Sleeping 600 ms outlasts the delay, so the reply arrives after destroy. Idling then runs
        // whatever the app posted for it. Any error handed to RxJava's handler fails the test in
        // stopServer.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pauseThenResume() throws Exception {
        MainActivity activity = openSwitchScreen(switchJson(5000, false, false));

        // On an active switch the pause button sends pause=true. Both the reply and the reload say
        // paused, so the status turns PAUSED.
        String request = clickAndReload(activity, R.id.pauseButton,
                switchJson(5000, true, false), switchJson(5000, true, false));
        assertEquals("POST /switch/" + uid() + "?pause=true HTTP/1.1", request);
        assertEquals("PAUSED", text(activity, R.id.switchStatus));

        // The same button now resumes, sending pause=false.
        request = clickAndReload(activity, R.id.pauseButton,
                switchJson(5000, false, false), switchJson(5000, false, false));
        assertEquals("POST /switch/" + uid() + "?pause=false HTTP/1.1", request);
        assertEquals("ACTIVE", text(activity, R.id.switchStatus));
    }

    @Test
    public void resetReloadsTheRestartedSwitch() throws Exception {
        MainActivity activity = openSwitchScreen(switchJson(5000, false, false));

        String request = clickAndReload(activity, R.id.resetButton,
                switchJson(604_800_000L, false, false), switchJson(604_800_000L, false, false));

        assertEquals("POST /switch/" + uid() + "?reset=true HTTP/1.1", request);
        // 604,800,000 ms is exactly seven days, so the restarted countdown shows 7 days and
        // 00:00:00.
        assertEquals("7 days and 00:00:00", text(activity, R.id.timeLeft));
        // A successful reset shows no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedChangeSaysSoAndReloads() throws Exception {
        MainActivity activity = openSwitchScreen(switchJson(5000, false, false));

        // An empty object answering the reset gives the refusal toast. The empty reload leaves no
        // switch, so the reset button turns into Create.
        clickAndReload(activity, R.id.resetButton, "{}", "{}");

        assertEquals("Unable to fulfill request", ShadowToast.getTextOfLatestToast());
        assertEquals("Create", text(activity, R.id.resetButton));
    }

    @Test
    public void deleteAsksFirstThenOffersCreate() throws Exception {
        MainActivity activity = openSwitchScreen(switchJson(5000, false, false));
        // The first attempt is cancelled with the negative button. The count of 1 is just the
        // initial load, so nothing was sent.
        activity.findViewById(R.id.deleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, server.getRequestCount());

        activity.findViewById(R.id.deleteButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming sends the delete. Its reload is answered with an empty object, meaning no
        // switch remains.
        String request = clickAndReload(dialog.getButton(DialogInterface.BUTTON_POSITIVE), switchJson(5000, false, false), "{}");
        waitForSwitchScreen(activity);

        assertEquals("POST /switch/" + uid() + "?delete=true HTTP/1.1", request);
        assertEquals("Create", text(activity, R.id.resetButton));

        // With no switch there is nothing to delete and no countdown to show.
        assertEquals(View.GONE, activity.findViewById(R.id.deleteButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.timeLeft).getVisibility());
    }
}
