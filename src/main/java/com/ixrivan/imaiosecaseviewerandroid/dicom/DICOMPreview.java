/*
 * Serializable thumbnail entry for a series list, holding a bitmap, series ids, a border color
 * cell, a file count and an active flag. Bitmap is not serializable, so the field is transient and
 * writeObject and readObject carry it as PNG bytes after the default fields.
 */
package com.ixrivan.imaiosecaseviewerandroid.dicom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixrivan.imaiosecaseviewerandroid.cell.ColorBorderCell;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class DICOMPreview implements Serializable {
    public transient Bitmap bitmap;
    public int serieId;
    public String seriesInstance;
    public ColorBorderCell colorBorderCell;
    public int fileCount;
    public boolean active;

    public DICOMPreview(){}

    public DICOMPreview(Bitmap bitmap, int serieId, String seriesInstance, ColorBorderCell colorBorderCell, int fileCount, boolean active){
        this.bitmap = bitmap;
        this.serieId = serieId;
        this.seriesInstance = seriesInstance;
        this.colorBorderCell = colorBorderCell;
        this.fileCount = fileCount;
        this.active = active;
    }

    /**
     * Writes the default fields, then the PNG bytes or null; readObject must read them back in the
     * same order. PNG is lossless, so the quality argument has no effect.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        byte[] bytes = null;
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            bytes = stream.toByteArray();
        }
        out.writeObject(bytes);
    }

    /**
     * A null byte array restores a null bitmap.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        byte[] bytes = (byte[]) in.readObject();
        bitmap = bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
    }
}
