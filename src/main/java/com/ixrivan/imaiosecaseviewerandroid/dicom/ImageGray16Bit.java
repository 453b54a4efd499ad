/*
 * Stores an int pixel array and hands out copies, so callers can change the returned pixels
 * without altering the stored ones; a null array is returned as null.
 */
package com.ixrivan.imaiosecaseviewerandroid.dicom;

import java.util.Arrays;

public class ImageGray16Bit {
    private int[] originalImageData = null;

    /**
     * Keeps the caller's array itself, not a copy, so later writes by the caller show through.
     */
    public void setOriginalImageData(int[] imageData) {
        this.originalImageData = imageData;
    }

    public int[] getOriginalImageData() throws OutOfMemoryError {
        if (this.originalImageData == null) {
            return this.originalImageData;
        }
        try {
            return cloneArray(this.originalImageData);
        } catch (OutOfMemoryError ex) {
            throw ex;
        }
    }

    private int[] cloneArray(int[] pixelValues) {
        // request a garbage collection first when free memory looks too low for the copy
        Runtime runtime = Runtime.getRuntime();
        long availableMem = runtime.freeMemory();
        if (availableMem < pixelValues.length) System.gc();

        return Arrays.copyOf(pixelValues, pixelValues.length);
    }
}
