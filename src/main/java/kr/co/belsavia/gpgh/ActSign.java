/*
 * Lets the user sign with a finger and saves the signature as a picture. Touch events on SignView
 * add to one Path, which onDraw strokes, so every stroke stays on screen until the activity ends.
 * The download menu item renders the view into a bitmap of its current size, hands the bitmap to
 * GPDefine.saveJpeg and closes the screen.
 */
package kr.co.belsavia.gpgh;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

/** 서명: the user draws a signature with a finger; the save item stores it as a JPEG. */
public class ActSign extends AppCompatActivity {
    private SignView signView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(GPDefine.createIconText("서명"));

        signView = new SignView(this);
        setContentView(signView);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.download, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home: finish(); break;
            case R.id.menuDownload: {
                // The bitmap takes the view's size at the moment of the tap. draw paints the white
                // background before the path, so the JPEG comes out with black ink on white.
                Bitmap bitmap = Bitmap.createBitmap(signView.getWidth(), signView.getHeight(), Bitmap.Config.ARGB_8888);
                signView.draw(new Canvas(bitmap));
                // The file name is "sign_" followed by the current time in milliseconds, which
                // saveJpeg turns into storageDir + name + ".jpg".
                GPDefine.saveJpeg(bitmap, "sign_" + System.currentTimeMillis());
                // The screen closes even when the save fails, because saveJpeg only logs an
                // IOException.
                finish();
            }
        }
        // Returns true for every item, including ones neither case handles.
        return true;
    }

    /** Draws each finger stroke as a line on white. */
    private static class SignView extends View {
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignView(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            // The width is in pixels.
            paint.setStrokeWidth(6);
        }

        @Override protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // A press starts a new subpath, so separate strokes are not joined. Every other
            // action, including move, up and cancel, extends the current line to the new point.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(event.getX(), event.getY());
            } else {
                path.lineTo(event.getX(), event.getY());
            }
            invalidate();
            // Returning true keeps the rest of the gesture coming to this view.
            return true;
        }
    }
}
