package kr.co.belsavia.gpgh;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsHome() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(
                org.robolectric.RuntimeEnvironment.getApplication(), ActMain.class);
        ActMain main = Robolectric.buildActivity(ActMain.class, launch).setup().get();
        ActionBar bar = main.getSupportActionBar();
        assertEquals("Home", bar.getTitle().toString());
        assertEquals(View.GONE, bar.getCustomView().getVisibility());
        WebView web = main.findViewById(R.id.webView);
        assertEquals(GPDefine.serverUrl, shadowOf(web).getLastLoadedUrl());
        assertEquals(ActSplash.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
