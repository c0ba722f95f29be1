/*
 * Exposes native services to page scripts through methods marked @JavascriptInterface, which
 * WebView calls off the UI thread. This is why the methods that touch views post their work with
 * runOnUiThread. Login state lives in the shared preferences held by GPDefine, notification data
 * comes from a new GCMDatabase on each call, and navigation is handed back to the hosting
 * activity, which must be an ActMain.
 */
package kr.co.belsavia.util.bean;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ProgressBar;

import com.google.gson.Gson;

import java.util.List;

import kr.co.belsavia.gpgh.ActMain;
import kr.co.belsavia.gpgh.GPDefine;

public class JsBridge {
    private AppCompatActivity activity;
    private ProgressBar progressBar;

    public JsBridge(AppCompatActivity activity, ProgressBar progressBar) {
        this.activity = activity;
        this.progressBar = progressBar;
    }

    @JavascriptInterface
    public void callLogin(String code, String pswd, String autoLogin) {
        GPDefine.logPair("user_code", code);
        GPDefine.logPair("user_pswd", "***");
        GPDefine.logPair("auto_login", autoLogin);
        // An empty code is treated as a logout: stored credentials are wiped and push registration
        // is removed.
        if (code.isEmpty()) {
            // Read before the reset below, so that unregistering still uses the code that was
            // logged in.
            String savedCode = GPDefine.prefs.getString("user_code", "");
            GPDefine.prefsEditor.putString("auto_login", "false");
            GPDefine.prefsEditor.putString("user_code", "");
            GPDefine.prefsEditor.putString("user_pswd", "");
            GPDefine.prefsEditor.apply();
            GPDefine.unregisterGcm(this.activity, savedCode);
            return;
        }
        // A different user from the last login clears every preference first, including values
        // written through setSharedPref, and then the new credentials are written.
        if (!GPDefine.prefs.getString("pre_code", "").equals(code)) {
            GPDefine.prefsEditor.clear();
            GPDefine.prefsEditor.apply();
        }
        GPDefine.prefsEditor.putString("auto_login", autoLogin);
        GPDefine.prefsEditor.putString("user_code", code);
        GPDefine.prefsEditor.putString("pre_code", code);
        GPDefine.prefsEditor.putString("user_pswd", pswd);
        GPDefine.prefsEditor.apply();
        GPDefine.registerGcm(this.activity);
    }

    @JavascriptInterface
    public String getGCMCheck(String gubn) {
        return new GCMDatabase(this.activity).getDocNumbers(gubn);
    }

    @JavascriptInterface
    public int getGCMCount() {
        return new GCMDatabase(this.activity).countUnclicked();
    }

    @JavascriptInterface
    public String getGCMLatest(int offset, int count) {
        List<GCMContact> gcmContacts = new GCMDatabase(this.activity).getContacts(offset, count);
        // Returns a JSON array of the unclicked contacts, newest first, or "[]" when there are
        // none.
        return new Gson().toJson(gcmContacts);
    }

    @JavascriptInterface
    public String getSharedPref(String key) {
        // The stored password is never handed to page scripts.
        return key.equals("user_pswd") ? "" : GPDefine.prefs.getString(key, "");
    }

    @JavascriptInterface
    public String getVersionInfo() {
        return GPDefine.getPackageInfoValue(this.activity, "name");
    }

    @JavascriptInterface
    public void setActionbarTitle(String title) {
        // The cast requires the hosting activity to be an ActMain.
        if (this.activity != null) {
            ((ActMain) activity).setCurrentUrl(title);
        }
    }

    @JavascriptInterface
    public void setGCMClick(long index) {
        // Marks a single notification by its row index.
        new GCMDatabase(this.activity).markClicked(index);
    }

    @JavascriptInterface
    public void setGCMClick(String gubn, int docNo) {
        // Marks every notification for the given category and document number.
        new GCMDatabase(this.activity).markClickedByDocNo(gubn, docNo);
    }

    @JavascriptInterface
    public void setProgressVisible(boolean visible) {
        // The page calls in on a background thread, so the visibility change is posted to the UI
        // thread.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    @JavascriptInterface
    public void setSharedPref(String key, String value) {
        GPDefine.logPair(key, value);
        GPDefine.prefsEditor.putString(key, value);
        GPDefine.prefsEditor.apply();
    }

    @JavascriptInterface
    public void setSideMenu(String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ActMain) activity).navigateTo(url);
            }
        });
    }
}
