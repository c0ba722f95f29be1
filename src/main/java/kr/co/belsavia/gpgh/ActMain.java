/*
 * Runs the app's main screen. A WebView fragment shows the page content, and a second WebView
 * inside a navigation drawer shows a side menu. Both share one indeterminate progress spinner
 * placed in the action bar. onCreate asks for media and notification permissions on API 23 and
 * later, then builds the action bar, the drawer toggle and the side WebView; the content fragment
 * is attached on the first onResume, right after the splash screen is started. navigateTo,
 * setCurrentUrl and setRefreshEnabled are public entry points for driving the content page and
 * title, and the first two that touch the fragment need it to exist. The back key closes the
 * drawer first, then defers to the fragment, and only then to the exit handler.
 */
package kr.co.belsavia.gpgh;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import kr.co.belsavia.util.bean.BackPressExit;
import kr.co.belsavia.util.bean.JsBridge;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_MEDIA_AUDIO;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class ActMain extends AppCompatActivity {
    private AppCompatActivity activity;
    private BackPressExit backPressHandler;
    private ProgressBar progressBar;
    private LinearLayout drawerContent;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    // WebView 프래그먼트
    private WebViewFragment contentFragment;
    // 네비게이션 드로어 메뉴 웹뷰
    private WebView sideWebView;
    /**
     * Holds the title text last passed to setCurrentUrl, starting as Home (or Home(테스트) when
     * GPDefine.debuggable is set); onDrawerClosed shows it again after the drawer has replaced the
     * title with its own.
     */
    private String currentUrl;

    /**
     * Checks four permissions (media images, video, audio and notifications) but requests all six
     * when any of them is missing, so the two legacy storage permissions never trigger a request
     * on their own. Results come back to onRequestPermissionsResult under request code 100, and
     * onActivityResult calls this method again for request code 200.
     */
    @TargetApi(23)
    private void requestStoragePermissions() {
        final String[] permissions = new String[] {
            READ_MEDIA_IMAGES,
            READ_MEDIA_VIDEO,
            READ_MEDIA_AUDIO,
            POST_NOTIFICATIONS,
            READ_EXTERNAL_STORAGE,
            WRITE_EXTERNAL_STORAGE,
        };

        int readImages = ContextCompat.checkSelfPermission(this, READ_MEDIA_IMAGES);
        int readVideo = ContextCompat.checkSelfPermission(this, READ_MEDIA_VIDEO);
        int readAudio = ContextCompat.checkSelfPermission(this, READ_MEDIA_AUDIO);
        int postNotifications = ContextCompat.checkSelfPermission(this, POST_NOTIFICATIONS);

        // When all four checked permissions are already granted, the method does nothing.
        if (readImages != PackageManager.PERMISSION_GRANTED
        || readVideo != PackageManager.PERMISSION_GRANTED
        || readAudio != PackageManager.PERMISSION_GRANTED
        || postNotifications != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog cannot be dismissed by touching outside it. Cancel closes the
            // activity, and OK requests all six permissions, also under code 100.
            if (shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.app_name)
                        .setMessage("첨부 파일을 다운받기 위해서 저장 권한이 필요합니다.\n권한을 허용 해야만 앱을 사용할 수 있습니다.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(permissions, 100);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActMain.this.finish();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
            else {
                // Without a rationale the request is made directly, and the system dialog's answer
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permissions, 100);
            }
        }
    }

    /**
     * The fragment is given the same progress bar the action bar shows. commit() only schedules
     * the transaction, so the fragment is attached later, but the field is set at once, which
     * keeps onResume from building a second one.
     */
    private void initContentFragment() {
        contentFragment = WebViewFragment.newInstance(activity, progressBar);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        fragmentTransaction.replace(R.id.contentFrame, contentFragment);
        fragmentTransaction.commit();
    }

    /**
     * Scripts in the side menu page reach the app through a JsBridge exposed under the name
     * android, which also receives the shared progress bar. The menu URL itself is loaded only
     * when the drawer opens.
     */
    public void initSideWebView() {
        sideWebView = (WebView) findViewById(R.id.sideWebView);
        sideWebView.setWebViewClient(new WebViewClient());
        sideWebView.setWebChromeClient(new WebChromeClient());
        sideWebView.addJavascriptInterface(new JsBridge(activity, progressBar), "android");

        GPDefine.configureWebView(sideWebView);
    }

    /** page title을 ActionBar에 설정 */
    public void setCurrentUrl(final String url) {
        // Stored so the drawer's close callback can put this title back after showing its own.
        currentUrl = url;

        // runOnUiThread runs immediately on the main thread and posts otherwise, so this method
        // may be called from other threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportActionBar().setTitle(GPDefine.createIconText(url));
            }
        });
    }

    /** 앱에서 사용되는 url을 WebView 에서 loading */
    public void navigateTo(String url) {
        // The drawer is closed first so the loaded page is not hidden behind it; contentFragment
        // stays null until the first onResume, so this must not be called earlier.
        if(drawerLayout.isDrawerOpen(drawerContent)) {
            drawerLayout.closeDrawer(drawerContent);
        }

        contentFragment.loadPage(url);
    }

    /** 새로고침을 위한 당기기 기능을 사용, 미사용 설정 */
    public void setRefreshEnabled(boolean enable) {
        // Like navigateTo, this needs the fragment created in onResume.
        contentFragment.setRefreshing(enable);
    }

    /**
     * super is not called, so no view or fragment state is written to the bundle; after recreation
     * contentFragment starts null and onResume builds a new fragment.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Intents that arrive before the first onResume has created the fragment are dropped.
        if(contentFragment != null) {
            contentFragment.handleNotificationIntent(intent);
        }
    }

    @Override public void onBackPressed() {
        backPressHandler.onBackPressed();
    }

    /**
     * The back key is always consumed here by returning true, so the framework's default back
     * handling never runs for it.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware key: android.view.KeyEvent.KEYCODE_BACK
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(drawerLayout.isDrawerOpen(drawerContent)) {
                drawerLayout.closeDrawer(drawerContent);
            } else {
                // Only when the fragment's handleBackPressed returns true does the press reach
                // BackPressExit through onBackPressed.
                if(contentFragment != null && contentFragment.handleBackPressed()) {
                    this.onBackPressed();
                }
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle sees every item first; if it handles one, nothing below runs.
        if(drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if(drawerLayout.isDrawerOpen(drawerContent)) {
            drawerLayout.closeDrawer(drawerContent);
        }

        switch(item.getItemId()) {
            case android.R.id.home:
                if(drawerLayout.isDrawerOpen(drawerContent)) {
                    drawerLayout.closeDrawer(drawerContent);
                } else {
                    drawerLayout.openDrawer(drawerContent);
                }
                break;
            case R.id.menuHome:
                navigateTo("m/main.asp");
                break;
            case R.id.menuEnd:
                // finishAffinity closes this activity and every activity below it in the task that
                // shares its affinity.
                finishAffinity();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressLint("InlinedApi")
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.act_main);

        activity = this;
        GPDefine.saveDisplayMetrics(this);

        // Runtime permission requests exist only from API 23 (M); older versions grant permissions
        // at install time.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestStoragePermissions();
        }

        // ActionBar 설정
        // Icon 처리
        currentUrl = GPDefine.debuggable? "Home(테스트)": "Home";
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(GPDefine.createIconText(currentUrl));

        // The spinner is sized from the stored width, which defaults to 480. With 480 it becomes
        // 40 by 40 pixels with a 20-pixel end margin (width/12 and width/24, integer division).
        int displayWidth = GPDefine.prefs.getInt("width", 480);

        // ActionBar에 progressbar 추가
        progressBar = new ProgressBar(this);
        progressBar.setVisibility(View.GONE);
        progressBar.setIndeterminate(true);

        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                displayWidth/12,    // width
                displayWidth/12,    // height
                Gravity.CENTER_VERTICAL | Gravity.END
        );
        params.setMarginEnd(displayWidth/24);
        // Custom display must be enabled for the spinner view to appear at the end of the bar.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(progressBar, params);

        // 뒤로가기 처리
        backPressHandler = new BackPressExit(this);

        // 네비게이션 드로어 메뉴 설정
        drawerContent = (LinearLayout) findViewById(R.id.drawerContent);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        // Opening the drawer swaps the title and home icon and reloads the side menu page each
        // time; closing it restores the saved title and the bars icon.
        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout,
                R.string.drawer_open, R.string.drawer_close
        ) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                ActMain.this.getSupportActionBar().setTitle(GPDefine.createIconText("세부 메뉴"));
                drawerToggle.setHomeAsUpIndicator(R.mipmap.ic_fa_back);

                // The side menu page is loaded 10 ms after the drawer opens, through a Handler on
                // the main thread's looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sideWebView.loadUrl(GPDefine.serverUrl + "m/side_menu.asp");
                    }
                }, 10);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                setCurrentUrl(currentUrl);
                drawerToggle.setHomeAsUpIndicator(R.mipmap.ic_fa_bars);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // With the built-in indicator disabled, the home icon is the one set by
        // setHomeAsUpIndicator, switched between bars and back in the callbacks above.
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setHomeAsUpIndicator(R.mipmap.ic_fa_bars);

        // 사이드 웹뷰 설정
        initSideWebView();
    }

    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after onPostCreate matches the toggle's indicator to the drawer state restored
        // during onCreate.
        drawerToggle.syncState();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle reload its resources for the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override protected void onResume() {
        // contentFragment is null only on the first resume after creation, so the splash screen is
        // launched and the fragment attached once; later resumes skip both.
        if(contentFragment == null) {
            startActivity(new Intent(this, ActSplash.class));
            initContentFragment();
        }
        super.onResume();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 200 is handled: it re-runs the permission check, which asks again if
        // any of the four checked permissions is still missing.
        if(requestCode == 200) {
            requestStoragePermissions();
        }
    }

    @Override public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        // Only grantResults[0] and [1] are examined, which are media images and video in the
        // request order, together with GPDefine.isStorageReady(). For example, results {GRANTED,
        // GRANTED, DENIED, ...} still show the sys_check toast when storage is ready. A denial
        // shows nothing.
        if (requestCode == 100) {
            if (grantResults.length > 1 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                GPDefine.isStorageReady()) {
                Toast.makeText(this.getApplicationContext(), R.string.sys_check, Toast.LENGTH_LONG).show();
            }
        }
    }
}
