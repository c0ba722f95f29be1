/*
 * Feeds data-only messages straight into MyFirebaseMessagingService.onMessageReceived and reads
 * the notifications it posts from the shadow NotificationManager. receive turns alternating
 * key/value strings into the message bundle. set writes pairs into GPDefine's shared preferences,
 * which the service consults for sound and lights. alerted clears earlier notifications first, so
 * index 0 is the one just posted. Document messages are also expected to go into GCMDatabase once
 * and to post a receipt to the server.
 */
package kr.co.belsavia.gpgh;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Map;

import kr.co.belsavia.util.bean.GCMDatabase;
import stubs.GroupwareServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own created service
     * and matching NotificationManager.
     */
    private final MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    private final NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

    private void receive(String... pairs) {
        Bundle data = new Bundle();
        // Pairs must be even in number: an odd count throws at pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            data.putString(pairs[i], pairs[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(data));
    }

    /** Whether the notification shown for this message got sound and lights. */
    private boolean alerted(String... pairs) {
        manager.cancelAll();
        receive(pairs);
        // Only the DEFAULT_LIGHTS bit is tested and taken to mean the message alerted.
        return (shadowOf(manager).getAllNotifications().get(0).defaults & Notification.DEFAULT_LIGHTS) != 0;
    }

    private static String[] document(String gubn, String mode, int docno) {
        // Each call site passes its own docno, so each message counts as a new document rather
        // than a duplicate.
        return new String[] {"gubn", gubn, "mode", mode, "docno", String.valueOf(docno), "title", "t", "message", "m"};
    }

    private static void set(String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            GPDefine.prefsEditor.putString(pairs[i], pairs[i + 1]);
        }
        // apply writes to disk later, but the in-memory preferences change at once, so the service
        // sees them on the next message.
        GPDefine.prefsEditor.apply();
    }

    @Test
    public void plainMessageNotifies() {
        receive("title", "공지", "message", "회의는 10시");
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("공지", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("회의는 10시", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void documentIsStoredOnceOpensMainAndSendsItsReceipt() throws Exception {
        GroupwareServer server = new GroupwareServer(0);
        // Points the app at the local server, so the receipt post reaches server.posts.
        GPDefine.serverUrl = server.url();
        set("user_code", "kim");
        String[] message = {"index", "7", "cust", "C1", "gubn", "EDI", "docno", "12", "sender", "lee",
                "mode", "processing_app", "title", "결재 요청", "message", "휴가원"};
        receive(message);

        // contentIntent is a PendingIntent, and getSavedIntent gives the activity intent it would
        // start.
        Intent open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(ActMain.class.getName(), open.getComponent().getClassName());
        assertEquals(12, open.getIntExtra("docno", 0));
        assertEquals("EDI", open.getStringExtra("gubn"));
        assertEquals("processing_app", open.getStringExtra("mode"));
        GCMDatabase db = new GCMDatabase(service);
        // The "index" extra is the database row for (cust, gubn, docno), not the message's own
        // index 7, which goes into the receipt instead.
        assertEquals(db.findIndex("C1", "EDI", 12), open.getLongExtra("index", 0));

        Map<String, String> receipt = TestApp.nextPost(server);
        assertEquals("setrecv", receipt.get("mode"));
        assertEquals("7", receipt.get("index"));
        // The receiver field is user_code followed by a comma: "kim" gives "kim,".
        assertEquals("kim,", receipt.get("receiver"));
        server.stop();

        // The same message again must add no notification and no second database row.
        receive(message);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertEquals(1, db.countUnclicked());
    }

    @Test
    public void categorySwitchesDecideSoundAndLights() {
        // With no preferences set, a plain message alerts but a receipt_view document does not.
        assertTrue(alerted("title", "t", "message", "m"));
        assertFalse(alerted(document("EDI", "receipt_view", 1)));

        set("push_check", "true", "processing_app", "true", "receipt_view", "false", "push_board", "true");
        assertFalse(alerted(document("EDI", "receipt_view", 2)));
        assertTrue(alerted(document("EDI", "processing_app", 3)));
        // A BOARD message stays silent while receipt_view is off, even with push_board on, and
        // alerts once receipt_view is turned on.
        assertFalse(alerted(document("BOARD", "", 4)));
        set("receipt_view", "true");
        assertTrue(alerted(document("BOARD", "", 5)));
    }

    @Test
    public void timeWindowDecidesSoundAndLights() {
        set("push_time", "true", "push_stime", "0:00", "push_etime", "23:59");
        assertTrue(alerted("title", "t", "message", "m"));

        // Picks a one-hour window in the other half of the day, 1:00–2:00 in the afternoon or
        // 13:00–14:00 in the morning, so the current time is always outside it.
        boolean afternoon = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 12;
        set("push_stime", afternoon ? "1:00" : "13:00", "push_etime", afternoon ? "2:00" : "14:00");
        assertFalse(alerted("title", "t", "message", "m"));

        // A later start than end is swapped: 23:59 to 0:00 is the whole day.
        set("push_stime", "23:59", "push_etime", "0:00");
        assertTrue(alerted("title", "t", "message", "m"));
    }
}
