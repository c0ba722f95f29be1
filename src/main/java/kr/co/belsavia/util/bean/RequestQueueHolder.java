/*
 * Keeps one process-wide Volley request queue in a static field. init must run before
 * getRequestQueue, which throws IllegalStateException otherwise, and each later init replaces the
 * queue.
 */
package kr.co.belsavia.util.bean;

import android.app.ActivityManager;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class RequestQueueHolder {
    private static RequestQueue requestQueue;

    public RequestQueueHolder() {
        super();
    }

    public static RequestQueue getRequestQueue() {
        if (RequestQueueHolder.requestQueue == null) {
            throw new IllegalStateException("RequestQueue not initialized");
        } else {
            return RequestQueueHolder.requestQueue;
        }
    }

    public static void init(Context context) {
        RequestQueueHolder.requestQueue = Volley.newRequestQueue(context);
        // An eighth of the app's memory class, in kilobytes.
        int cacheSize = (((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass()) * 1048576 / 8;
        // With a memory class of 64 the size passed to BitmapLruCache is 64 * 1048576 / 8 =
        // 8388608.
        new ImageLoader(RequestQueueHolder.requestQueue, new BitmapLruCache(cacheSize));
    }
}
