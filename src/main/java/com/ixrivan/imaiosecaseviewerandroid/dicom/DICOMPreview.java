package com.ixrivan.imaiosecaseviewerandroid.dicom;

import android.graphics.Bitmap;

import com.ixrivan.imaiosecaseviewerandroid.cell.ColorBorderCell;

import java.io.Serializable;

/**
 * Thumbnail and summary of one series, with its border color and file count.
 */
public class DICOMPreview implements Serializable {
    public Bitmap bitmap;
    public int serieId;
    public String seriesInstance;
    public ColorBorderCell colorBorderCell;
    public int fileCount;
    public boolean active;

    /**
     * Leaves every field at its default: null bitmap, zero count, inactive.
     */
    public DICOMPreview(){}

    public DICOMPreview(Bitmap bitmap, int serieId, String seriesInstance, ColorBorderCell colorBorderCell, int fileCount, boolean active){
        this.bitmap = bitmap;
        this.serieId = serieId;
        this.seriesInstance = seriesInstance;
        this.colorBorderCell = colorBorderCell;
        this.fileCount = fileCount;
        this.active = active;
    }
}
