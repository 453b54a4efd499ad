/*
 * Anatomical plane of a series: axial, sagittal, coronal, or UNKNOWN.
 */
package com.ixrivan.imaiosecaseviewerandroid.dicom;

public enum SerieOrientation {
    UNKNOWN,
    AXIAL,
    SAGITTAL,
    CORONAL
}
