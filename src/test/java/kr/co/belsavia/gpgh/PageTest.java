/*
 * Checks how ActMain's content page reacts by calling its WebViewClient, WebChromeClient, download
 * listener and SwipeRefreshLayout callbacks directly, without a real page. The fields are read
 * from the shadows of a fresh ActMain for each test. The download tests go through a confirm
 * dialog, then complete() plays the DownloadManager side. It creates the target file, marks the
 * request successful and broadcasts completion, and then returns the viewer intent the app
 * started.
 */
package kr.co.belsavia.gpgh;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Pair;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.co.belsavia.util.bean.GCMContact;
import kr.co.belsavia.util.bean.GCMDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.Recorder.class)
public class PageTest {
    private final ActMain main = TestApp.startMain();
    private final WebView web = TestApp.content(main);
    private final WebViewClient client = shadowOf(web).getWebViewClient();
    private final WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    private final SwipeRefreshLayout refresh = main.findViewById(R.id.swipeLayout);

    @Test
    public void pageLoadingShowsSpinnerRefreshHistoryAndBadge() {
        GCMDatabase db = new GCMDatabase(main);
        db.insertContact(new GCMContact("C1", "EDI", 1, "kim", "t", "m", "receipt_view", "2026-12-01 09:00:00"));
        // Two unclicked rows make the badge count 2.
        db.insertContact(new GCMContact("C1", "EDI", 2, "kim", "t", "m", "receipt_view", "2026-12-01 09:01:00"));
        View spinner = main.getSupportActionBar().getCustomView();

        // Page start shows the action bar spinner. Page finish hides it, stops a running refresh
        // and re-enables pull-to-refresh for an ordinary page such as the board.
        client.onPageStarted(web, GPDefine.serverUrl + "m/board.asp", null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        refresh.setRefreshing(true);
        client.onPageFinished(web, GPDefine.serverUrl + "m/board.asp");
        assertEquals(View.GONE, spinner.getVisibility());
        assertFalse(refresh.isRefreshing());
        assertTrue(refresh.isEnabled());
        // History is kept for the board page and cleared only once the main page finishes, so back
        // cannot return to pages before it.
        assertFalse(shadowOf(web).wasClearHistoryCalled());
        Intent badge = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(2, badge.getIntExtra("badge_count", -1));

        client.onPageFinished(web, GPDefine.serverUrl + "m/main.asp");
        assertTrue(shadowOf(web).wasClearHistoryCalled());

        // Code -2 is WebViewClient.ERROR_HOST_LOOKUP. It raises the warning_network toast.
        client.onReceivedError(web, -2, "offline", GPDefine.serverUrl);
        assertEquals(main.getString(R.string.warning_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pagesWithoutRefresh() {
        for (String page : new String[] {"sche_form.asp", "doc_view.asp?no=1", "doc_regist.asp", "TelList.asp", "login.asp"}) {
            // Refresh is re-enabled before each page, so every page has to disable it on its own.
            refresh.setEnabled(true);
            client.onPageFinished(web, GPDefine.serverUrl + "m/" + page);
            assertFalse(page, refresh.isEnabled());
        }
    }

    @Test
    public void autoLoginPostsStoredLogin() {
        GPDefine.prefsEditor.putString("user_code", "kim").putString("user_pswd", "p w&1").putString("auto_login", "true").apply();
        // A login URL on another host is not intercepted and posts nothing.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://other.example/m/login.asp"));
        assertNull(TestApp.recorder(web).postedUrl);
        assertTrue(client.shouldOverrideUrlLoading(web, GPDefine.serverUrl + "m/login.asp"));
        assertEquals(GPDefine.serverUrl + "m/login.asp", TestApp.recorder(web).postedUrl);
        // The stored login is posted as a form with the password URL-encoded: "p w&1" becomes
        // "p+w%261". Returning true stops the plain load.
        assertEquals("mode=login&empl_cd=kim&empl_pswd=p+w%261", TestApp.recorder(web).postedData);
        assertTrue(main.getSupportActionBar().isShowing());

        GPDefine.prefsEditor.putString("auto_login", "false").apply();
        // With auto_login off, the login page loads normally and the action bar is hidden.
        assertFalse(client.shouldOverrideUrlLoading(web, GPDefine.serverUrl + "m/login.asp"));
        assertFalse(main.getSupportActionBar().isShowing());
    }

    @Test
    public void linksOpenDialerSignatureAndImages() {
        // tel: links open the dialer with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0212345678"));
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(web, "app://sign"));
        assertEquals(ActSign.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        String image = GPDefine.serverUrl + "upload/photo.JPG";
        // The image check ignores case, so ".JPG" is enough to open ActPhotoView with the full URL
        // as imgUrl.
        assertTrue(client.shouldOverrideUrlLoading(web, image));
        Intent photo = shadowOf(main).getNextStartedActivity();
        assertEquals(ActPhotoView.class.getName(), photo.getComponent().getClassName());
        assertEquals(image, photo.getStringExtra("imgUrl"));

        // Ordinary server pages are left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, GPDefine.serverUrl + "m/board.asp"));
    }

    @Test
    public void pullToRefreshReloads() {
        main.navigateTo("m/board.asp");
        // The listener is read from the private field mListener because SwipeRefreshLayout has no
        // getter for it.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(refresh, "mListener");
        listener.onRefresh();
        List<String> loads = TestApp.recorder(web).loads;
        assertEquals(GPDefine.serverUrl + "m/board.asp", loads.get(loads.size() - 1));
        // The last two loads are both the board page: navigateTo loaded it, and the refresh loaded
        // it again.
        assertEquals(GPDefine.serverUrl + "m/board.asp", loads.get(loads.size() - 2));
    }

    @Test
    public void pageDialogsAnswerThePageAndConsoleIsLogged() {
        final List<JsResult> answered = new ArrayList<>();
        JsResult.ResultReceiver receiver = new JsResult.ResultReceiver() {
            @Override public void onJsResultComplete(JsResult result) {
                answered.add(result);
            }
        };
        chrome.onJsAlert(web, GPDefine.serverUrl, "저장되었습니다", new JsResult(receiver));
        assertEquals("저장되었습니다", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The page's alert appears as a native dialog, and its positive button confirms the
        // JsResult.
        TestApp.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(answered.get(0).getResult());

        JsResult confirm = new JsResult(receiver);
        chrome.onJsConfirm(web, GPDefine.serverUrl, "삭제할까요?", confirm);
        // The negative button on a confirm dialog cancels the result.
        TestApp.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());

        // Logging is switched on only for this call and then switched off again, so the static
        // flag does not leak into other tests. The console text is logged under the tag GPGH.
        GPDefine.debuggable = true;
        chrome.onConsoleMessage(new ConsoleMessage("page ready", "main.js", 3, ConsoleMessage.MessageLevel.LOG));
        GPDefine.debuggable = false;
        assertEquals("page ready", ShadowLog.getLogsForTag("GPGH").get(0).msg);
    }

    @Test
    public void popupWindowOpensAndCloses() {
        WebView.WebViewTransport transport = web.new WebViewTransport();
        // onCreateWindow adds a child WebView to the content view, hands it back through the
        // transport and turns refresh off while the popup is open.
        chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        assertEquals(1, web.getChildCount());
        assertEquals(web.getChildAt(0), transport.getWebView());
        assertFalse(refresh.isEnabled());

        // Closing the popup removes the child and turns refresh back on.
        chrome.onCloseWindow(transport.getWebView());
        assertEquals(0, web.getChildCount());
        assertTrue(refresh.isEnabled());
    }

    private Dialog download(String url, String disposition, String mimetype) {
        // The test passes the user agent "GPGH-UA" and a length of 10. The return value is
        // whichever dialog was shown last.
        shadowOf(web).getDownloadListener().onDownloadStart(url, "GPGH-UA", disposition, mimetype, 10);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Completes the last download with a file, as DownloadManager would; returns the viewer's intent. */
    private Intent complete() throws Exception {
        // On a device the public Downloads folder lies in external storage, where FileProvider looks.
        ShadowEnvironment.setExternalStorageDirectory(new File(GPDefine.storageDir).getParentFile().toPath());
        // FileProvider caches its roots per authority. Clearing the cache makes it see the
        // external storage directory set above.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        DownloadManager.Request request = TestApp.lastDownload();
        File file = new File(shadowOf(request).getDestination().getPath());
        file.getParentFile().mkdirs();
        file.createNewFile();
        // Only a successful status lets the completion receiver open the file.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        TestApp.deliver(main, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId()));
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void downloadAsksQueuesAndOpens() throws Exception {
        String url = GPDefine.serverUrl + "m/downloadAttachFile?no=3";
        CookieManager.getInstance().setCookie(url, "sid=abc");
        // The percent-encoded file name is decoded and its '/' replaced with '_', giving
        // "결재_서.pdf".
        Dialog ask = download(url, "attachment;filename=\"%EA%B2%B0%EC%9E%AC/%EC%84%9C.pdf\"", "application/pdf");
        assertEquals("결재_서.pdf 을(를) 다운로드 하시겠습니까?", shadowOf((android.app.AlertDialog) ask).getMessage());
        TestApp.click(ask, DialogInterface.BUTTON_POSITIVE);

        DownloadManager.Request request = TestApp.lastDownload();
        assertEquals("결재_서.pdf", shadowOf(request).getTitle());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/결재_서.pdf"));
        // The page's cookie for the URL and the WebView's user agent are copied onto the request,
        // so the server sees the same session.
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("cookie", "sid=abc")));
        assertTrue(shadowOf(request).getRequestHeaders().contains(Pair.create("User-Agent", "GPGH-UA")));

        // While the first download is still active, a new one only shows the downloading toast.
        download(GPDefine.serverUrl + "files/b.txt", null, "text/plain");
        assertEquals(main.getString(R.string.downloading), ShadowToast.getTextOfLatestToast());

        Intent view = complete();
        assertEquals(main.getString(R.string.down_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer receives a content URI from FileProvider, not a file path, typed by the
        // file's extension.
        assertEquals("content", view.getData().getScheme());

        // One that ends while the app is away no longer blocks the next.
        Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        // Download c completes while the page is paused. After onResume it no longer counts as
        // active, so d goes ahead.
        TestApp.click(download(GPDefine.serverUrl + "files/c.txt", null, null), DialogInterface.BUTTON_POSITIVE);
        page.onPause();
        shadowOf(TestApp.lastDownload()).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        page.onResume();
        TestApp.click(download(GPDefine.serverUrl + "files/d.txt", null, null), DialogInterface.BUTTON_POSITIVE);
        assertEquals("d.txt", shadowOf(TestApp.lastDownload()).getTitle());
    }

    @Test
    public void viewerTypeFollowsExtension() throws Exception {
        // Each pair maps a file name to the type its viewer gets. "a.HWP" shows the match ignores
        // case, and zip gets no type.
        String[][] cases = {{"a.HWP", "application/haansofthwp"}, {"b.xlsx", "application/vnd.ms-excel"},
                {"c.jpeg", "image/*"}, {"d.mp4", "video/*"}, {"e.zip", null}};
        for (String[] c : cases) {
            TestApp.click(download(GPDefine.serverUrl + "files/" + c[0], null, null), DialogInterface.BUTTON_POSITIVE);
            assertEquals(c[0], shadowOf(TestApp.lastDownload()).getTitle());
            assertEquals(c[0], c[1], complete().getType());
        }
        // With no viewer for the file, nothing opens and the app goes on.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        complete();
    }

    @Test
    public void guessedNamesAreMadeSlashSafe() {
        // Backslashes also become '_', so "..\..\evil.pdf" turns into ".._.._evil.pdf".
        download(GPDefine.serverUrl + "files/x.pdf", "attachment; filename=\"..\\..\\evil.pdf\"", "application/pdf");
        assertEquals(".._.._evil.pdf 을(를) 다운로드 하시겠습니까?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        TestApp.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Declining the dialog queues no request.
        assertNull(TestApp.lastDownload());
    }
}
