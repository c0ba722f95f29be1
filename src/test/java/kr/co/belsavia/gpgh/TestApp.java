/*
 * Shared helpers for the Robolectric tests: they start ActMain, drain or advance the main looper,
 * click dialog buttons, press back, hand broadcasts to registered receivers, and read back the
 * last DownloadManager request or the next post a GroupwareServer received. idle runs only tasks
 * already due, while settle also advances the clock so timed animations finish. Recorder is a
 * WebView shadow that keeps each loadUrl and the last postUrl. recorder returns it only where
 * Recorder is the shadow in effect for WebView, otherwise the cast fails.
 */
package kr.co.belsavia.gpgh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubs.GroupwareServer;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app's screens as the launcher and the system do, and waits on what they do. */
final class TestApp {
    static ActMain startMain(Intent intent) {
        return Robolectric.buildActivity(ActMain.class, intent).setup().get();
    }

    static ActMain startMain() {
        return startMain(new Intent(RuntimeEnvironment.getApplication(), ActMain.class));
    }

    static WebView content(ActMain main) {
        return main.findViewById(R.id.webView);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drawer moves only as frames are drawn. */
    static void settle(ActMain main) {
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        // 50 rounds of 20 ms give one second of looper time. computeScroll drives the drawer's
        // settling animation one step each round.
        for (int i = 0; i < 50; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    static void pressBack(ActMain main) {
        // Calls onKeyDown directly so ActMain's own back handling runs, then settles any drawer
        // movement it starts.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle(main);
    }

    /** Hands a broadcast to the receivers that the activity registered, as the system does. */
    static void deliver(Activity registrant, Intent intent) {
        // Receivers registered for a filter that matches the intent are each called with the
        // registering activity as context.
        for (BroadcastReceiver receiver : shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent)) {
            receiver.onReceive(registrant, intent);
        }
        idle();
    }

    static DownloadManager.Request lastDownload() {
        DownloadManager manager = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // The latest request sits at count minus one; with no request queued the index is -1 and
        // the lookup fails.
        return shadowOf(manager).getRequest(shadowOf(manager).getRequestCount() - 1);
    }

    /** The next post that reached the server replacement. */
    static Map<String, String> nextPost(GroupwareServer server) throws InterruptedException {
        // The server records posts on its own thread, so this waits up to 10 seconds. A null on
        // timeout becomes an assertion failure.
        Map<String, String> post = server.posts.poll(10, TimeUnit.SECONDS);
        assertNotNull("no post reached the server", post);
        return post;
    }

    static Recorder recorder(WebView webView) {
        return Shadow.extract(webView);
    }

    /** ShadowWebView that also keeps each postUrl and each loadUrl. */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        final List<String> loads = new ArrayList<>();
        String postedUrl;
        String postedData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            // Nothing is forwarded to the real postUrl, so a post loads nothing and only its URL
            // and body are kept. The body is decoded with the platform default charset.
            postedUrl = url;
            postedData = new String(data);
        }

        @Override @Implementation
        protected void loadUrl(String url) {
            // Recorded first, then passed on, so the base shadow's last loaded URL still updates.
            loads.add(url);
            super.loadUrl(url);
        }
    }
}
