/*
 * Lists the screen layout choices as SwitchElements, each with an id from 1 to 6 and icon
 * resources. listByNumberOfSeries picks the prefix of these layouts that suits a given number of
 * series. Each layout uses the same drawable for its active and inactive state.
 */
package com.ixrivan.imaiosecaseviewerandroid.navigation;

import com.ixrivan.imaiosecaseviewerandroid.R;

public enum SwitchLayoutsElements implements SwitchElements {
    ONE(1, R.drawable.l1, R.drawable.l1, true),
    TWO_HORIZONTAL(2,R.drawable.l2h,R.drawable.l2h, true ),
    TWO_VERTICAL(3,R.drawable.l2v,R.drawable.l2v, true ),
    THREE_HORIZONTAL(4,R.drawable.l3h,R.drawable.l3h, true ),
    THREE_VERTICAL(5,R.drawable.l3v,R.drawable.l3v, true ),
    FOUR(6, R.drawable.l4,R.drawable.l4, true );

    /**
     * Public, non-final tag string for this group of switch elements.
     */
    public static String identifier = "LAYOUTS";

    private int id;
    private int drawableID;
    private int drawableInactiveID;
    /**
     * Enum constants are single shared instances, so setActive changes the state everywhere this
     * constant is used.
     */
    private boolean active;

    SwitchLayoutsElements(int id, int drawableID, int drawableInactiveID, boolean active){
        this.id = id;
        this.drawableID = drawableID;
        this.drawableInactiveID = drawableInactiveID;
        this.active = active;
    }

    public int getId(){
        return this.id;
    }
    public int getDrawableID(){
        return this.drawableID;
    }
    public int getDrawableInactiveID(){
        return this.drawableInactiveID;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active){
        this.active = active;
    }

    /**
     * Returns a new array on each call, ordered by id, so ids run 1..n as SwitchElementsAdapter
     * expects.
     */
    public static SwitchLayoutsElements[] listByNumberOfSeries(int series){

        SwitchLayoutsElements[] list;

        // Counts above 4 are clamped, so for example 7 series yields all six layouts.
        if(series > 4){
            series = 4;
        }

        switch (series) {
            case 1:
                list = new SwitchLayoutsElements[]{ONE};
                break;
            case 2:
                list = new SwitchLayoutsElements[]{ONE, TWO_HORIZONTAL, TWO_VERTICAL};
                break;
            case 3:
                list = new SwitchLayoutsElements[]{ONE, TWO_HORIZONTAL, TWO_VERTICAL, THREE_HORIZONTAL, THREE_VERTICAL};
                break;
            case 4:
                list = new SwitchLayoutsElements[]{ONE, TWO_HORIZONTAL, TWO_VERTICAL, THREE_HORIZONTAL, THREE_VERTICAL, FOUR};
                break;
            // Zero or negative counts yield an empty array.
            default:
                list = new SwitchLayoutsElements[]{};
                break;
        }
        return list;
    }
}
