/*
 * Fills the screen with the splash picture, cropped to cover it, and closes itself after 1500 ms.
 */
package kr.co.belsavia.gpgh;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

/** Splash screen over ActMain: shows the splash picture, then closes itself. */
public class ActSplash extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView splash = new ImageView(this);
        splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splash.setImageResource(R.mipmap.splash);
        setContentView(splash);

        // The Handler posts to the looper of the thread that runs onCreate, which is the main
        // thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 1500);
    }
}
