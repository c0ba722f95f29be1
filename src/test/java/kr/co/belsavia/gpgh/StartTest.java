/*
 * Launches ActMain with the package's own launcher intent and checks what a first start sets up.
 * That covers the action bar, the permission request, the WebView loading GPDefine.serverUrl and
 * the splash screen. The splash must start only once, even across a pause and resume, and must
 * finish itself after at most two seconds of main-looper time.
 */
package kr.co.belsavia.gpgh;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsHomeAndSplash() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<ActMain> controller = Robolectric.buildActivity(ActMain.class, launch).setup();
        ActMain main = controller.get();

        ActionBar bar = main.getSupportActionBar();
        assertEquals("Home", bar.getTitle().toString());
        // On the Home page the action bar's custom view is hidden while the up affordance stays
        // enabled.
        assertEquals(View.GONE, bar.getCustomView().getVisibility());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(100, asked.requestCode);
        // containsAll lets the request ask for further permissions too; these two and code 100
        // must be among them.
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(READ_MEDIA_IMAGES, POST_NOTIFICATIONS)));

        assertEquals(GPDefine.serverUrl, shadowOf(TestApp.content(main)).getLastLoadedUrl());

        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(ActSplash.class.getName(), splash.getComponent().getClassName());
        // After pause and resume the loop drains every activity started since, and none may be the
        // splash again.
        controller.pause().resume();
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNotEquals(splash.getComponent(), next.getComponent());
        }

        ActSplash splashScreen = Robolectric.buildActivity(ActSplash.class, splash).setup().get();
        // idleFor moves the looper's clock forward two seconds, so the splash's delayed close runs
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(splashScreen.isFinishing());
    }
}
