/*
 * Drives sign-in and sign-out through the main activity and AccountSignInActivity. The main
 * activity starts AccountSignInActivity for a result. runAccountActivity builds that activity from
 * the recorded intent, answers any account picker it opened, and forwards its result code and data
 * back to the main activity. Tests then check the Firebase user, the screen shown, the toasts and
 * which requests reached the server.
 */
package com.rallador.deadmansswitch.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.SignInButton;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.rallador.deadmansswitch.AppTestBase;
import com.rallador.deadmansswitch.MainActivity;
import com.rallador.deadmansswitch.R;
import com.rallador.deadmansswitch.login.LoginFragment;
import com.rallador.deadmansswitch.switchdisplay.SwitchDisplayFragment;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestBase {
    /**
     * Runs the app's AccountSignInActivity for the request the main activity made, with the host's
     * account picker answering {@code picked}, and hands its result back to the main activity.
     */
    private static void runAccountActivity(MainActivity main, Intent picked) {
        // get removes the recorded start, so each call consumes exactly one request; with none
        // recorded it returns null and the next line throws.
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        Activity account = Robolectric.buildActivity(AccountSignInActivity.class, request.intent).setup().get();
        // peek leaves the request in place. It is null when the activity opened no picker, and
        // then no picker result is delivered.
        IntentForResult picker = shadowOf(account).peekNextStartedActivityForResult();
        if (picker != null) {
            shadowOf(account).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        }
        // Lets the activity handle the picker's answer and any work it posted, so it has finished
        // and set its result before that result is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(account.isFinishing());
        // The main activity gets the same request intent it started, with whatever result code and
        // data AccountSignInActivity set.
        shadowOf(main).receiveResult(request.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity clickSignIn(Intent picked) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SignInButton button = main.findViewById(R.id.signInButton);
        button.getChildAt(0).performClick();
        runAccountActivity(main, picked);
        return main;
    }

    @Test
    public void signInShowsTheSwitchScreenAndRegistersTheToken() throws Exception {
        // The switch screen's load and the token registration run at once after sign-in.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The two requests may arrive in either order, so the reply is chosen by path
                // instead of from a queue. The token registration gets a success body and the
                // switch load an empty object.
                boolean token = request.getPath().contains("notificationToken");
                return json(token ? "{\"success\":true}" : "{}");
            }
        });
        // Both an id and an ID token are given, so the picked account is accepted and Firebase
        // signs in with the token.
        MainActivity main = clickSignIn(new Intent().putExtra("id", "42").putExtra("idToken", "google-id-token"));

        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(shown(main) instanceof SwitchDisplayFragment);
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        String registration = "POST /switch/" + uid() + "?notificationToken=" + token + " HTTP/1.1";
        String first = server.takeRequest(5, TimeUnit.SECONDS).getRequestLine();
        String second = server.takeRequest(5, TimeUnit.SECONDS).getRequestLine();
        // Either of the two requests may be the registration; if neither matches, the message
        // shows both request lines.
        assertTrue(first + " / " + second, registration.equals(first) || registration.equals(second));
    }

    @Test
    public void cancelledOrRefusedSignInStaysOnTheLoginScreen() {
        // A cancelled pick hands back no account; an account without an ID token fails Firebase.
        for (Intent picked : new Intent[] {null, new Intent().putExtra("id", "42")}) {
            MainActivity main = clickSignIn(picked);

            assertEquals("Account sign in failed", ShadowToast.getTextOfLatestToast());
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
            assertTrue(shown(main) instanceof LoginFragment);
            // Clears the toast, so the second case must show its own toast rather than pass on the
            // first one's.
            ShadowToast.reset();
        }
        // Neither failed sign-in sends anything to the switch server.
        assertEquals(0, server.getRequestCount());
    }

    /**
     * Opens the switch screen, taps sign out and confirms with the dialog's positive button.
     * Confirming starts AccountSignInActivity for a result, which each caller answers in its own
     * way.
     */
    private MainActivity signOutConfirmed() throws Exception {
        MainActivity main = openSwitchScreen("{}");
        main.findViewById(R.id.signOutButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void signOutReturnsToTheLoginScreen() throws Exception {
        MainActivity main = signOutConfirmed();
        // No account is picked for sign-out; the result AccountSignInActivity sets decides the
        // outcome.
        runAccountActivity(main, null);

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(shown(main) instanceof LoginFragment);
    }

    @Test
    public void failedSignOutKeepsTheSwitchScreen() throws Exception {
        MainActivity main = signOutConfirmed();
        // Skips running AccountSignInActivity and hands back a result whose STATUS_SUCCESS extra
        // is false.
        IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountSignInActivity.STATUS_SUCCESS, false));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Account sign out failed", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(main) instanceof SwitchDisplayFragment);
    }
}
