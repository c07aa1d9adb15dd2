package com.rallador.deadmansswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.rallador.deadmansswitch.login.LoginFragment;
import com.rallador.deadmansswitch.switchdisplay.SwitchDisplayFragment;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() throws Exception {
        FirebaseAuth.getInstance().signOut();
        server.shutdown();
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
    }

    @Test
    public void startsOnTheLoginScreenWhenSignedOut() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(shown(activity) instanceof LoginFragment);
        assertNotNull(activity.findViewById(R.id.signInButton));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void startsOnTheSwitchScreenWhenSignedIn() throws Exception {
        TestServer.signIn();
        server.enqueue(TestServer.json("{}"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(shown(activity) instanceof SwitchDisplayFragment);
        assertEquals("GET /switch/" + TestServer.uid() + " HTTP/1.1", server.takeRequest().getRequestLine());
    }
}
