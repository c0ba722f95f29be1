/*
 * Calls JsBridge methods that ActMain registered under the name "android", while a GroupwareServer
 * stub stands in for the groupware server. The constructor points the static serverUrl at the
 * stub, so postToServer's token posts reach it and TestApp.nextPost can read each form body. JUnit
 * builds a new instance for each test, so every test gets a fresh activity, bridge and server, and
 * the server is stopped after each one.
 */
package kr.co.belsavia.gpgh;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Map;

import kr.co.belsavia.util.bean.GCMContact;
import kr.co.belsavia.util.bean.GCMDatabase;
import kr.co.belsavia.util.bean.JsBridge;
import stubs.GroupwareServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final ActMain main = TestApp.startMain();
    private final JsBridge bridge = (JsBridge) shadowOf(TestApp.content(main)).getJavascriptInterface("android");
    private final GroupwareServer server = new GroupwareServer(0);

    public BridgeTest() throws IOException {
        // serverUrl is read each time a request is made, so changing it after ActMain has started
        // still redirects the posts.
        GPDefine.serverUrl = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void loginIsStoredRegistersItsTokenAndANewUserClearsTheOldSettings() throws InterruptedException {
        bridge.callLogin("kim", "pw", "true");
        // Running the main looper delivers the token success listener, which posts settoken.
        shadowOf(Looper.getMainLooper()).idle();
        // nextPost returns the next form body the stub received, as a map of fields.
        Map<String, String> post = TestApp.nextPost(server);
        assertEquals("settoken", post.get("mode"));
        assertEquals("kim", post.get("user_code"));
        assertFalse(post.get("token").isEmpty());
        assertEquals("kim", GPDefine.prefs.getString("user_code", ""));
        assertEquals("pw", GPDefine.prefs.getString("user_pswd", ""));
        // The password is stored, yet the bridge reads it back as "".
        assertEquals("", bridge.getSharedPref("user_pswd"));
        assertEquals("true", GPDefine.prefs.getString("auto_login", ""));

        bridge.setSharedPref("push_check", "true");
        // Logging in again with the same user code keeps the settings. A different code clears
        // them, as push_check shows.
        bridge.callLogin("kim", "pw2", "false");
        assertEquals("true", bridge.getSharedPref("push_check"));
        bridge.callLogin("lee", "pw3", "true");
        assertEquals("", bridge.getSharedPref("push_check"));
        assertEquals("lee", GPDefine.prefs.getString("user_code", ""));
    }

    @Test
    public void logoutClearsTheLoginAndUnregistersItsCode() throws InterruptedException {
        bridge.callLogin("kim", "pw", "true");
        // Empty fields act as a logout. It clears the stored code and password, sets auto_login to
        // "false" and unregisters the code that was stored before.
        bridge.callLogin("", "", "");
        assertEquals("", GPDefine.prefs.getString("user_code", "x"));
        assertEquals("", GPDefine.prefs.getString("user_pswd", "x"));
        assertEquals("false", GPDefine.prefs.getString("auto_login", ""));

        Map<String, String> post = TestApp.nextPost(server);
        assertEquals("deltoken", post.get("mode"));
        assertEquals("kim", post.get("user_code"));
    }

    @Test
    public void notificationBridgeReadsAndMarksStoredNotifications() {
        GCMDatabase db = new GCMDatabase(main);
        long first = db.insertContact(new GCMContact("C1", "EDI", 11, "kim", "t", "m", "receipt_view", "2026-12-01 09:00:00"));
        db.insertContact(new GCMContact("C1", "EDI", 12, "kim", "t", "m", "receipt_view", "2026-12-01 10:00:00"));
        db.insertContact(new GCMContact("C1", "BOARD", 7, "lee", "t", "m", "", "2026-12-01 11:00:00"));

        // All three rows are unclicked, so the count is 3.
        assertEquals(3, bridge.getGCMCount());
        // getGCMCheck("EDI") lists the unclicked docnos of that gubn, newest first, each followed
        // by a comma. BOARD 7 is left out.
        assertEquals("12,11,", bridge.getGCMCheck("EDI"));
        JsonArray latest = JsonParser.parseString(bridge.getGCMLatest(1, 1)).getAsJsonArray();
        assertEquals(1, latest.size());
        // The single entry returned is docno 12, the newest EDI row.
        assertEquals(12, latest.get(0).getAsJsonObject().get("docno").getAsInt());

        // Clicking by row index removes docno 11 from the check list. Clicking by gubn and docno
        // removes BOARD 7, which leaves one unclicked row.
        bridge.setGCMClick(first);
        assertEquals("12,", bridge.getGCMCheck("EDI"));
        bridge.setGCMClick("BOARD", 7);
        assertEquals(1, bridge.getGCMCount());
    }
}
