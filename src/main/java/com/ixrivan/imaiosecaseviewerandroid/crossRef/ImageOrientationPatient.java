package com.ixrivan.imaiosecaseviewerandroid.crossRef;

import java.io.Serializable;

/**
 * DICOM Image Orientation (Patient): x = row direction cosines, y = column direction cosines.
 * Equal by value (Vector3 compares with a small tolerance).
 */
public class ImageOrientationPatient implements Serializable {

    public Vector3 x;
    public Vector3 y;

    public ImageOrientationPatient(Vector3 x, Vector3 y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ImageOrientationPatient))
            return false;
        ImageOrientationPatient iop = (ImageOrientationPatient) o;
        return x.equals(iop.x) && y.equals(iop.y);
    }

    @Override
    public int hashCode() {
        return x.hashCode() * 31 + y.hashCode();
    }
}
