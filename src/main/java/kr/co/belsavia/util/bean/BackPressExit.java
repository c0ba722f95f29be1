/*
 * Implements a two-press exit: the first back press shows a short toast and opens a two-second
 * window, and a second press inside that window cancels the toast and finishes the activity.
 */
package kr.co.belsavia.util.bean;

import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import kr.co.belsavia.gpgh.R;

// Finishes the activity when back is pressed twice within two seconds.
public class BackPressExit {
	private AppCompatActivity activity;
	private long lastBackPressTime;
	private Toast toast;

	public BackPressExit(AppCompatActivity activity) {
		this.activity = activity;
		this.lastBackPressTime = 0L;
	}

	private boolean isExpired() {
		return System.currentTimeMillis() > lastBackPressTime + 2000L;
	}

	private boolean isWithinWindow() {
		return System.currentTimeMillis() <= lastBackPressTime + 2000L;
	}

	private void finishActivity() {
		activity.finish();
	}

	public void onBackPressed() {
		// Example: a press at 10000 ms stores 10000, a press at 11500 ms falls within 12000 and
		// finishes, and a press at 12500 ms restarts the window instead.
		if (isExpired()) {
			lastBackPressTime = System.currentTimeMillis();
			toast = (Toast.makeText(activity, R.string.btn_back,
					Toast.LENGTH_SHORT));
			toast.show();
			return;
		}
		if (isWithinWindow()) {
			toast.cancel();
			finishActivity();
			return;
		}
	}
}
