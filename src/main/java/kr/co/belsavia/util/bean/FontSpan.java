/*
 * Applies a typeface loaded from the app's assets/font folder to spanned text. Loaded typefaces
 * are shared through a static cache of up to twelve entries keyed by file name.
 */
package kr.co.belsavia.util.bean;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class FontSpan extends MetricAffectingSpan {
	private static LruCache<String, Typeface> typefaceCache;
	private Typeface typeface;

	static {
		typefaceCache = new LruCache<String, Typeface>(12);
	}

	public FontSpan(Context context, String s) {
		this.typeface = typefaceCache.get(s);
		// On a miss the font is read once from assets and cached, and later spans with the same
		// name reuse it.
		if (this.typeface == null) {
			this.typeface = Typeface.createFromAsset(context
					.getApplicationContext().getAssets(),
					String.format("font/%s", s));
			typefaceCache.put(s, this.typeface);
		}
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		tp.setTypeface(this.typeface);
		// Draw and measure states set the same typeface so that text is measured as it is drawn,
		// and the OR keeps the paint's existing flags.
		tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		p.setTypeface(this.typeface);
		p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
