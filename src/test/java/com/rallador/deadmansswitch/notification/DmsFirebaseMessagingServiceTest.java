/*
 * Checks that a new messaging token is posted to the switch server for the signed-in user, and
 * that nothing is sent when nobody is signed in.
 */
package com.rallador.deadmansswitch.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rallador.deadmansswitch.AppTestBase;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DmsFirebaseMessagingServiceTest extends AppTestBase {
    @Before
    public void answerTheRegistration() {
        // Queued before every test, so a registration, if sent, gets a success reply.
        server.enqueue(json("{\"success\": true}"));
    }

    @Test
    public void newTokenIsSentForTheSignedInUser() throws Exception {
        signIn();
        Robolectric.setupService(DmsFirebaseMessagingService.class).onNewToken("fresh-token");

        assertEquals("POST /switch/" + uid() + "?notificationToken=fresh-token HTTP/1.1",
                server.takeRequest(5, TimeUnit.SECONDS).getRequestLine());
    }

    @Test
    public void newTokenIsDroppedWhenNobodyIsSignedIn() throws Exception {
        Robolectric.setupService(DmsFirebaseMessagingService.class).onNewToken("fresh-token");

        // takeRequest returns null if nothing arrives within one second; null shows the token was
        // dropped.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }
}
