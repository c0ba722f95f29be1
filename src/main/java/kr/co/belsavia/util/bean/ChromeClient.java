/*
 * Drives the main WebView's browser-side callbacks: JavaScript alert and confirm become native
 * dialogs, console output goes to the app log, and load progress feeds the progress bar. Pages
 * that open a new window get a child WebView laid over the opener. onCreateWindow adds it and
 * disables pull-to-refresh, and onCloseWindow removes it and restores the earlier refresh state,
 * so the two must run in that order.
 */
package kr.co.belsavia.util.bean;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import kr.co.belsavia.gpgh.GPDefine;
import kr.co.belsavia.gpgh.R;

public class ChromeClient extends WebChromeClient {
	private AppCompatActivity activity;
	private ProgressBar progressBar;
	private SwipeRefreshLayout refreshLayout;
	private WebView popupParent;
	/**
	 * Set by onCreateWindow and cleared by onCloseWindow; only one popup is held at a time.
	 */
	private WebView popupWindow;
	/**
	 * Pull-to-refresh state saved when a popup opens and restored when it closes.
	 */
	private boolean refreshBeforePopup;

	public ChromeClient(AppCompatActivity activity, ProgressBar progressBar, SwipeRefreshLayout refreshLayout) {
		this.activity = activity;
		this.progressBar = progressBar;
		this.refreshLayout = refreshLayout;
	}

	@Override
	public void onCloseWindow(WebView w) {
		super.onCloseWindow(w);

		// Depends on onCreateWindow having run first, since popupWindow is dereferenced here.
		popupWindow.destroy();
		popupParent.removeView(w);
		popupWindow = null;
		refreshLayout.setEnabled(refreshBeforePopup);
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage cm) {
		GPDefine.logMessage(cm.message());
		// Returning true marks the message as handled, so WebView does not log it again itself.
		return true;
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
		popupParent = view;
		popupParent.scrollTo(0, 0);
		popupWindow = new WebView(activity.getApplicationContext());
		GPDefine.configureWebView(popupWindow);
		popupWindow.setWebViewClient(new WebViewClient());
		// Sharing this client routes the popup's own window.close() back to onCloseWindow.
		popupWindow.setWebChromeClient(this);
		popupWindow
				.setLayoutParams(new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
		popupParent.addView(popupWindow);
		((WebView.WebViewTransport) resultMsg.obj).setWebView(popupWindow);
		resultMsg.sendToTarget();
		refreshBeforePopup = refreshLayout.isEnabled();
		// Disabled while the popup is shown, so a swipe inside it cannot trigger a refresh of the
		// parent page.
		refreshLayout.setEnabled(false);
		return true;
	}

	@Override
	public boolean onJsAlert(WebView w, String url, String msg, final JsResult r) {
		// Returning true tells WebView that the app shows the dialog itself, and because the
		// dialog cannot be cancelled, r.confirm is always reached, which releases the waiting page
		// script.
		new AlertDialog.Builder(this.activity)
				.setTitle(R.string.app_name)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok,
						new AlertDialog.OnClickListener() {
							public void onClick(DialogInterface d, int n) {
								r.confirm();
							}
						}).setCancelable(false).create().show();
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView w, String url, String msg,
			final JsResult r) {
		// The page's confirm() receives true through r.confirm and false through r.cancel.
		new AlertDialog.Builder(this.activity)
				.setTitle(R.string.app_name)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok,
						new AlertDialog.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int n) {
								r.confirm();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								r.cancel();
							}
						}).setCancelable(false).create().show();
		return true;
	}

	@Override
	public void onProgressChanged(WebView view, int n) {
		super.onProgressChanged(view, n);
		// n runs from 0 to 100 and maps straight onto the bar's progress.
		progressBar.setProgress(n);
	}
}
