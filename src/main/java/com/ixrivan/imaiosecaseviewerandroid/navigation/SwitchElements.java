/*
 * Contract for toggleable elements exposing an id, active state, and active and inactive
 * drawables.
 */
package com.ixrivan.imaiosecaseviewerandroid.navigation;

public interface SwitchElements {
    public int getDrawableID();
    public int getId();
    public boolean isActive();
    public void setActive(boolean active);
    public int getDrawableInactiveID();
}
