/*
 * Builds a signature pad in code: a white drawing view sized from the display, above a row of
 * three equal-width buttons. All of them share one Path and one Paint. Touches extend the path and
 * redraw the view. Clear resets the path, cancel only dismisses, and OK renders the path
 * off-screen before dismissing.
 */
package com.jalsaro.cordova.plugin.dayinqianming;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

// pad to sign on; OK hands the pad bitmap and the strokes' bitmap (the mark) to the listener
public class WritePadDialog extends Dialog {
    public WritePadDialog(Context context, final DialogListener listener) {
        super(context);
        setTitle("请签名");
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The pad takes 90% of the screen width and half its height, so 1080 by 1920 gives 972 by
        // 960; the same w and h size the bitmap OK renders, so strokes map one to one.
        final int w = dm.widthPixels * 9 / 10, h = dm.heightPixels / 2;
        final Path path = new Path();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8);
        final View pad = new View(context) {
            @Override
            public boolean onTouchEvent(MotionEvent e) {
                // DOWN starts a new subpath so separate strokes are not joined; every other action
                // extends the current one with a line.
                if (e.getAction() == MotionEvent.ACTION_DOWN)
                    path.moveTo(e.getX(), e.getY());
                else
                    path.lineTo(e.getX(), e.getY());
                invalidate();
                // Returning true claims the gesture so the move events keep arriving.
                return true;
            }

            @Override
            protected void onDraw(Canvas canvas) {
                canvas.drawPath(path, paint);
            }
        };
        pad.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(context);
        String[] labels = {"确定", "清除", "取消"};
        for (int i = 0; i < 3; i++) {
            // Button index: 0 is OK, 1 is clear, 2 is cancel, matching labels.
            final int which = i;
            Button b = new Button(context);
            b.setText(labels[i]);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (which == 1) {
                        // Clear keeps the dialog open.
                        path.reset();
                        pad.invalidate();
                        return;
                    }
                    if (which == 0) {
                        // A new ARGB_8888 bitmap starts transparent, so it holds only the strokes,
                        // not the pad's white background.
                        Bitmap all = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        new Canvas(all).drawPath(path, paint);
                        RectF bounds = new RectF();
                        // Example: strokes spanning 100.4 to 300.6 across round out to 100..301,
                        // then grow by the 8-pixel stroke width on each side to 92..309.
                        path.computeBounds(bounds, true);
                        Rect r = new Rect();
                        bounds.roundOut(r);
                        r.inset(-8, -8);
                        // Clipping keeps the crop inside the bitmap; with no strokes the bounds
                        // are empty at the origin, giving an 8 by 8 crop in the corner.
                        r.intersect(0, 0, w, h);
                        listener.refreshActivity(all, Bitmap.createBitmap(all, r.left, r.top, r.width(), r.height()));
                    }
                    dismiss();
                }
            });
            // Width 0 with weight 1 splits the bar evenly; -2 is WRAP_CONTENT for the height.
            bar.addView(b, new LinearLayout.LayoutParams(0, -2, 1));
        }
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Adds the pad at exactly w by h pixels.
        root.addView(pad, w, h);
        root.addView(bar);
        setContentView(root);
    }
}
