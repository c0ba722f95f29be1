/*
 * Sets up the shared state that other code reads before using these helpers. In onCreate it fills
 * the static preferences, the debug flag, the server address and the download folder, then starts
 * the request queue and Firebase. Because the helpers read those statics and the saved app
 * instance, they depend on onCreate having run. Push registration fetches a Firebase token
 * asynchronously and then posts it. Unregistration posts at once. Both posts go through
 * postToServer to the server's m/gp_json.asp.
 */
package kr.co.belsavia.gpgh;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import kr.co.belsavia.util.bean.FontSpan;
import kr.co.belsavia.util.bean.GCMDatabase;
import kr.co.belsavia.util.bean.RequestQueueHolder;

/**
 * The application: fills the settings every screen and the push service read, before any of them
 * runs, and holds the helpers they share.
 */
public class GPDefine extends Application {
    /**
     * prefsEditor is the single editor everyone shares, so values put by one caller are written
     * together with the next apply from any caller.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;
    /**
     * Gates logPair and logMessage, so release builds log nothing.
     */
    public static boolean debuggable;
    // 그룹웨어 서버 주소, '/'로 끝난다 (res/values/settings.xml의 server_url)
    public static String serverUrl;
    // 공용 다운로드 폴더, '/'로 끝난다
    public static String storageDir;

    private static GPDefine app;

    @Override public void onCreate() {
        super.onCreate();
        // createIconText uses this instance as the Context for its font, so it works only after
        // onCreate.
        app = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        // This is true when the FLAG_DEBUGGABLE bit is set, which is the case for debug builds.
        debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        serverUrl = getString(R.string.server_url);
        storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/";

        // This must run before postToServer calls getRequestQueue.
        RequestQueueHolder.init(this);
        // One FirebaseApp per process.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }
    }

    /** JavaScript, DOM storage and the new windows that ChromeClient lays over the page */
    public static void configureWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Together with the next line, this routes window.open to the chrome client's
        // onCreateWindow instead of loading the link in the same page.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
    }

    /** The text in the app's font */
    public static SpannableString createIconText(String text) {
        SpannableString iconText = new SpannableString(text);
        // Because the span is exclusive at both ends, text inserted at either edge later does not
        // pick up the font.
        iconText.setSpan(new FontSpan(app, "DejaVuSans.ttf"), 0, iconText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return iconText;
    }

    /**
     * Stores only the display's width in pixels, under the key "width".
     */
    public static void saveDisplayMetrics(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        prefsEditor.putInt("width", metrics.widthPixels);
        prefsEditor.apply();
    }

    public static boolean isStorageReady() {
        // A card mounted read-only reports MEDIA_MOUNTED_READ_ONLY, so this returns false for it.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void logPair(String key, Object value) {
        if (debuggable) {
            // For example, logPair("saveJpeg", e) writes "saveJpeg : " followed by the exception's
            // toString under the tag GPGH.
            Log.d("GPGH", key + " : " + value);
        }
    }

    public static void logMessage(Object message) {
        if (debuggable) {
            Log.d("GPGH", String.valueOf(message));
        }
    }

    /** storageDir + name + ".jpg" */
    public static void saveJpeg(Bitmap bitmap, String name) {
        // For example, the name "sign_5" becomes storageDir + "sign_5.jpg".
        File file = new File(storageDir + name + ".jpg");
        // The result of mkdirs is ignored. It only creates the Downloads folder when that folder
        // is missing.
        file.getParentFile().mkdirs();
        // try-with-resources closes the stream even when compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 is the highest JPEG setting. JPEG keeps no alpha channel.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            // Failures are only logged, and the caller is not told.
            logPair("saveJpeg", e);
        }
    }

    /** Whether the download with this id is still pending, running or paused; false once it is gone */
    public static boolean isDownloadActive(DownloadManager downloadManager, long id) {
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
        // When no row exists for the id, the status is taken as FAILED, so the method returns
        // false. PENDING, RUNNING and PAUSED all fall through to true.
        int status = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) : DownloadManager.STATUS_FAILED;
        // The cursor is closed before the result is returned.
        cursor.close();
        return status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED;
    }

    public static String urlEncode(String text) {
        try {
            // Spaces become '+' and reserved characters are percent-encoded; for example, "p w&1"
            // becomes "p+w%261".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every runtime to support UTF-8, so this fallback does not run in
            // practice.
            return text;
        }
    }

    /** "name": the version name, else the version code */
    public static String getPackageInfoValue(Activity activity, String key) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // Any key other than "name" returns the version code as a string.
            return key.equals("name") ? info.versionName : String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // Returns "" when the package lookup fails.
            return "";
        }
    }

    /** 읽지 않은 알림 수를 런처 아이콘 배지에 표시 */
    public static void updateBadgeCount(Activity activity) {
        // Launchers that do not listen for this broadcast action ignore it.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        // The count is the number of stored notifications not yet clicked.
        intent.putExtra("badge_count", new GCMDatabase(activity).countUnclicked());
        intent.putExtra("badge_count_package_name", activity.getPackageName());
        // Naming ActMain ties the badge to that activity's launcher icon.
        intent.putExtra("badge_count_class_name", ActMain.class.getName());
        activity.sendBroadcast(intent);
    }

    /** 이 기기의 push token을 user_code와 함께 서버에 등록 */
    public static void registerGcm(Activity activity) {
        // These listeners are scoped to the activity, so the Task API removes them when the
        // activity stops, and a token that arrives afterwards is not posted.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(activity, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult result) {
                        Map<String, String> params = new HashMap<>();
                        params.put("mode", "settoken");
                        // user_code is read when the token arrives, not when registration starts.
                        // It is "" when no login is stored.
                        params.put("user_code", prefs.getString("user_code", ""));
                        params.put("token", result.getToken());
                        postToServer("settoken", params);
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        logPair("settoken", e);
                    }
                });
    }

    /** 로그아웃한 user_code의 push 등록 해제 */
    public static void unregisterGcm(Activity activity, String code) {
        // The code is passed in by the caller because logout may already have cleared user_code
        // from prefs.
        Map<String, String> params = new HashMap<>();
        params.put("mode", "deltoken");
        params.put("user_code", code);
        postToServer("deltoken", params);
    }

    /**
     * mode only tags the error log. The server reads the mode from params.
     */
    private static void postToServer(final String mode, final Map<String, String> params) {
        // The URL is serverUrl, which ends with '/', followed by "m/gp_json.asp".
        RequestQueueHolder.getRequestQueue().add(new StringRequest(
                Request.Method.POST,
                serverUrl + "m/gp_json.asp",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        logMessage(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        logPair(mode, error);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends these params as a URL-encoded form body.
                return params;
            }
        });
    }
}
