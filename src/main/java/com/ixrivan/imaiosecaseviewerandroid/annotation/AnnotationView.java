/*
 * Common image-view base class for ArrowView and EllipseView.
 */
package com.ixrivan.imaiosecaseviewerandroid.annotation;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

public class AnnotationView extends AppCompatImageView {

    public AnnotationView(Context context) {
        super(context);
    }
}
