/*
 * Delivers a deleted_messages intent to TelltaleFirebaseMessagingService and checks three things:
 * the event-log POST it sends, the single service line logged under the Engine tag, and how the
 * request is retried. The server answers the first request with 503 and the second with 400. After
 * that, no third request may arrive.
 */
package com.alradex.telltale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import example.studio.services.EventLogServer;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Deleted messages are logged; the event-log request is sent again after a 503 and given up after a 400. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesDeletedTest extends EventLogServerTestBase {

    @Test
    public void deletionIsLoggedResentAfterBackOffAndGivenUpAfter400() throws Exception {
        // The two answers are used in order; unlike the reception test, this 503 carries no
        // Retry-After header.
        server.answerNext(503, Map.of(), "");
        server.answerNext(400, Map.of(), "");
        // The intent has only message_type=deleted_messages, with no message id, sender or data.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("message_type", "deleted_messages");
        Robolectric.buildService(TelltaleFirebaseMessagingService.class, intent).create().startCommand(0, 1);

        EventLogServer.Request request = server.takeRequest(10);
        assertEquals("POST /1/eventlog/", request.method + " " + request.path);
        assertEquals("minecraft2", request.headers.getFirst("X-TTG-game"));
        JSONObject event = new JSONObject(request.body).getJSONObject("push_notification_log");
        assertEquals("message_deletion", event.getString("event_type"));
        // The filter takes every line from the service, not just deletion ones, so a list of one
        // also shows that nothing else, such as a reception event, was logged.
        assertEquals(List.of("TelltaleFirebaseMessagingService.logMessageDeletionEvent()"),
                ShadowLog.getLogsForTag("Engine").stream().map(item -> item.msg)
                        .filter(message -> message.startsWith("TelltaleFirebaseMessagingService."))
                        .collect(Collectors.toList()));
        assertEquals(request.body, server.takeRequest(10).body);
        // Null when no request comes within the limit of 3, which shows the 400 ended the retries.
        assertNull("a 400 is not retried", server.takeRequest(3));
    }
}
