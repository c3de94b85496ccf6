/*
 * Maps a fraction from 0 to 1 onto an eight-stop colour bar by finding the segment that holds it
 * and blending each ARGB channel linearly between that segment's two stops.
 */
package com.pelradex.idea.silencelaunch.utils;

import android.graphics.Color;

/**
 * 颜色工具，提供颜色条的颜色
 */
public class ColorUtil {

    /**
     * 颜色条上的颜色，从左到右
     */
    public static final int[] COLOR_BAR_COLORS = {
            Color.WHITE,
            Color.RED,
            Color.YELLOW,
            Color.GREEN,
            Color.CYAN,
            Color.BLUE,
            Color.MAGENTA,
            Color.BLACK
    };

    /**
     * 颜色条上各颜色的位置，取值为[0, 1]，与{@link #COLOR_BAR_COLORS}一一对应
     */
    public static final float[] COLOR_BAR_POSITIONS = {
            0f,
            1f / 7,
            2f / 7,
            3f / 7,
            4f / 7,
            5f / 7,
            6f / 7,
            1f
    };

    /**
     * 获取颜色条上某一位置的颜色
     *
     * @param fraction 位置，取值为[0, 1]，超出时取两端
     * @return 该位置的颜色
     */
    public static int getColor(float fraction) {
        // Clamping keeps the segment search in range: -0.5 becomes 0 and 2 becomes 1.
        fraction = Math.max(0f, Math.min(1f, fraction));
        int i = 1;
        // Stops at the first stop not below the fraction, and never past the last; for 0.5 it
        // passes 1/7, 2/7 and 3/7 and ends with i = 4.
        while (i < COLOR_BAR_POSITIONS.length - 1 && fraction > COLOR_BAR_POSITIONS[i]) {
            i++;
        }
        // Linear blend, channel by channel, between the two colours around the position.
        float start = COLOR_BAR_POSITIONS[i - 1];
        // f is the place within the segment: for 0.5, (0.5 - 3/7) / (1/7) is 0.5, halfway from
        // green to cyan.
        float f = (fraction - start) / (COLOR_BAR_POSITIONS[i] - start);
        int from = COLOR_BAR_COLORS[i - 1];
        int to = COLOR_BAR_COLORS[i];
        return Color.argb(
                blend(Color.alpha(from), Color.alpha(to), f),
                blend(Color.red(from), Color.red(to), f),
                blend(Color.green(from), Color.green(to), f),
                blend(Color.blue(from), Color.blue(to), f));
    }

    private static int blend(int from, int to, float f) {
        return Math.round(from + (to - from) * f);
    }
}
