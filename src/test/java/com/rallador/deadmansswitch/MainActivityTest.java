/*
 * Checks which screen the main activity opens with. With nobody signed in, the login fragment and
 * its sign-in button are shown and nothing is sent to the server. Once signed in, the switch
 * fragment is shown and it loads the switch with a GET for the user's uid.
 */
package com.rallador.deadmansswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.rallador.deadmansswitch.login.LoginFragment;
import com.rallador.deadmansswitch.switchdisplay.SwitchDisplayFragment;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startsOnTheLoginScreenWhenSignedOut() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(shown(activity) instanceof LoginFragment);
        assertNotNull(activity.findViewById(R.id.signInButton));
        // No request at all shows the login screen never contacts the switch server.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void startsOnTheSwitchScreenWhenSignedIn() throws Exception {
        signIn();
        // An empty object is enough: this test checks the request, not what the screen shows for
        // the reply.
        server.enqueue(json("{}"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(shown(activity) instanceof SwitchDisplayFragment);
        // With a timeout, takeRequest returns null after five seconds, so a missing load fails on
        // that null instead of hanging.
        assertEquals("GET /switch/" + uid() + " HTTP/1.1", server.takeRequest(5, TimeUnit.SECONDS).getRequestLine());
    }
}
