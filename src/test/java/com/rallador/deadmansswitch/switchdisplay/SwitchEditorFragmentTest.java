/*
 * Checks the switch editor opened from the switch screen. It covers creating a switch from none,
 * editing one with prefilled fields, cancelling, the duration buttons, the order of the form
 * checks, a failed save, and leaving before a save answers. A save sends a POST whose query
 * carries the duration in milliseconds, the comma-joined recipients and the message. After a
 * successful save the switch screen loads the switch again, so tests queue a reply for that reload
 * as well.
 */
package com.rallador.deadmansswitch.switchdisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.rallador.deadmansswitch.AppTestBase;
import com.rallador.deadmansswitch.MainActivity;
import com.rallador.deadmansswitch.R;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SwitchEditorFragmentTest extends AppTestBase {
    /**
     * One day in milliseconds; every duration the editor offers is a multiple of it.
     */
    private static final long DAY = 86_400_000L;

    private static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Opens the editor from the switch screen's Update (or Create) button. */
    private static void open(MainActivity activity, int button) {
        activity.findViewById(button).performClick();
        // The fragment change is committed through the main looper, so it must idle before the
        // editor appears.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof SwitchEditorFragment);
    }

    /** Saves, with the server answering {@code reply}, and returns the request the app sent. */
    private String save(MainActivity activity, MockResponse reply) throws Exception {
        server.enqueue(reply);
        int count = server.getRequestCount();
        activity.findViewById(R.id.saveButton).performClick();
        // Waits only for the save itself; a reload that follows stays queued in the server for the
        // caller.
        waitFor(() -> server.getRequestCount() > count);
        // This is the save, because openSwitchScreen already took the initial load.
        return server.takeRequest().getRequestLine();
    }

    private static int checked(MainActivity activity) {
        return ((RadioGroup) activity.findViewById(R.id.durationRadioGroup)).getCheckedRadioButtonId();
    }

    @Test
    public void createFromNoSwitchThenShowsItActive() throws Exception {
        MainActivity activity = openSwitchScreen("{}");
        assertEquals("Create", text(activity, R.id.resetButton));
        open(activity, R.id.resetButton);
        // A new switch starts with empty fields.
        assertEquals("", text(activity, R.id.recipient1));
        assertEquals("", text(activity, R.id.message));

        type(activity, R.id.recipient1, "a@example.com");
        type(activity, R.id.recipient2, "b@example.com");
        type(activity, R.id.message, "Goodbye");
        activity.findViewById(R.id.sevenDayButton).performClick();
        // Replies are served in queue order, so this one answers the save and the one passed to
        // save answers the reload. Both bodies are the same.
        server.enqueue(json(switchJson(7 * DAY, false, false)));
        String request = save(activity, json(switchJson(7 * DAY, false, false)));

        assertEquals("POST /switch/" + uid() + "?resetDurationMillis=604800000"
                + "&recipients=a%40example.com%2Cb%40example.com%2C&message=Goodbye HTTP/1.1", request);
        waitForSwitchScreen(activity);
        assertEquals("ACTIVE", text(activity, R.id.switchStatus));
    }

    @Test
    public void updateOpensPrefilledAndSavesTheNewDuration() throws Exception {
        MainActivity activity = openSwitchScreen(switchJson(5000, false, false));
        open(activity, R.id.editButton);
        assertEquals("a@example.com", text(activity, R.id.recipient1));
        assertEquals("b@example.com", text(activity, R.id.recipient2));
        assertEquals("", text(activity, R.id.recipient3));
        assertEquals("Goodbye", text(activity, R.id.message));
        // The 604,800,000 ms duration in the loaded body checks the seven-day button.
        assertEquals(R.id.sevenDayButton, checked(activity));

        activity.findViewById(R.id.thirtyDaysButton).performClick();
        server.enqueue(json(switchJson(30 * DAY, false, false)));
        String request = save(activity, json(switchJson(30 * DAY, false, false)));

        // 30 × 86,400,000 = 2,592,000,000 ms. Only the duration is checked here, up to the & that
        // starts the next parameter.
        assertTrue(request, request.startsWith("POST /switch/" + uid() + "?resetDurationMillis=2592000000&"));
        waitForSwitchScreen(activity);
    }

    @Test
    public void cancelReturnsWithoutSaving() throws Exception {
        MainActivity activity = openSwitchScreen(switchJson(5000, false, false));
        open(activity, R.id.editButton);
        // Cancelling returns to the switch screen, which reloads; this reply answers that GET.
        server.enqueue(json(switchJson(5000, false, false)));

        activity.findViewById(R.id.cancelButton).performClick();
        waitForSwitchScreen(activity);

        assertTrue(shown(activity) instanceof SwitchDisplayFragment);
        assertEquals("GET", server.takeRequest().getMethod());
        // Two requests in all, the first load and the reload, so cancelling posted nothing.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void eachDurationPrefillsItsButtonAndIsSentBack() throws Exception {
        long[] days = {1, 7, 30, 60, 90};
        int[] buttons = {R.id.oneDayButton, R.id.sevenDayButton, R.id.thirtyDaysButton,
                R.id.sixtyDaysButton, R.id.ninetyDaysButton};
        for (int i = 0; i < days.length; i++) {
            // For 60 days, for example, this is 5,184,000,000, which replaces the seven-day value
            // in the body.
            String duration = String.valueOf(days[i] * DAY);
            MainActivity activity = openSwitchScreen(
                    switchJson(5000, false, false).replace("604800000", duration));
            open(activity, R.id.editButton);
            assertEquals(buttons[i], checked(activity));

            // A 500 reply is enough, because only the request the app sent is checked.
            String request = save(activity, new MockResponse().setResponseCode(500));
            assertTrue(request, request.contains("?resetDurationMillis=" + duration + "&"));
        }
    }

    @Test
    public void checksStopAtTheFirstFailureAndSendNothing() throws Exception {
        MainActivity activity = openSwitchScreen("{}");
        open(activity, R.id.resetButton);
        String[][] forms = {
                // recipient 1, recipient 2, message, the one toast
                {"bad", "", " ", "Please enter a message"},
                {" ", "", "Goodbye", "Please enter at least one recipient"},
                {"  ", "b@example.com", "Goodbye", "Invalid email address:   "},
                {"a@example.com", "b@", "Goodbye", "Invalid email address: b@"},
                {"a@example.com", "", "Goodbye", "Please select a duration"},
        };
        // The rows pin the order of the checks. An empty message is reported before a bad address,
        // and blank-only recipients count as none. A blank recipient next to a valid one is
        // reported as an invalid address. The duration is checked last, once every field passes.
        for (String[] form : forms) {
            type(activity, R.id.recipient1, form[0]);
            type(activity, R.id.recipient2, form[1]);
            type(activity, R.id.message, form[2]);
            activity.findViewById(R.id.saveButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(form[3], ShadowToast.getTextOfLatestToast());
            // Exactly one toast per save: checking stops at the first failure.
            assertEquals(1, ShadowToast.shownToastCount());
            ShadowToast.reset();
        }
        // Only the initial load reached the server; no failing form was sent.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void failedSaveKeepsTheEditor() throws Exception {
        MainActivity activity = openSwitchScreen(switchJson(5000, false, false));
        open(activity, R.id.editButton);

        save(activity, new MockResponse().setResponseCode(500));
        // The failure toast comes after the 500 reply is handled, so the test waits for it.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Failed to update switch", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(activity) instanceof SwitchEditorFragment);
        // The typed message is kept, so the user can try again.
        assertEquals("Goodbye", text(activity, R.id.message));
    }

    @Test
    public void leavingBeforeTheSaveAnswersIsSafe() throws Exception {
        MainActivity activity = openSwitchScreen(switchJson(5000, false, false));
        open(activity, R.id.editButton);
        // The save reply is held back 300 ms, so the user leaves while the request is still in
        // flight.
        save(activity, json(switchJson(5000, false, false)).setBodyDelay(300, TimeUnit.MILLISECONDS));
        // Answers the reload the switch screen makes after going back.
        server.enqueue(json(switchJson(5000, false, false)));

        activity.onBackPressed();
        // Outlasts the delay, so the save reply arrives after the editor has gone.
        Thread.sleep(600);
        waitForSwitchScreen(activity);

        assertTrue(shown(activity) instanceof SwitchDisplayFragment);
    }
}
