package kr.co.belsavia.util.bean;

import android.graphics.Bitmap;

import b.a.a.v.k;

public class BitmapLruCache extends a.b.c.e.g<String, Bitmap> implements k.a_2 {
    public BitmapLruCache(int maxSize) {
        super(maxSize);
    }

    // Entry size in kilobytes.
    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
    }
}
