/*
 * Draws a scan overlay. onSizeChanged computes a square frame from the view width and the scale,
 * then reports its edges to the listener in a posted message. onDraw shades the area outside the
 * frame, outlines it, marks its four corners and writes the prompt lines below it. The setters
 * only store values and none of them calls invalidate, so changes show on the next draw.
 */
package com.gizwits.scanlibrary.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.gizwits.scanlibrary.zxing.util.ChangeDrawableColor;

/**
 * 扫描框：半透明遮罩、方框、四角和提示文字
 */
public class ViewfinderView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private FinderViewInitListener listener;
    private String[] promptText = {"将二维码放入框内，即可自动扫描"};
    private int cornerColor, describeColor, fontSize, lineSpacing;
    /**
     * Frame side as a fraction of the view width.
     */
    private float scale = 0.5f;
    /**
     * Frame edges in view pixels, set by onSizeChanged and read by onDraw; all are zero until the
     * first layout.
     */
    private int l, r, t, b;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * 2: 二维码 (方框)，本界面只用这一种
     */
    public void setType(int type) {
    }

    public void setFinderViewInitListener(FinderViewInitListener listener) {
        this.listener = listener;
    }

    public void setPromptText(String[] promptText) {
        this.promptText = promptText;
    }

    public void setCornerColor(String color) {
        cornerColor = ChangeDrawableColor.parseStrColor(color);
    }

    public void setCornerColor(int color) {
        cornerColor = color;
    }

    public void setDescribeColor(int color) {
        describeColor = color;
    }

    public void setDescribeFontSize(int size) {
        fontSize = size;
    }

    public void setDescribleLineSpacing(int spacing) {
        lineSpacing = spacing;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Example: width 1080, height 1920 and scale 0.5 give size 540, l 270, r 810, t 460, b
        // 1000, so the frame sits a third of the spare height from the top rather than centred.
        int size = (int) (w * scale);
        l = (w - size) / 2;
        r = l + size;
        t = (h - size) / 3;
        b = t + size;
        // after this layout pass: the listener lays out other views by the frame
        post(new Runnable() {
            @Override
            public void run() {
                // The edges are read when the posted message runs, so they are those of the latest
                // size change.
                listener.initComplete(l, r, t, b);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        paint.setColor(0x99000000);
        // Four rectangles tile everything outside the frame: full-width bands above and below it,
        // and side strips between t and b.
        canvas.drawRect(0, 0, w, t, paint);
        canvas.drawRect(0, t, l, b, paint);
        canvas.drawRect(r, t, w, b, paint);
        canvas.drawRect(0, b, w, h, paint);
        paint.setColor(0x80FFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(l, t, r, b, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(cornerColor);
        // Each corner mark is an L of two bars, with length c (an eighth of the frame side) and
        // thickness s (a fifth of c); a 540-pixel frame gives 67.5 by 13.5.
        float c = (r - l) / 8f, s = c / 5;
        for (int i = 0; i < 4; i++) {
            // i runs top-left, top-right, bottom-left, bottom-right; right and bottom bars are
            // shifted inward by their length or thickness so they stay inside the frame.
            boolean left = i % 2 == 0, top = i < 2;
            float x = left ? l : r - c, y = top ? t : b - s;
            canvas.drawRect(x, y, x + c, y + s, paint);
            x = left ? l : r - s;
            y = top ? t : b - c;
            canvas.drawRect(x, y, x + s, y + c, paint);
        }
        paint.setColor(describeColor);
        paint.setTextSize(fontSize);
        float y = b;
        for (String line : promptText) {
            // Each baseline steps down by spacing plus font size, so even the first line sits one
            // full step below the frame.
            y += lineSpacing + fontSize;
            canvas.drawText(line, w / 2f, y, paint);
        }
    }
}
