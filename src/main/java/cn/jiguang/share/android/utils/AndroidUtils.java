/*
 * Pixel conversion, and a color list whose pressed entry must come before the empty state set,
 * because the empty set matches every state.
 */
package cn.jiguang.share.android.utils;

import android.content.Context;
import android.content.res.ColorStateList;

public final class AndroidUtils {

    private AndroidUtils() {
    }

    public static int dp2px(Context context, int dp) {
        // Adding 0.5 rounds non-negative results to the nearest pixel: 3 dp at density 1.5 gives 5
        // px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static ColorStateList createColorStateList(int normal, int pressed) {
        return new ColorStateList(
                new int[][] {{android.R.attr.state_pressed}, {}},
                new int[] {pressed, normal});
    }
}
