/*
 * Drives the photo viewer and the signature pad through Robolectric as a user would. Each viewer
 * test opens ActPhotoView with an "imgUrl" extra, waits for the progress view to go away where the
 * image must finish loading, picks the download menu item and confirms the dialog. It then checks
 * what landed in GPDefine.storageDir, the request queued with DownloadManager, or the toast shown.
 * TestApp supplies the dialog clicks, main-looper draining and broadcast delivery the tests need.
 */
package kr.co.belsavia.gpgh;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import stubs.GroupwareServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * A data URL, so the viewer gets the image without any network. The save test then expects a
     * .jpg name even though the source is PNG.
     */
    private static final String PNG = "data:image/png;base64,"
            + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    private static ActPhotoView open(String imgUrl) {
        // setup() runs create, start and resume, so the image load has already begun when this
        // returns.
        return Robolectric.buildActivity(ActPhotoView.class, new Intent(RuntimeEnvironment.getApplication(), ActPhotoView.class)
                .putExtra("imgUrl", imgUrl)).setup().get();
    }

    /** Waits for the image loader to answer: the spinner goes away. */
    private static View loaded(ActPhotoView photo) throws InterruptedException {
        // The spinner must still be showing here, so an image that fails to start loading is
        // caught rather than passing at once.
        View spinner = photo.findViewById(R.id.photoProgress);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Polls up to 200 times at 50 ms, about 10 seconds. The sleep gives the loader's own
        // thread time, and idle runs whatever it posted back to the main looper.
        for (int i = 0; i < 200 && spinner.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            TestApp.idle();
        }
        assertEquals(View.GONE, spinner.getVisibility());
        return photo.findViewById(R.id.imageView);
    }

    private static File[] saved() {
        File[] files = new File(GPDefine.storageDir).listFiles();
        // listFiles gives null when the directory does not exist yet, so an empty array lets
        // length checks report 0 instead of throwing.
        return files == null ? new File[0] : files;
    }

    @Test
    public void base64ImageShowsAndSavesAsJpeg() throws Exception {
        ActPhotoView photo = open(PNG);
        loaded(photo);
        shadowOf(photo).clickMenuItem(R.id.menuDownload);
        TestApp.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // The file is expected on disk right after the click, with no DownloadManager step for a
        // data URL.
        assertEquals(1, saved().length);
        assertTrue(saved()[0].getName().endsWith(".jpg"));

        // The up button finishes the viewer.
        shadowOf(photo).clickMenuItem(android.R.id.home);
        assertTrue(photo.isFinishing());
    }

    @Test
    public void failedImageShowsNoImageAndBlocksSaving() throws Exception {
        GroupwareServer server = new GroupwareServer(0);
        // Port 0 lets the system pick a free port. The server answers 404 for this path, since
        // only its listed pages and gp_json.asp exist.
        ActPhotoView photo = open(server.url() + "upload/missing.jpg");
        View image = loaded(photo);
        server.stop();
        // getCreatedFromResId tells which resource the shown drawable came from: the no_image
        // mipmap after a failed load.
        assertEquals(R.mipmap.no_image, shadowOf(((android.widget.ImageView) image).getDrawable()).getCreatedFromResId());
        shadowOf(photo).clickMenuItem(R.id.menuDownload);
        // After a failed load the download item shows the no_available toast instead of a confirm
        // dialog.
        assertEquals(photo.getString(R.string.no_available), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void urlImageIsQueuedIntoStorageAndScanned() throws Exception {
        // A server that never answers keeps the image loading while the user saves it.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket accepts connections into its backlog but nothing reads or replies, so the
            // load stays pending for the whole test.
            String base = "http://localhost:" + silent.getLocalPort() + "/upload/";
            // %20 is expected to come back as a space, both in the dialog text and in the
            // destination file name "a b.jpg".
            ActPhotoView photo = open(base + "a%20b.jpg");
            shadowOf(photo).clickMenuItem(R.id.menuDownload);
            assertEquals("a b.jpg 을(를) 다운로드 하시겠습니까?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            TestApp.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
            DownloadManager.Request request = TestApp.lastDownload();
            assertEquals(new File(GPDefine.storageDir, "a b.jpg").getPath(), shadowOf(request).getDestination().getPath());

            // While the first request is still pending, a second click only shows the downloading
            // toast.
            shadowOf(photo).clickMenuItem(R.id.menuDownload);
            assertEquals(photo.getString(R.string.downloading), ShadowToast.getTextOfLatestToast());
            // One that ends while the viewer is away no longer blocks the next.
            photo.onPause();
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            photo.onResume();
            // Reset so the next assertion sees only a dialog opened by this click.
            ShadowAlertDialog.reset();
            shadowOf(photo).clickMenuItem(R.id.menuDownload);
            assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
            TestApp.deliver(photo, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            assertEquals(photo.getString(R.string.down_success), ShadowToast.getTextOfLatestToast());
            // The media scan request is expected to be the first broadcast the application sent.
            Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
            assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
            // Directory and name are joined with no separator added, so storageDir must end with
            // one.
            assertEquals("file://" + GPDefine.storageDir + "a b.jpg", scan.getDataString());

            // An empty last segment, "..", and its percent-encoded form "%2E%2E" must each give no
            // confirm dialog. Passing the name as the assertion message tells which one failed.
            for (String rejected : new String[] {"", "..", "%2E%2E"}) {
                ShadowAlertDialog.reset();
                shadowOf(open(base + rejected)).clickMenuItem(R.id.menuDownload);
                assertNull(rejected, ShadowAlertDialog.getLatestAlertDialog());
            }
        }
    }

    @Test
    public void drawnSignatureIsSavedAsJpeg() {
        ActSign sign = Robolectric.buildActivity(ActSign.class).setup().get();
        // The drawing pad is the first child of the content frame, so the activity is expected to
        // set it as its whole content view.
        View pad = ((ViewGroup) sign.findViewById(android.R.id.content)).getChildAt(0);
        // One stroke: down at (10,10), move to (80,60) at 10 ms, up at (120,40) at 20 ms.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, 40, 0));
        shadowOf(sign).clickMenuItem(R.id.menuDownload);
        assertEquals(1, saved().length);
        // The name is expected to be "sign_", then digits, then ".jpg"; length > 0 shows the
        // bitmap was really written.
        assertTrue(saved()[0].getName().matches("sign_\\d+\\.jpg"));
        assertTrue(saved()[0].length() > 0);
        assertTrue(sign.isFinishing());
    }
}
