package com.ixrivan.imaiosecaseviewerandroid.cell;

import com.ixrivan.imaiosecaseviewerandroid.R;

/**
 * The color of the cells to display
 */
public enum ColorBorderCell {
    /**
     * No color
     */
    NONE(-1, -1, -1, -1, -1, false),

    /**
     * Blue cell color
     */
    BLUE(R.drawable.blue_corner, R.drawable.blue_corner_active, R.color.borderBlue, 0, R.drawable.blue_color_circle, false),

    /**
     * Red cell color
     */
    RED(R.drawable.red_corner, R.drawable.red_corner_active, R.color.borderRed, 3, R.drawable.red_color_circle, false),

    /**
     * Green cell color
     */
    GREEN(R.drawable.green_corner, R.drawable.green_corner_active, R.color.borderGreen, 2, R.drawable.green_color_circle, false),

    /**
     * Yellow cell color
     */
    YELLOW(R.drawable.yellow_corner, R.drawable.yellow_corner_active, R.color.borderYellow, 1, R.drawable.yellow_color_circle, false),

    /**
     * Axial view
     */
    AXIAL(R.drawable.axial_corner, R.drawable.axial_corner_active, R.color.colorAxial, 0, R.drawable.axial_color_circle, true),

    /**
     * Sagittal view
     */
    SAGITTAL(R.drawable.sagittal_corner, R.drawable.sagittal_corner_active, R.color.colorSagittal, 1, R.drawable.sagittal_color_circle, true),

    /**
     * Coronal view
     */
    CORONAL(R.drawable.coronal_corner, R.drawable.coronal_corner_active, R.color.colorCoronal, 2, R.drawable.coronal_color_circle, true);

    /**
     * The drawable and color ids to display
     */
    private int drawableId, activeDrawableId, colorId, circleDrawableId;

    /**
     * The position in the list
     */
    private int position;

    /**
     * Is for mpr cell or not
     */
    private boolean isMpr;

    /**
     * Constructor
     *
     * @param drawableId return the id of the drawable to display
     * @param activeDrawableId return the id of the active drawable to display
     * @param colorId return the id of the color
     * @param position the position in the list
     * @param circleDrawableId the id of the circle drawable
     * @param isMpr is for mpr cell or not
     */
    ColorBorderCell(int drawableId, int activeDrawableId, int colorId, int position, int circleDrawableId, boolean isMpr) {
        this.drawableId =drawableId;
        this.activeDrawableId = activeDrawableId;
        this.colorId = colorId;
        // Position order is BLUE 0, YELLOW 1, GREEN 2, RED 3, which is not the declaration order.
        // The MPR views use 0 to 2.
        this.position = position;
        this.circleDrawableId = circleDrawableId;
        this.isMpr = isMpr;
    }

    /**
     * Return the id of the drawable to display
     */
    public int getDrawableId() {
        return drawableId;
    }

    /**
     * Return the id of the active drawable to display
     */
    public int getActiveDrawableId() {
        return activeDrawableId;
    }

    /**
     * Return the id of the color
     */
    public int getColorId() {
        return colorId;
    }

    public int getCircleDrawableId() {
        return circleDrawableId;
    }

    public int getPosition() {
        return position;
    }

    public static ColorBorderCell getFromPosition(int position, boolean isMpr) {
        // Positions repeat between the two sets (BLUE and AXIAL are both 0), so isMpr is needed to
        // choose. NONE has position -1 and isMpr false, so (-1, false) also yields NONE.
        for (ColorBorderCell type : ColorBorderCell.values()) {
            if (isMpr == type.isMpr && type.position == position) {
                return type;
            }
        }

        return NONE;
    }

    public static ColorBorderCell getFromColorId(int colorId) {
        // The first match in declaration order wins. NONE is first, so a colorId of -1 returns
        // NONE, as does any unknown id.
        for (ColorBorderCell type : ColorBorderCell.values()) {
            if (type.colorId == colorId) {
                return type;
            }
        }

        return NONE;
    }

    public static ColorBorderCell getFromDrawableId(int drawableId) {
        // Same lookup by drawable: -1 or an unknown id gives NONE.
        for (ColorBorderCell type : ColorBorderCell.values()) {
            if (type.drawableId == drawableId) {
                return type;
            }
        }

        return NONE;
    }

}
