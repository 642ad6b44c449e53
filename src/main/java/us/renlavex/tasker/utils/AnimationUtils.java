/*
 * View animation helper that builds and starts a horizontal shake.
 */
package us.renlavex.tasker.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

public class AnimationUtils {

    /** Shakes the view sideways (three swings of 10 dp) over the given time. */
    public static void shakeAnimationView(Context context, View view, int durationMs) {
        TranslateAnimation shake = new TranslateAnimation(0, ViewUtils.convertDPtoPixel(context, 10), 0, 0);
        shake.setDuration(durationMs);
        // A sine cycle interpolator swings the offset between -10 dp and +10 dp three times and
        // ends back at 0.
        shake.setInterpolator(new CycleInterpolator(3));
        view.startAnimation(shake);
    }
}
