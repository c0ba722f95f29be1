/*
 * Drives ActMain under Robolectric through menu clicks, JsBridge calls, back presses, notification
 * intents and permission callbacks. TestApp starts the activity, lets drawer animations settle,
 * presses back and exposes what the Recorder shadow captured from the content WebView. That
 * includes posted URLs and bodies, which the stock shadow does not report. Each test starts its
 * own ActMain, and some start a second one to check behaviour on relaunch.
 */
package kr.co.belsavia.gpgh;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import kr.co.belsavia.util.bean.GCMContact;
import kr.co.belsavia.util.bean.GCMDatabase;
import kr.co.belsavia.util.bean.JsBridge;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestApp.Recorder.class)
public class ActMainTest {
    private boolean drawerOpen(ActMain main) {
        // The drawer counts as open when its drawerContent view is open inside drawerLayout.
        return ((DrawerLayout) main.findViewById(R.id.drawerLayout)).isDrawerOpen(main.findViewById(R.id.drawerContent));
    }

    private String title(ActMain main) {
        return main.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void menuGoesHomeTogglesDrawerAndEnds() {
        // The Home item loads the main page relative to serverUrl.
        ActMain main = TestApp.startMain();
        shadowOf(main).clickMenuItem(R.id.menuHome);
        assertEquals(GPDefine.serverUrl + "m/main.asp", shadowOf(TestApp.content(main)).getLastLoadedUrl());

        shadowOf(main).clickMenuItem(android.R.id.home);
        // settle lets the drawer animation finish, so drawerOpen reports the final state rather
        // than a state mid-slide.
        TestApp.settle(main);
        assertTrue(drawerOpen(main));
        shadowOf(main).clickMenuItem(android.R.id.home);
        TestApp.settle(main);
        assertFalse(drawerOpen(main));

        shadowOf(main).clickMenuItem(R.id.menuEnd);
        assertTrue(main.isFinishing());
    }

    @Test
    public void sideMenuOpensTitlesAndNavigates() {
        ActMain main = TestApp.startMain();
        shadowOf(main).clickMenuItem(android.R.id.home);
        TestApp.settle(main);
        // Opening the drawer replaces the title and loads the side menu page into its own WebView.
        assertEquals("세부 메뉴", title(main));
        WebView side = main.findViewById(R.id.sideWebView);
        assertEquals(GPDefine.serverUrl + "m/side_menu.asp", shadowOf(side).getLastLoadedUrl());

        JsBridge sideBridge = (JsBridge) shadowOf(side).getJavascriptInterface("android");
        // A side menu choice from the page closes the drawer, puts back the "Home" title and loads
        // the path relative to serverUrl in the content WebView.
        sideBridge.setSideMenu("m/board.asp");
        TestApp.settle(main);
        assertFalse(drawerOpen(main));
        assertEquals("Home", title(main));
        assertEquals(GPDefine.serverUrl + "m/board.asp", shadowOf(TestApp.content(main)).getLastLoadedUrl());
    }

    @Test
    public void backClosesDrawerPopupHistoryThenExits() {
        // Back is consumed in order: first the open drawer, then a popup WebView, then history,
        // then the two-press exit.
        ActMain main = TestApp.startMain();
        WebView web = TestApp.content(main);
        shadowOf(main).clickMenuItem(android.R.id.home);
        TestApp.settle(main);
        TestApp.pressBack(main);
        assertFalse(drawerOpen(main));

        // A child WebView stands in for a popup window, so back removes it instead of navigating.
        web.addView(new WebView(main));
        TestApp.pressBack(main);
        assertEquals(0, web.getChildCount());

        shadowOf(web).setCanGoBack(true);
        main.navigateTo("m/board.asp");
        TestApp.pressBack(main);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // From the mail list page, back loads the server root instead of calling goBack, which is
        // why the goBack count stays at 1.
        main.navigateTo("m/Mail/ListMail.aspx?mailbox=1&iPage=2");
        TestApp.pressBack(main);
        assertEquals(GPDefine.serverUrl, shadowOf(web).getLastLoadedUrl());
        assertEquals(1, shadowOf(web).getGoBackInvocations());

        shadowOf(web).setCanGoBack(false);
        TestApp.pressBack(main);
        // With no history left, the first press only shows the btn_back toast, and the second
        // press finishes the activity.
        assertEquals(main.getString(R.string.btn_back), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        TestApp.pressBack(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void backAfterTheExitWindowAsksAgain() throws InterruptedException {
        ActMain main = TestApp.startMain();
        TestApp.pressBack(main);
        // The 2100 ms wait lets the window between presses run out, so the second press counts as
        // a first press again.
        Thread.sleep(2100);
        TestApp.pressBack(main);
        assertFalse(main.isFinishing());
    }

    @Test
    public void settingsAndTitleBridge() {
        ActMain main = TestApp.startMain();
        JsBridge bridge = (JsBridge) shadowOf(TestApp.content(main)).getJavascriptInterface("android");
        bridge.setSharedPref("push_time", "true");
        assertEquals("true", bridge.getSharedPref("push_time"));
        // A key that was never set reads as "".
        assertEquals("", bridge.getSharedPref("push_stime"));
        assertEquals("1.0", bridge.getVersionInfo());

        bridge.setProgressVisible(true);
        // Bridge calls post their work to the main thread, so the looper has to run before the
        // view changes.
        TestApp.idle();
        assertEquals(View.VISIBLE, main.getSupportActionBar().getCustomView().getVisibility());

        bridge.setActionbarTitle("전자결재");
        TestApp.idle();
        assertEquals("전자결재", title(main));
        // Opening and then closing the drawer restores the title the page set, not "Home".
        shadowOf(main).clickMenuItem(android.R.id.home);
        TestApp.settle(main);
        shadowOf(main).clickMenuItem(android.R.id.home);
        TestApp.settle(main);
        assertEquals("전자결재", title(main));
    }

    @Test
    public void notificationTapMarksReadAndPostsToMain() {
        GCMDatabase db = new GCMDatabase(RuntimeEnvironment.getApplication());
        // The returned row index goes into the tap intent, so ActMain can mark that row as
        // clicked.
        long index = db.insertContact(new GCMContact("C1", "EDI", 12, "kim", "결재", "요청", "processing_app", "2026-12-01 09:00:00"));
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), ActMain.class)
                .putExtra("index", index).putExtra("cust", "C1").putExtra("gubn", "EDI")
                .putExtra("docno", 12).putExtra("mode", "processing_app");

        ActMain main = TestApp.startMain(tap);
        WebView web = TestApp.content(main);
        assertEquals(0, db.countUnclicked());
        // A launch from a notification posts the fields as a form to the main page instead of
        // loading it, so no plain load is recorded.
        assertEquals(GPDefine.serverUrl + "m/main.asp", TestApp.recorder(web).postedUrl);
        // The body lists cust, gubn, mode and docno in that order.
        assertEquals("cust=C1&gubn=EDI&mode=processing_app&docno=12", TestApp.recorder(web).postedData);
        assertNull(shadowOf(web).getLastLoadedUrl());

        ActMain again = TestApp.startMain();
        // A tap that reaches an already running ActMain posts again with the new extras, here
        // docno 13.
        again.onNewIntent(tap.putExtra("docno", 13));
        assertEquals("cust=C1&gubn=EDI&mode=processing_app&docno=13", TestApp.recorder(TestApp.content(again)).postedData);
    }

    @Test
    public void permissionResultsAndRationale() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActMain main = TestApp.startMain();
        int granted = PackageManager.PERMISSION_GRANTED;
        // Request code 100 with any denial shows no toast. Only all-granted shows sys_check.
        main.onRequestPermissionsResult(100, new String[] {"a", "b"}, new int[] {granted, PackageManager.PERMISSION_DENIED});
        assertNull(ShadowToast.getTextOfLatestToast());
        main.onRequestPermissionsResult(100, new String[] {"a", "b"}, new int[] {granted, granted});
        assertEquals(main.getString(R.string.sys_check), ShadowToast.getTextOfLatestToast());

        // Coming back from request 200 asks for the permissions again under code 100.
        main.onActivityResult(200, 0, null);
        assertEquals(100, shadowOf(main).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        ActMain asked = TestApp.startMain();
        TestApp.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(Arrays.asList(shadowOf(asked).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(POST_NOTIFICATIONS, READ_MEDIA_IMAGES, WRITE_EXTERNAL_STORAGE)));

        ActMain refused = TestApp.startMain();
        TestApp.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(refused.isFinishing());
    }
}
