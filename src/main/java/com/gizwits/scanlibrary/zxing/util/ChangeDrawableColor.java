/*
 * Colour helpers: one parses a colour string with a fallback, the other returns a tinted wrapper
 * around a drawable.
 */
package com.gizwits.scanlibrary.zxing.util;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.core.graphics.drawable.DrawableCompat;

public class ChangeDrawableColor {

    /**
     * "#RRGGBB" 或 "#AARRGGBB"；没有颜色时为默认青色 (R.color.text_cyan)
     */
    public static int parseStrColor(String color) {
        // Null or empty input gives opaque 0xFF00BCD4; any other malformed string makes
        // Color.parseColor throw.
        return TextUtils.isEmpty(color) ? 0xFF00BCD4 : Color.parseColor(color);
    }

    public static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        // mutate() gives this drawable its own state, so the tint does not reach other drawables
        // loaded from the same resource.
        Drawable wrapped = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(wrapped, colors);
        return wrapped;
    }
}
