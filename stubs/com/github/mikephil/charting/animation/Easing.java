// A small replacement for MPAndroidChart's Easing, written for this project.
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public class Easing {

    /** Maps the elapsed fraction (0..1) of an animation to its eased fraction. */
    public interface EasingFunction extends TimeInterpolator {
    }

    public static final EasingFunction Linear = input -> input;

    public static final EasingFunction EaseInSine = input -> 1f - (float) Math.cos(input * Math.PI / 2d);
}
