/*
 * Converts dp to pixels, e.g. 10 dp at density 1.5 gives (int) 15.5 = 15.
 */
package us.renlavex.tasker.utils;

import android.content.Context;

public class ViewUtils {

    /** Rounds to the nearest pixel, as BaseActivity.dp2px. */
    public static int convertDPtoPixel(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
