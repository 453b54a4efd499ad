/*
 * Puts an arrow button at the end of a toolbar that opens or closes the end drawer when tapped,
 * and redraws the arrow as the drawer moves. Every drawer event and syncState go through
 * setPosition, which sets the arrow's progress, its flip and the button's spoken description
 * together. The arrow follows the drawer only after the caller registers this object on the
 * DrawerLayout, and syncState is needed to match a drawer that is already open.
 */
package com.ixrivan.imaiosecaseviewerandroid.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Drawer toggle for a drawer at the end side: an arrow button at the end of the toolbar that opens
 * and closes the drawer at GravityCompat.END and follows its slide.
 */
public class EndDrawerToggle implements DrawerLayout.DrawerListener {

    private final DrawerLayout drawerLayout;
    private final DrawerArrowDrawable arrowDrawable;
    private final AppCompatImageButton toggleButton;
    private final String openDrawerContentDesc;
    private final String closeDrawerContentDesc;

    public EndDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                           @StringRes int openDrawerContentDescRes, @StringRes int closeDrawerContentDescRes) {
        this.drawerLayout = drawerLayout;
        this.openDrawerContentDesc = activity.getString(openDrawerContentDescRes);
        this.closeDrawerContentDesc = activity.getString(closeDrawerContentDescRes);

        arrowDrawable = new DrawerArrowDrawable(toolbar.getContext());
        arrowDrawable.setDirection(DrawerArrowDrawable.ARROW_DIRECTION_END);

        // Styled as the toolbar's navigation button; the end gravity in its layout params puts it
        // at the trailing edge, vertically centred.
        toggleButton = new AppCompatImageButton(toolbar.getContext(), null,
                androidx.appcompat.R.attr.toolbarNavigationButtonStyle);
        toolbar.addView(toggleButton, new Toolbar.LayoutParams(GravityCompat.END | Gravity.CENTER_VERTICAL));
        toggleButton.setImageDrawable(arrowDrawable);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    public void syncState() {
        setPosition(drawerLayout.isDrawerOpen(GravityCompat.END) ? 1f : 0f);
    }

    private void toggle() {
        int lockMode = drawerLayout.getDrawerLockMode(GravityCompat.END);
        // isDrawerVisible is true while the drawer is even partly shown, so a tap during a slide
        // closes it; a drawer locked open is not closed here, and one locked closed is not opened.
        if (drawerLayout.isDrawerVisible(GravityCompat.END) && lockMode != DrawerLayout.LOCK_MODE_LOCKED_OPEN)
            drawerLayout.closeDrawer(GravityCompat.END);
        else if (lockMode != DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            drawerLayout.openDrawer(GravityCompat.END);
    }

    private void setPosition(float position) {
        // The flip changes only at the two ends, so during a slide the arrow keeps the orientation
        // it had when the slide began.
        if (position == 1f) arrowDrawable.setVerticalMirror(true);
        else if (position == 0f) arrowDrawable.setVerticalMirror(false);
        arrowDrawable.setProgress(position);
        // The description reads "close" only at a full open; any partial position, 0.3 say, keeps
        // the "open" text.
        toggleButton.setContentDescription(position == 1f ? closeDrawerContentDesc : openDrawerContentDesc);
    }

    @Override
    public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
        setPosition(Math.min(1f, Math.max(0f, slideOffset)));
    }

    @Override
    public void onDrawerOpened(@NonNull View drawerView) {
        setPosition(1f);
    }

    @Override
    public void onDrawerClosed(@NonNull View drawerView) {
        setPosition(0f);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
}
