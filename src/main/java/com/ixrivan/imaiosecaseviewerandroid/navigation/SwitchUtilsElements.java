/*
 * Lists the viewer tools (layer list, contrast and luminosity, ruler, protractor) as
 * SwitchElements with ids 1 to 4, an active icon and a separate inactive icon. Each tool can be
 * looked up by id, and LIST serves as the base tool.
 */
package com.ixrivan.imaiosecaseviewerandroid.navigation;

import com.ixrivan.imaiosecaseviewerandroid.R;

public enum SwitchUtilsElements implements SwitchElements {
    LIST(1, R.drawable.layers, R.drawable.layers_inactive, true),
    CONTRAST_LUMINOSITY(2,R.drawable.screen_brightness, R.drawable.screen_brightness_inactive, true),
    RULER(3,R.drawable.ruler, R.drawable.ruler_inactive, true),
    PROTRACTOR(4, R.drawable.protractor, R.drawable.protractor_inactive, true);

    public static String identifier = "UTILS";

    private int id;
    private int drawableID;
    private int drawableInactiveID;
    /**
     * Enum constants are single shared instances, so toggling active here is seen by every holder
     * of the constant.
     */
    private boolean active;

    SwitchUtilsElements(int id, int drawableID, int drawableInactiveID, boolean active){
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
     * Scans the values linearly, so getById(3) returns RULER. Any id outside 1..4, such as 0,
     * returns null, and callers must handle that.
     */
    public static SwitchUtilsElements getById(int id){
        for(SwitchUtilsElements sue : SwitchUtilsElements.values()){
            if(sue.id == id){
                return sue;
            }
        }
        return null;
    }

    /**
     * Always returns LIST, whose id is 1.
     */
    public static SwitchUtilsElements getBaseUtil(){
        return SwitchUtilsElements.LIST;
    }
}
