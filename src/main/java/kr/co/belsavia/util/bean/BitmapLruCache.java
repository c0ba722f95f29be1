/*
 * Adapts the support LruCache to Volley's ImageLoader cache interface, keying bitmaps by URL and
 * weighing each by its pixel memory rather than counting entries.
 */
package kr.co.belsavia.util.bean;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    // Entry size in kilobytes.
    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // A 100x200 ARGB_8888 bitmap has 400 row bytes, so 400 * 200 / 1024 = 78; maxSize must be
        // given in the same unit.
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
