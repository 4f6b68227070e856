/*
 * Feeds TelltaleFirebaseMessagingService a messaging intent under Robolectric and checks three
 * results of one message. The first is the event-log POST it sends to the test server from the
 * base class. The second is the line it logs under the Engine tag, and the third is the
 * notification it posts, whose intent opens GoogleActivity. receive builds and delivers the intent
 * and hands back the posted notification, and receptionsLogged picks the reception lines out of
 * the log. Only test a reads the server's requests and queues answers for it.
 */
package com.alradex.telltale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import example.studio.services.EventLogServer;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * A received message is logged and shown, and its event-log request is sent again after a 503.
 * The client waits a minute after each finished request, so only the first test (tests run in
 * name order) waits on its request.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushMessageReceivedTest extends EventLogServerTestBase {

    /**
     * Builds the intent the service gets for one incoming message, with a fixed message id, sender
     * and sent time, then adds data as key, value pairs: receive("campaign", "spring") adds the
     * extra campaign=spring. A later pair with the same key replaces a default, as test c does for
     * google.message_id; an odd count of arguments throws at data[index + 1].
     */
    private static Notification receive(String... data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("google.message_id", "0:1700000000000001")
                .putExtra("from", "1234567890")
                .putExtra("google.sent_time", 1700000000000L);
        for (int index = 0; index < data.length; index += 2) {
            intent.putExtra(data[index], data[index + 1]);
        }
        // startCommand hands the intent to onStartCommand with flags 0 and start id 1; the
        // notification read next must already be posted when this returns.
        Robolectric.buildService(TelltaleFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        Application app = RuntimeEnvironment.getApplication();
        // Reads back the notification posted under id 0 with no tag; a later message posted under
        // the same id replaces it, which test c relies on to get the second one.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
    }

    /**
     * Keeps, in logged order, only the Engine messages that start with the reception-event prefix,
     * so other Engine lines do not count.
     */
    private static List<String> receptionsLogged() {
        return ShadowLog.getLogsForTag("Engine").stream().map(item -> item.msg)
                .filter(message -> message.startsWith("TelltaleFirebaseMessagingService.logMessageReceptionEvent("))
                .collect(Collectors.toList());
    }

    @Test
    public void a_receptionIsLoggedResentAfter503AndPostsNotificationThatOpensTheApp() throws Exception {
        // Queued answers are used in order: the first request gets a 503 with a Retry-After of 0
        // so the resend is not delayed, and later requests get whatever the server answers when
        // nothing is queued.
        server.answerNext(503, Map.of("Retry-After", "0"), "");
        Notification notification = receive("gcm.notification.title", "New episode",
                "gcm.notification.body", "Play now", "campaign", "spring");

        EventLogServer.Request request = server.takeRequest(10);
        assertEquals("POST /1/eventlog/", request.method + " " + request.path);
        assertEquals("minecraft2", request.headers.getFirst("X-TTG-game"));
        JSONObject event = new JSONObject(request.body).getJSONObject("push_notification_log");
        assertEquals("message_reception", event.getString("event_type"));
        assertEquals("0:1700000000000001", event.getString("message_id"));
        assertEquals("1234567890", event.getString("message_from"));
        // message_data holds only campaign: the gcm.notification title and body and the google.*
        // and from extras given to receive are left out of it.
        assertEquals("{\"campaign\":\"spring\"}", event.getJSONObject("message_data").toString());
        // No process list is set in this test, and in that setup the app counts as in the
        // foreground, giving "1"; test b sets a cached process and expects false.
        assertEquals("1", event.getString("app_in_foreground"));
        // The second request, the resend after the 503, must carry the same body text as the
        // first.
        assertEquals(request.body, server.takeRequest(10).body);
        assertNull("answered 200, the request is done", server.takeRequest(2));

        // The line shows the data as a flat [key, value] list followed by the foreground flag, and
        // a list of exactly one entry shows the resend did not log the reception again.
        assertEquals(List.of("TelltaleFirebaseMessagingService.logMessageReceptionEvent([campaign, spring], true)"),
                receptionsLogged());
        assertEquals("New episode", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Play now", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent gives the Intent wrapped by the content PendingIntent without sending it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TelltaleFirebaseMessagingService.INTENT_ACTION_NOTIFICATION_OPEN, open.getAction());
        assertEquals(GoogleActivity.class.getName(), open.getComponent().getClassName());
        // The opened intent carries the whole RemoteMessage as a parcelable, so the activity gets
        // the same message id the service received.
        RemoteMessage message = open.getParcelableExtra(TelltaleFirebaseMessagingService.INTENT_EXTRA_REMOTE_MESSAGE);
        assertEquals("0:1700000000000001", message.getMessageId());
    }

    @Test
    public void b_withoutNotificationPartInBackgroundTakesPinpointDataAndReportsBackground() {
        Application app = RuntimeEnvironment.getApplication();
        // One running process with the app's package name at IMPORTANCE_CACHED makes the app count
        // as in the background.
        RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));

        // No gcm.notification keys are given, so the title and text must come from the
        // pinpoint.notification keys.
        Notification notification = receive("pinpoint.notification.title", "Sale", "pinpoint.notification.body", "Half price");

        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The default of true makes a missing extra fail the check as well as a true one.
        assertFalse(open.getBooleanExtra(TelltaleFirebaseMessagingService.INTENT_EXTRA_WAS_RECEIVED_IN_FOREGROUND, true));
        // get(0) takes the first reception line, whose last argument is the foreground flag, false
        // here.
        assertTrue(receptionsLogged().get(0).endsWith(", false)"));
    }

    @Test
    public void c_tapAfterTwoMessagesOpensWithTheSecond() throws Exception {
        // Each message sets its own google.message_id in place of receive's default, so the two
        // can be told apart.
        receive("google.message_id", "0:1700000000000002", "gcm.notification.title", "First");
        Notification notification = receive("google.message_id", "0:1700000000000003", "gcm.notification.title", "Second");
        assertEquals("Second", notification.extras.getString(Notification.EXTRA_TITLE));

        // Sending the PendingIntent makes Robolectric record the activity start, which
        // getNextStartedActivity returns; it must carry the second message even though a
        // notification was built for the first.
        notification.contentIntent.send();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        RemoteMessage message = open.getParcelableExtra(TelltaleFirebaseMessagingService.INTENT_EXTRA_REMOTE_MESSAGE);
        // the opened-app event logs this message's id
        assertEquals("0:1700000000000003", message.getMessageId());
    }
}
