/*
 * Shows one image, passed as the imgUrl intent extra, in a single-page pager and lets the user
 * save it from the menu. A value containing base64 or Base64 is treated as a data string, and the
 * text after its first comma is Base64-decoded; any other value is loaded by Glide as a URI. A
 * failed load sets loadFailed, which blocks saving. Saving a data image decodes it into a Bitmap
 * for GPDefine.saveJpeg, while saving a URL image enqueues it with DownloadManager into
 * GPDefine.storageDir. The downloading flag allows one queued download at a time, and it is
 * cleared by a completion receiver that is registered only between onResume and onPause.
 */
package kr.co.belsavia.gpgh;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import java.io.File;
import java.io.UnsupportedEncodingException;

import kr.co.belsavia.util.photoview.HackyViewPager;
import kr.co.belsavia.util.photoview.PhotoView;

public class ActPhotoView extends AppCompatActivity {
    private Context context;
    private DownloadManager downloadManager;
    /**
     * Set by either Glide failure callback in the pager adapter. Nothing here resets it, so once
     * set the download menu keeps showing no_available.
     */
    private boolean loadFailed;
    /**
     * True from enqueue until the next download-complete broadcast, or until a resume finds the
     * download ended, so only one download is queued at a time.
     */
    private boolean downloading;
    /**
     * Id returned by enqueue, kept so onResume can ask whether that download is still running.
     */
    private long downloadId;
    /**
     * Name of the file being saved. It is set when the download menu builds its dialog and is read
     * later by the enqueue listener and the completion receiver to form the destination and scan
     * paths.
     */
    private String fileName;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_photo);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(GPDefine.createIconText("이미지 보기"));

        context = this;
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        downloading = loadFailed = false;

        HackyViewPager photoPager = (HackyViewPager) findViewById(R.id.viewPager);
        photoPager.addOnPageChangeListener(new PageChangeListener());
        // The adapter has one page, so item 0 is the only item.
        photoPager.setAdapter(new PhotoPagerAdapter(context));
        photoPager.setCurrentItem(0);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.download, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Reacts to every download-complete broadcast received while registered, without reading the
     * download id from the intent.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            downloading = false;

            // storageDir is joined to fileName with no separator added, so it must already end
            // with one, as the enqueue destination also assumes.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + GPDefine.storageDir + fileName)));
            Toast.makeText(context, R.string.down_success, Toast.LENGTH_SHORT).show();
        }
    };

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home: finish(); break;
            case R.id.menuDownload: {
                // A queued download or a failed image load stops the menu before any dialog is
                // built.
                if(downloading) {
                    Toast.makeText(context, R.string.downloading, Toast.LENGTH_SHORT).show();
                    return false;
                }

                if(loadFailed) {
                    Toast.makeText(context, R.string.no_available, Toast.LENGTH_SHORT).show();
                    return false;
                }

                final String imgUrl = getIntent().getStringExtra("imgUrl");
                AlertDialog.Builder builder;
                DialogInterface.OnClickListener positiveListener;

                // Any value containing either spelling takes the data-string branch, wherever in
                // the string the text appears.
                if(imgUrl.contains("base64") || imgUrl.contains("Base64")) {
                    builder = new AlertDialog.Builder(context)
                        .setTitle(R.string.app_name)
                        .setMessage("해당 이미지를 다운로드 하시겠습니까?");
                    positiveListener = new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            // The value needs at least one comma, and data[1] is the text between
                            // the first and second commas; for example, data:image/png;base64,XYZ
                            // gives XYZ.
                            String[] data = imgUrl.split(",");

                            byte[] bytes = Base64.decode(data[1], Base64.DEFAULT);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            // The current time in milliseconds becomes the saved name, so repeated
                            // saves get distinct names unless they fall in the same millisecond.
                            GPDefine.saveJpeg(bitmap, String.valueOf(System.currentTimeMillis()));
                        }
                    };
                } else {
                    // Reset before each attempt so a name from an earlier download never carries
                    // over.
                    fileName = null;
                    try {
                        // The part after the last '/' is URL-decoded as UTF-8; for example,
                        // .../photos/a%20b.jpg gives a b.jpg.
                        fileName = java.net.URLDecoder.decode(
                                imgUrl.substring(imgUrl.lastIndexOf('/') + 1, imgUrl.length()),
                                "utf-8"
                        );
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    if(fileName != null) {
                        // getName keeps only the last path segment, so x%2Fy.jpg, decoded to
                        // x/y.jpg, is cut to y.jpg. An empty name (from a URL ending in '/'), .
                        // and .. are then rejected.
                        fileName = new File(fileName).getName();
                        if(fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
                            fileName = null;
                        }
                    }

                    if(fileName == null) {
                        // With no usable name, the item still counts as handled and no dialog
                        // appears.
                        return true;
                    }

                    builder = new AlertDialog.Builder(context)
                        .setTitle(R.string.app_name)
                        .setMessage(fileName + " 을(를) 다운로드 하시겠습니까?");
                    positiveListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            File file = new File(GPDefine.storageDir + fileName);
                            DownloadManager.Request request = new DownloadManager.Request(
                                Uri.parse(imgUrl.replace("[", "%5b").replace("]", "%5d"))
                            );

                            request.setTitle(fileName);
                            request.setDescription("파일 탐색기를 통해 확인할 수 있습니다.");
                            request.allowScanningByMediaScanner();
                            // The system notification stays visible while downloading and after
                            // completion.
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                            request.setDestinationUri(Uri.fromFile(file));

                            // The flag is set only once OK is pressed and the request is enqueued;
                            // from then on the menu shows the downloading toast.
                            downloadId = downloadManager.enqueue(request);
                            downloading = true;
                        }
                    };
                }

                // Cancel has no listener, so it only closes the dialog and leaves fileName as set.
                builder
                    .setPositiveButton(android.R.string.ok, positiveListener)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                    .show();
            }
        }
        return true;
    }

    @Override public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Broadcasts sent while paused are not received,
        // which is why onResume re-checks the flag.
        unregisterReceiver(downloadReceiver);
    }

    @Override protected void onResume() {
        super.onResume();
        registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // A download that ended while this screen was away no longer blocks the next one.
        if(downloading) {
            // downloading stays true only if GPDefine.isDownloadActive reports downloadId as still
            // active.
            downloading = GPDefine.isDownloadActive(downloadManager, downloadId);
        }
    }

    /**
     * Every callback is empty; the pager has only one page.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override public void onPageSelected(int arg0) {}
        @Override public void onPageScrolled(int arg0, float arg1, int arg2) {}
        @Override public void onPageScrollStateChanged(int arg0) {}
    }

    /**
     * Serves a single page whose inflated layout is also the page object, so isViewFromObject
     * compares the two by identity.
     */
    private class PhotoPagerAdapter extends PagerAdapter {
        private Context context;

        public PhotoPagerAdapter(Context context) {
            super();
            this.context = context;
        }

        @Override public int getCount() {
            return 1;
        }

        @Override public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Reads imgUrl from the intent again and starts the load; the spinner stays visible until
         * one of the target callbacks hides it.
         */
        @Override public View instantiateItem(ViewGroup container, int position) {
            final RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.photoview, container, false);
            final ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.photoProgress);
            final PhotoView photoView = (PhotoView) layout.findViewById(R.id.imageView);
            progressBar.setVisibility(View.VISIBLE);

            DrawableRequestBuilder<?> builder;
            GlideDrawableImageViewTarget target;
            String imgUrl = getIntent().getStringExtra("imgUrl");
            if(imgUrl.contains("base64") || imgUrl.contains("Base64")) {
                String[] data = imgUrl.split(",");

                byte[] bytes = Base64.decode(data[1], Base64.DEFAULT);
                builder = Glide.with(context).load(bytes);
                builder.error(R.mipmap.no_image);
                // Asks Glide for a 1280 by 1280 pixel target instead of the view's size, which
                // bounds the decoded image.
                builder.override(1280, 1280);
                // On failure, loadFailed is set, which blocks the download menu, and the no_image
                // resource is shown; on success, the spinner is hidden and the drawable is shown.
                target = new GlideDrawableImageViewTarget(photoView) {
                    @Override public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        loadFailed = true;
                        progressBar.setVisibility(View.GONE);
                        photoView.setImageResource(R.mipmap.no_image);
                    }

                    @Override public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        super.onResourceReady(resource, glideAnimation);
                        progressBar.setVisibility(View.GONE);
                        photoView.setImageDrawable(resource);
                    }
                };
            } else {
                // Same callbacks as the data branch, but Glide loads the value as a URI.
                builder = Glide.with(context).load(Uri.parse(imgUrl));
                builder.error(R.mipmap.no_image);
                builder.override(1280, 1280);
                target = new GlideDrawableImageViewTarget(photoView) {
                    @Override public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);
                        loadFailed = true;
                        progressBar.setVisibility(View.GONE);
                        photoView.setImageResource(R.mipmap.no_image);
                    }

                    @Override public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                        super.onResourceReady(resource, glideAnimation);
                        progressBar.setVisibility(View.GONE);
                        photoView.setImageDrawable(resource);
                    }
                };
            }
            builder.into(target);

            // The insertion index is clamped to the current child count: an empty container with
            // position 0 gives 0, and any position past the end appends the page.
            container.addView(
                    layout,
                    container.getChildCount() > position ? position : container.getChildCount()
            );

            return layout;
        }
    }
}
