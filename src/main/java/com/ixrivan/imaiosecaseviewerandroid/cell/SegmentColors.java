package com.ixrivan.imaiosecaseviewerandroid.cell;

import com.ixrivan.imaiosecaseviewerandroid.R;

/**
 * The color of the segment cells to display
 */
public enum SegmentColors {
    /**
     * Blue cell color
     */
    BLUE(R.color.borderBlue),

    /**
     * Green cell color
     */
    GREEN(R.color.borderGreen),

    /**
     * Yellow cell color
     */
    YELLOW(R.color.borderYellow),

    /**
     * Red cell color
     */
    RED(R.color.borderRed);

    public int colorId;

    SegmentColors(int colorId) {
        this.colorId = colorId;
    }

    /**
     * Cycles BLUE → GREEN → YELLOW → RED → BLUE. Any id outside these four restarts at BLUE.
     */
    public static SegmentColors getNextColor(int colorId) {
        if (colorId == BLUE.colorId ) {
            return GREEN;
        }

        if (colorId == GREEN.colorId ) {
            return YELLOW;
        }

        if (colorId == YELLOW.colorId ) {
            return RED;
        }

        return BLUE;
    }
}
