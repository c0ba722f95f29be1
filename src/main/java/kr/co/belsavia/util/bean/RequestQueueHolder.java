package kr.co.belsavia.util.bean;

import android.app.ActivityManager;
import android.content.Context;

import b.a.a.n;
import b.a.a.v.k;

public class RequestQueueHolder {
    private static n requestQueue;

    public RequestQueueHolder() {
        super();
    }

    public static n getRequestQueue() {
        if (RequestQueueHolder.requestQueue == null) {
            throw new IllegalStateException("RequestQueue not initialized");
        } else {
            return RequestQueueHolder.requestQueue;
        }
    }

    public static void init(Context context) {
        RequestQueueHolder.requestQueue = b.a.a.v.n.a(context);
        // An eighth of the app's memory class, in kilobytes.
        int cacheSize = (((ActivityManager) context.getSystemService("activity")).getMemoryClass()) * 1048576 / 8;
        new k(RequestQueueHolder.requestQueue, new kr.co.belsavia.util.bean.BitmapLruCache(cacheSize));
    }
}
