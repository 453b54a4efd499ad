/*
 * Converts dp to whole pixels using display density, rounded: 10dp at 1.5 gives 15.
 */
package fr.ixrivan.imaiospresenterandroid;

import android.content.res.Resources;

public abstract class Utils {
    public static int dp2px(double dpValue, Resources res) {
        return (int) (dpValue * res.getDisplayMetrics().density + 0.5);
    }
}
