package kr.co.belsavia.util.bean;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.Locale;

import kr.co.belsavia.gpgh.ActMain;
import kr.co.belsavia.gpgh.ActPhotoView;
import kr.co.belsavia.gpgh.ActSign;
import kr.co.belsavia.gpgh.GPDefine;
import kr.co.belsavia.gpgh.R;

public class PageWebViewClient extends WebViewClient {
	private AppCompatActivity activity;
	private int actionBarSize;
	private ProgressBar progressBar;
	private SwipeRefreshLayout refreshLayout;

	public PageWebViewClient(AppCompatActivity activity, ProgressBar progressBar, SwipeRefreshLayout refreshLayout) {
		this.activity = activity;
		this.progressBar = progressBar;
		this.refreshLayout = refreshLayout;

		// Reads the theme's action bar height once so the WebView can be padded by it when the bar
		// reappears.
		int[] attrs = new int[] { R.attr.actionBarSize };
		TypedArray ta = activity.getTheme().obtainStyledAttributes(attrs);
		this.actionBarSize = (int) ta.getDimension(0, 0.0f);
		ta.recycle();
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
	}

	@Override
	public void onPageFinished(WebView w, String url) {
		super.onPageFinished(w, url);
		GPDefine.logPair("onPageFinished", url);

		if (this.activity != null) {
			ActMain v = (ActMain) this.activity;
			v.setRefreshEnabled(false);

			// Pull-to-refresh stays off on form, document, phone-list and login pages and is
			// turned on everywhere else.
			if (url.indexOf("sche_form.asp") == -1
					&& (url.indexOf("doc_view.asp") == -1)
					&& (url.indexOf("doc_regist.asp") == -1)
					&& (url.indexOf("TelList.asp") == -1)
					&& (url.indexOf("login.asp") == -1)) {
				this.refreshLayout.setEnabled(true);
			} else {
				this.refreshLayout.setEnabled(false);
			}

			GPDefine.updateBadgeCount(this.activity);
			this.progressBar.setVisibility(View.GONE);
		}

		// Clearing history on the entry pages keeps back navigation from returning past them.
		if ((url.equals(GPDefine.serverUrl)) || (url.contains("m/login.asp"))
				|| (url.contains("m/default.asp"))
				|| (url.contains("m/main.asp"))) {
			w.clearHistory();
		}
	}

	@Override
	public void onPageStarted(WebView w, String url, Bitmap bmp) {
		super.onPageStarted(w, url, bmp);
		GPDefine.logPair("onPageStarted", url);
		this.progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onReceivedError(WebView w, int errorCode, String des,
			String url) {
		super.onReceivedError(w, errorCode, des, url);
		Toast.makeText(this.activity, R.string.warning_network,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView w, String url) {
		// Returning false lets the WebView load the URL itself, and returning true means it was
		// handled here.
		if (url == null)
			return false;
		else {
			GPDefine.logPair("OverrideUrl", url);
			if (!this.activity.getSupportActionBar().isShowing()) {
				w.setPadding(0, this.actionBarSize, 0, 0);
				this.activity.getSupportActionBar().show();
			}

			// The stored login is posted only to the own server's login page.
			if (url.indexOf("m/login") != -1
					&& Uri.parse(GPDefine.serverUrl).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
				// A missing auto_login preference counts as true.
				boolean autoLogin = Boolean.parseBoolean(GPDefine.prefs
						.getString("auto_login", "true"));
				String code = GPDefine.prefs.getString("user_code", "");
				String pswd = GPDefine.prefs.getString("user_pswd", "");
				GPDefine.logPair("user_code", code);
				GPDefine.logPair("user_pswd", "***");

				// Without a stored code, or with automatic login turned off, the login page loads
				// normally with the action bar hidden and no padding.
				if ((code.isEmpty()) || (!autoLogin)) {
					w.setPadding(0, 0, 0, 0);
					this.activity.getSupportActionBar().hide();
					return false;
				} else if (autoLogin) {
					GPDefine.registerGcm(this.activity);
					// Only the password is URL-encoded, and the form is posted to the same login
					// URL.
					String loginParams = "mode=login&empl_cd=" + code
							+ "&empl_pswd=" + GPDefine.urlEncode(pswd);
					w.postUrl(url, loginParams.getBytes());
					return true;
				}
			}

			// Matching is by substring on the lowercased URL, so "photo.PNG", or a query that
			// merely contains "gif", also opens the image viewer.
			String tmpUrl = url.toLowerCase(Locale.US);
			if ((tmpUrl.indexOf("jpg") == -1) && (tmpUrl.indexOf("jpeg") == -1)
					&& (tmpUrl.indexOf("gif") == -1)
					&& (tmpUrl.indexOf("png") == -1)
					&& (tmpUrl.indexOf("bmp") == -1)) {
				// Phone links open the dialer with the number filled in rather than calling
				// directly.
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse(url));
					this.activity.startActivity(intent);
					return true;
				}
				if (url.startsWith("app://")) {
					Intent intent1 = new Intent(this.activity, ActSign.class);
					this.activity.startActivity(intent1);
					return true;
				} else {
					return false;
				}
			}

			// Image URLs open the native photo viewer, which receives the address in the imgUrl
			// extra.
			Intent intent2 = new Intent(this.activity, ActPhotoView.class);
			intent2.putExtra("imgUrl", url);
			this.activity.startActivity(intent2);
			return true;
		}
	}
}
