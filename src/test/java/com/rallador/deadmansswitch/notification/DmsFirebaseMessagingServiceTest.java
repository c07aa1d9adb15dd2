package com.rallador.deadmansswitch.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.firebase.auth.FirebaseAuth;
import com.rallador.deadmansswitch.TestServer;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DmsFirebaseMessagingServiceTest {
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        server.enqueue(TestServer.json("{\"success\": true}"));
    }

    @After
    public void tearDown() throws Exception {
        FirebaseAuth.getInstance().signOut();
        server.shutdown();
    }

    @Test
    public void newTokenIsSentForTheSignedInUser() throws Exception {
        TestServer.signIn();
        Robolectric.setupService(DmsFirebaseMessagingService.class).onNewToken("fresh-token");

        assertEquals("POST /switch/" + TestServer.uid() + "?notificationToken=fresh-token HTTP/1.1",
                server.takeRequest(5, TimeUnit.SECONDS).getRequestLine());
    }

    @Test
    public void newTokenIsDroppedWhenNobodyIsSignedIn() throws Exception {
        Robolectric.setupService(DmsFirebaseMessagingService.class).onNewToken("fresh-token");

        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }
}
