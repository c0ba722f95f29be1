/*
 * Hosts the app's web content in a WebView wrapped in a pull-to-refresh layout. On first view
 * creation it either posts a notification's parameters to the server or loads the start page. Back
 * presses go through popup child views, then history. The web page's download links become
 * DownloadManager jobs after a confirm dialog, and a completion receiver opens the finished file
 * in a viewer chosen by its extension. The download handler, the receiver and onResume share
 * fileName, downloadId and the downloading flag, which allow at most one download at a time.
 */
package kr.co.belsavia.gpgh;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import kr.co.belsavia.util.bean.ChromeClient;
import kr.co.belsavia.util.bean.GCMDatabase;
import kr.co.belsavia.util.bean.JsBridge;
import kr.co.belsavia.util.bean.PageWebViewClient;

/**
 * The activity and progress bar come from newInstance, not from fragment arguments, so instances
 * must be created through that factory before the view is built.
 */
public class WebViewFragment extends Fragment
{
    /**
     * Supplies the launch intent, registers the download receiver and is handed to the page
     * clients and the script bridge.
     */
    private AppCompatActivity activity;
    private WebView webView;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private DownloadManager downloadManager;
    /**
     * Set in onDownloadStart and read when the dialog's OK button is pressed, where it becomes
     * both the notification title and the saved file's name.
     */
    private String fileName;
    /**
     * Id returned by the last enqueue; the receiver only opens a file whose broadcast carries this
     * same id.
     */
    private long downloadId;
    /**
     * Starts false in onCreate, turns true after enqueue, and is cleared by the receiver or by the
     * status check in onResume.
     */
    private boolean downloading;

    /**
     * activity and progressBar are assigned only here, and onCreateView dereferences activity, so
     * a fragment built with the plain constructor fails when its view is created.
     */
    public static WebViewFragment newInstance(AppCompatActivity activity, ProgressBar progressBar)
    {
        WebViewFragment fragment = new WebViewFragment();

        fragment.activity = activity;
        fragment.progressBar = progressBar;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched once and shared by enqueue, the completion query and the status check in
        // onResume.
        downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        downloading = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.webview, container, false);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeLayout);
        webView = (WebView) rootView.findViewById(R.id.webView);

        refreshLayout.setColorSchemeResources(R.color.ui_default);
        refreshLayout.setProgressBackgroundColorSchemeResource(R.color.ui_white);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    // Loads the current address again with loadUrl rather than reload(), so a page
                    // reached by a POST is fetched again as a plain load.
                    webView.loadUrl(webView.getUrl());
                }
            });

        GPDefine.configureWebView(webView);

        // All three page-side helpers get the same progress bar and refresh layout, so any of them
        // can drive the loading indicators.
        webView.setWebViewClient(new PageWebViewClient(activity, progressBar, refreshLayout));
        webView.setWebChromeClient(new ChromeClient(activity, progressBar, refreshLayout));
        webView.setDownloadListener(new DownloadHandler());
        // Page script reaches the bridge as the global object named "android".
        webView.addJavascriptInterface(new JsBridge(activity, progressBar), "android");

        // A launching notification takes priority: when its POST is issued, the start page is not
        // loaded.
        if (!handleNotificationIntent(activity.getIntent()))
        {
            webView.loadUrl(GPDefine.serverUrl);
        }

        return rootView;
    }

    /**
     * Returns true only when there is nothing left to go back to, telling the caller to handle the
     * press itself; every other path consumes the press and returns false. Popups are checked
     * before history, so with one popup open a press closes it even if the main page has history.
     */
    public boolean handleBackPressed()
    {

        // 팝업창이 있는 상태일 때
        if (webView.getChildCount() > 0)
        {
            // The last child is the most recently added, so popups close in reverse order of
            // opening.
            View topView = this.webView.getChildAt(webView.getChildCount() -1);
            if (topView instanceof WebView)
            {
                ((WebView) topView).destroy();
            }
            this.webView.removeView(topView);
        }
        else
        {
            if (webView.canGoBack())
            {
                // From a paged mail list, back jumps to the start page instead of stepping through
                // each earlier list page in history.
                if (webView.getUrl().contains("m/Mail/ListMail.aspx?mailbox=1&iPage"))
                    webView.loadUrl(GPDefine.serverUrl);
                else
                    webView.goBack();
            }
            else
            {
                return true;
            }
        }

        return false;
    }

    /**
     * url is relative and is appended to serverUrl with the same concatenation
     * handleNotificationIntent uses, e.g. "m/main.asp".
     */
    public void loadPage(String url)
    {
        webView.loadUrl(GPDefine.serverUrl + url);
    }

    /**
     * Returns true only when gubn, mode and docno are all present and the POST was issued;
     * otherwise nothing is loaded and the caller decides what to show.
     */
    public boolean handleNotificationIntent(Intent intent)
    {
        // 알림에 담긴 메시지를 수신하였을 때
        if (intent.hasExtra("gubn") && intent.hasExtra("mode") && intent.hasExtra("docno"))
        {
            // index is optional. When present it marks the stored notification record as clicked
            // before the page opens.
            if (intent.hasExtra("index"))
            {
                // Falls back to 0 when the extra is missing or is not a long.
                long index = intent.getLongExtra("index", 0);
                GCMDatabase db = new GCMDatabase(getActivity());
                db.markClicked(index);
            }

            // cust, gubn and mode are read as strings and docno as an int, e.g. A, B, C and 7 give
            // "cust=A&gubn=B&mode=C&docno=7". An absent cust is concatenated as the text "null".
            String data = "cust=" + intent.getStringExtra("cust") +
                          "&gubn=" + intent.getStringExtra("gubn") +
                          "&mode=" + intent.getStringExtra("mode") +
                          "&docno=" + intent.getIntExtra("docno", 0);
            webView.postUrl(GPDefine.serverUrl + "m/main.asp", data.getBytes());

            return true;
        }

        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Unregisters the receiver registered in onResume. The two calls must stay paired, since
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        activity.unregisterReceiver(downloadReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The completion receiver is only listening between this call and onPause. A download that
        // finishes outside that window is not opened, but it no longer blocks the next one.
        activity.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Only checked when a download was started, so downloadId holds the id from the most
        // recent enqueue.
        if (downloading)
        {
            downloading = GPDefine.isDownloadActive(downloadManager, downloadId);
        }
    }

    /**
     * Lets callers outside the fragment start or stop the pull-to-refresh spinner.
     */
    public void setRefreshing(boolean refreshing)
    {
        refreshLayout.setRefreshing(refreshing);
    }

    /**
     * Returns the text after the last dot, e.g. "/d/Report.PDF" gives "PDF", which the receiver
     * compares case-insensitively. With no dot, lastIndexOf gives -1, so the whole path comes back
     * and matches no known type.
     */
    private static String getFileExtension(String path)
    {
        return path.substring(path.lastIndexOf(".")+1, path.length());
    }

    /**
     * Keeps the name a single path segment inside Downloads: "a/b\c" becomes "a_b_c", and "." or
     * ".." become "_" or "__".
     */
    private static String toDownloadFileName(String name)
    {
        String result = name.replace('/', '_').replace('\\', '_');
        if (result.equals(".") || result.equals(".."))
        {
            result = result.replace('.', '_');
        }
        return result;
    }

    /**
     * Runs for each completion broadcast it receives while registered. The flag is cleared and the
     * toast shown before the id is compared, so a broadcast for any download also releases the
     * lock.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            downloading = false;
            Toast.makeText(context, R.string.down_success, Toast.LENGTH_SHORT).show();

            // -1 is the value used when the broadcast carries no id extra.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            if (downloadId == id)
            {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(id);

                Cursor cursor = downloadManager.query(query);

                // When the query returns no row for the id, nothing is opened; the cursor is still
                // closed below.
                if (cursor.moveToFirst())
                {
                    int status  = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // COLUMN_LOCAL_URI holds a URI, so its path part is taken next to reach the
                    // file on disk.
                    Uri uri		= Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));

                    if (status == DownloadManager.STATUS_SUCCESSFUL)
                    {
                        File outputFile = new File(uri.getPath());
                        // The viewer is launched only when that path is an existing regular file.
                        if (outputFile.isFile())
                        {
                            // 다운로드한 File을 열 수 있는 Viewer를 띄운다
                            Intent fileIntent = new Intent();
                            fileIntent.setAction(Intent.ACTION_VIEW);
                            // setFlags replaces all flags, so after the type is chosen the read
                            // grant is applied again and remains the only flag.
                            fileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            String extension = getFileExtension(outputFile.getAbsolutePath());
                            // From API 24 a file: URI passed to another app throws
                            // FileUriExposedException, so a content URI from FileProvider is used.
                            // Its authority, the package name plus ".fileprovider", must match the
                            // provider declared in the manifest.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                                GPDefine.logPair("API24_Up", "API24_Up");
                                try {
                                    GPDefine.logPair("get", context.getApplicationContext().getPackageName());
                                    Uri uriForFile = null;
                                    // Each known extension sets a content URI and a MIME type. For
                                    // any other extension no data or type is set, and the intent
                                    // is started with only ACTION_VIEW.
                                    if (extension.equalsIgnoreCase("mp3"))
                                    {
                                        // getUriForFile throws IllegalArgumentException when the
                                        // file lies outside the provider's configured paths. That
                                        // is caught below, and the launch still goes ahead without
                                        // data.
                                        uriForFile = FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName() + ".fileprovider", outputFile);
                                        fileIntent.setDataAndType(uriForFile, "audio/*");
                                    }
                                    else if(extension.equalsIgnoreCase("mp4"))
                                    {
                                        uriForFile = FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName() + ".fileprovider", outputFile);
                                        fileIntent.setDataAndType(uriForFile, "video/*");
                                    }
                                    else if(extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("gif") || extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("bmp"))
                                    {
                                        uriForFile = FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName() + ".fileprovider", outputFile);
                                        fileIntent.setDataAndType(uriForFile, "image/*");
                                    }
                                    else if(extension.equalsIgnoreCase("txt"))
                                    {
                                        uriForFile = FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName() + ".fileprovider", outputFile);
                                        fileIntent.setDataAndType(uriForFile, "text/*");
                                    }
                                    else if(extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("docx"))
                                    {
                                        uriForFile = FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName() + ".fileprovider", outputFile);
                                        fileIntent.setDataAndType(uriForFile, "application/msword");
                                    }
                                    else if(extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("xlsx"))
                                    {
                                        uriForFile = FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName() + ".fileprovider", outputFile);
                                        fileIntent.setDataAndType(uriForFile, "application/vnd.ms-excel");
                                    }
                                    else if(extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pptx"))
                                    {
                                        uriForFile = FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName() + ".fileprovider", outputFile);
                                        fileIntent.setDataAndType(uriForFile, "application/vnd.ms-powerpoint");
                                    }
                                    else if(extension.equalsIgnoreCase("pdf"))
                                    {
                                        uriForFile = FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName() + ".fileprovider", outputFile);
                                        fileIntent.setDataAndType(uriForFile, "application/pdf");
                                    }
                                    else if(extension.equalsIgnoreCase("hwp"))
                                    {
                                        uriForFile = FileProvider.getUriForFile(context,context.getApplicationContext().getPackageName() + ".fileprovider", outputFile);
                                        fileIntent.setDataAndType(uriForFile, "application/haansofthwp");
                                    }

                                    fileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                } catch (IllegalArgumentException e) {
                                    GPDefine.logPair("File Selector", "The selected file can't be shared: " + outputFile.toString());
                                }
                            }
                            else{
                                // Below API 24 a plain file: URI can be handed to the viewer
                                // directly.
                                GPDefine.logPair("API24_Down", "API24_Down");
                                try {
                                    Uri uriForFile = null;
                                    if (extension.equalsIgnoreCase("mp3"))
                                    {
                                        uriForFile = Uri.fromFile(outputFile);
                                        fileIntent.setDataAndType(uriForFile, "audio/*");
                                    }
                                    else if(extension.equalsIgnoreCase("mp4"))
                                    {
                                        uriForFile = Uri.fromFile(outputFile);
                                        fileIntent.setDataAndType(uriForFile, "video/*");
                                    }
                                    else if(extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg") || extension.equalsIgnoreCase("gif") || extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("bmp"))
                                    {
                                        uriForFile = Uri.fromFile(outputFile);
                                        fileIntent.setDataAndType(uriForFile, "image/*");
                                    }
                                    else if(extension.equalsIgnoreCase("txt"))
                                    {
                                        uriForFile = Uri.fromFile(outputFile);
                                        fileIntent.setDataAndType(uriForFile, "text/*");
                                    }
                                    else if(extension.equalsIgnoreCase("doc") || extension.equalsIgnoreCase("docx"))
                                    {
                                        uriForFile = Uri.fromFile(outputFile);
                                        fileIntent.setDataAndType(uriForFile, "application/msword");
                                    }
                                    else if(extension.equalsIgnoreCase("xls") || extension.equalsIgnoreCase("xlsx"))
                                    {
                                        uriForFile = Uri.fromFile(outputFile);
                                        fileIntent.setDataAndType(uriForFile, "application/vnd.ms-excel");
                                    }
                                    else if(extension.equalsIgnoreCase("ppt") || extension.equalsIgnoreCase("pptx"))
                                    {
                                        uriForFile = Uri.fromFile(outputFile);
                                        fileIntent.setDataAndType(uriForFile, "application/vnd.ms-powerpoint");
                                    }
                                    else if(extension.equalsIgnoreCase("pdf"))
                                    {
                                        uriForFile = Uri.fromFile(outputFile);
                                        fileIntent.setDataAndType(uriForFile, "application/pdf");
                                    }
                                    else if(extension.equalsIgnoreCase("hwp"))
                                    {
                                        uriForFile = Uri.fromFile(outputFile);
                                        fileIntent.setDataAndType(uriForFile, "application/haansofthwp");
                                    }

                                    fileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                } catch (IllegalArgumentException e) {
                                    GPDefine.logPair("File Selector", "The selected file can't be shared: " + outputFile.toString());
                                }
                            }

                            // Runs for every existing file whatever branch matched. An
                            // ActivityNotFoundException, e.g. no app for "hwp", is only logged, so
                            // the receiver does not crash.
                            try {
                                context.startActivity(fileIntent);
                            } catch (ActivityNotFoundException e) {
                                GPDefine.logPair("File Viewer", "No viewer can open: " + outputFile.toString());
                            }
                        }

                    }

                }

                // The cursor exists only when the ids match, so it is closed inside this branch.
                cursor.close();
            }

        }
    };

    /**
     * Receives download requests from the WebView, works out a file name, asks for confirmation
     * and enqueues the download only when OK is pressed.
     */
    private class DownloadHandler implements DownloadListener
    {
        @Override
        public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, long contentLength)
        {
            GPDefine.logMessage("onDownloadStart");

            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

            // Only one download at a time. While the flag is set, new requests only show a toast.
            // It is set after enqueue and cleared by the completion receiver, or in onResume once
            // the download has ended.
            if (downloading)
            {
                Toast.makeText(getActivity(), R.string.downloading, Toast.LENGTH_SHORT).show();
                return;
            }

            try
            {
                // Takes the last path segment and URL-decodes it, e.g. ".../get/report%20v2.pdf"
                // gives "report v2.pdf". Any query string stays attached, e.g.
                // ".../downloadAttachFile?id=3".
                fileName = URLDecoder.decode(url.substring(url.lastIndexOf('/') + 1, url.length()), "utf-8");
            }
            catch (UnsupportedEncodingException e)
            {

                e.printStackTrace();
            }

            AlertDialog.Builder builder = null;
            // For the attachment endpoint the URL holds no usable name, so the name is taken from
            // Content-Disposition instead.
            if (fileName.contains("downloadAttachFile"))
            {
                try
                {
                    // Decodes the header, strips the exact prefix, then drops the first and last
                    // characters as quotes: attachment;filename="a%20b.hwp" becomes "a b.hwp"
                    // without quotes.
                    String file = URLDecoder.decode(contentDisposition, "UTF-8").replace("attachment;filename=", "");

                    fileName = toDownloadFileName(file.substring(1, file.length() - 1));
                }
                catch (UnsupportedEncodingException e)
                {

                    e.printStackTrace();
                }

                builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name).setMessage(fileName + " 을(를) 다운로드 하시겠습니까?");
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Square brackets in the URL are percent-encoded as %5b and %5d before the
                        // request is built.
                        Request request = new Request(Uri.parse(url.replace("[", "%5b").replace("]", "%5d")));
                        // Forwards the WebView's cookies for this URL and its User-Agent, so the
                        // server sees the same session that showed the link.
                        request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                        request.setTitle(fileName);
                        request.setMimeType(mimetype);
                        request.addRequestHeader("User-Agent", userAgent);
                        request.setDescription("파일 탐색기를 통해 확인할 수 있습니다.");
                        request.allowScanningByMediaScanner();
                        // The system notification stays visible while downloading and after
                        // completion.
                        request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.setAllowedNetworkTypes(Request.NETWORK_MOBILE | Request.NETWORK_WIFI);

                        // Saved into the public Downloads directory under the cleaned file name.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                        // The flag is set only after enqueue, so cancelling the dialog leaves new
                        // downloads allowed.
                        downloadId = downloadManager.enqueue(request);
                        downloading = true;
                    }
                });
            }
            else
            {
                // For other links, Android's guess from the URL, the Content-Disposition header
                // and the MIME type gives the name, which is then cleaned.
                fileName = toDownloadFileName(URLUtil.guessFileName(url, contentDisposition, mimetype));

                builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name).setMessage(fileName + " 을(를) 다운로드 하시겠습니까?");
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Request request = new Request(Uri.parse(url.replace("[", "%5b").replace("]", "%5d")));
                        request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
                        request.setTitle(fileName);
                        request.setMimeType(mimetype);
                        request.addRequestHeader("User-Agent", userAgent);
                        request.setDescription("파일 탐색기를 통해 확인할 수 있습니다.");
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.setAllowedNetworkTypes(Request.NETWORK_MOBILE | Request.NETWORK_WIFI);

                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                        downloadId = downloadManager.enqueue(request);
                        downloading = true;
                    }
                });
            }

            // Cancel only dismisses the dialog: nothing is enqueued and the flag is left
            // unchanged.
            builder.setNegativeButton(android.R.string.cancel, null).create().show();
        }
    }

}
