/*
 * Fixed palette of drawing colors. Each constant pairs a numeric id, used by layout attributes and
 * lookups, with an Android color resource that views resolve when they draw.
 */
package fr.ixrivan.imaiospresenterandroid.paint;

import fr.ixrivan.imaiospresenterandroid.R;

public enum ColorPaintTool {

    BLUE(1, R.color.drawBlue),
    PURPLE(2, R.color.drawPurple),
    RED(3, R.color.drawRed),
    ORANGE(4, R.color.drawOrange),
    YELLOW(5, R.color.drawYellow),
    GREEN(6, R.color.drawGreen),
    WHITE(7, R.color.white),
    BLACK(8, R.color.black);

    private int id;
    private int colorResourceId;

    ColorPaintTool(int id, int colorResourceId) {
        this.id = id;
        this.colorResourceId = colorResourceId;
    }

    public int getId() {
        return id;
    }

    /**
     * Scans values() in order and returns null for any id outside 1 to 8, such as the default 0
     * used when a layout attribute is missing.
     */
    public static ColorPaintTool getById(int id){
        for (ColorPaintTool ct : values()){
            if(ct.id == id) return ct;
        }
        return null;
    }

    public int getColorResourceId() {
        return colorResourceId;
    }
}
