/*
 * Holds the ordered DICOM slices of one series, each read on demand from a zip archive, and turns
 * them into images: single slices directly, and lines through the whole stack for multiplanar
 * views. prepareMpr must run first, since it parses the first and last slices to set size, window,
 * geometry, spacing and order. createChunk then splits the volume into cubes of up to 32 pixels
 * and slices, writes them as cache files and sets the chunk counts. getRow and getColumn read back
 * the chunks crossing one image row or column and stitch them so that each output line covers all
 * slices.
 */
package com.ixrivan.imaiosecaseviewerandroid.dicom;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.ixrivan.imaiosecaseviewerandroid.R;
import com.ixrivan.imaiosecaseviewerandroid.annotation.Annotation;
import com.ixrivan.imaiosecaseviewerandroid.cell.LayoutCellFragment;
import com.ixrivan.imaiosecaseviewerandroid.crossRef.ImageOrientationPatient;
import com.ixrivan.imaiosecaseviewerandroid.crossRef.Vector2;
import com.ixrivan.imaiosecaseviewerandroid.crossRef.Vector3;
import com.ixrivan.imaiosecaseviewerandroid.mpr.MPRIndex;
import com.ixrivan.imaiosecaseviewerandroid.utils.ViewerException;
import com.ixrivan.imaiosecaseviewerandroid.utils.ZipResourceFile;

import edu.uthscsa.ric.volume.formats.jpeg.JPEGLosslessDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * series
 */
public class ClinicalSerie implements Serializable {

    //para los slices podemos ppensar un chunck como una matriz[x, y, z] xyz = width, height, fileList  para el otro caso cubeDimension - chunkSize
    // la dimension 0 indica el row
    // dimension 1 indica cada pixel
    // dimension 2 indica cada slice
    // chunk size en cada dimension
    public boolean isDicom;
    public List<DICOMFile> fileList; // path, wc, ww, intercept, ps
    public String modality;
    public List<Annotation> annotationList;
    public Integer savedWC;
    public Integer savedWW;
    /**
     * Pixel spacing, orientation and position come from the first slice in prepareMpr, while
     * lastIpp holds the last slice's position.
     */
    public Vector2 ps;
    public ImageOrientationPatient iop;
    public Vector3 lastIpp;
    public Vector3 ipp;
    /**
     * Distance between neighbouring slices along the axis that changes most, set by prepareMpr.
     */
    public float sliceSpacing;
    public int width, height, wc, ww, intercept;
    /**
     * Set by prepareMpr from the orientation and the sign of the position change between the first
     * and last slice; left unchanged when the orientation matches none of axial, prone, sagittal
     * or coronal.
     */
    public boolean ordered;
    public Integer currentFileId = null;
    /**
     * Edge length of a cube chunk in pixels and in slices; chunks at the far edges can be smaller.
     */
    private int chunkSize = 32;
    /**
     * Set by prepareMpr; consulted for MPR mode when decoding or reading fails, and given loading
     * progress by createChunk.
     */
    private LayoutCellFragment layoutCellFragment;
    /**
     * Directory of chunk files, set by createChunk and read by loadSpecificChunk.
     */
    private File cacheDir;
    /**
     * Chunk counts along the slice axis, the image width (nbChunkRow) and the image height
     * (nbChunkColumn), each a ceiling division by chunkSize done in createChunk.
     */
    private int nbChunkSlice;
    private int nbChunkRow;
    private int nbChunkColumn;
    /**
     * Updated by getRow and getColumn to the chunk index of the requested row or column.
     */
    private int currentChunkRow;
    private int currentChunkColumn;
    /**
     * Size of the final chunk along slices, width and height: the remainder of the division, or a
     * full chunkSize when the count divides evenly. For example, 100 slices give 100 % 32 = 4.
     */
    private int lastChunkSliceSize;
    private int lastChunkRowSize;
    private int lastChunkColumnSize;
    /**
     * Width, height and slice count of the volume, set at the end of prepareMpr.
     */
    public int[] cubeDimension;

    public ClinicalSerie() {
    }

    /**
     * Stores the given lists by reference; geometry, window and chunk fields keep their defaults
     * until prepareMpr and createChunk run.
     */
    public ClinicalSerie(List<DICOMFile> fileList, String modality, List<Annotation> annotationList, boolean isDicom) {
        this.fileList = fileList;
        this.annotationList = annotationList;
        this.modality = modality;
        this.isDicom = isDicom;
    }

    /**
     * Compute some remaining parameters for MPR
     */
    public void prepareMpr(Context context, LayoutCellFragment layoutCellFragment) throws ViewerException {
        // Kept for getSlice, getSliceRaw, createChunk and loadSpecificChunk, which all call into
        // it.
        this.layoutCellFragment = layoutCellFragment;

        // Only the first and last slices are parsed: the first supplies size, window, intercept
        // and orientation, and the last supplies the end position used for spacing and order.
        DICOMFile firstSlice = fileList.get(0);
        try {
            InputStream stream = new ZipResourceFile(firstSlice.zipFilePath).getInputStream(firstSlice.fileName);
            DICOMHelper.parseInputStream(context, firstSlice, stream);
        } catch (Exception e) {
            // An interrupted read ends the method quietly with the geometry fields unset; any
            // other failure is reported as a zip error.
            if (e instanceof ClosedByInterruptException) {
                return;
            } else {
                throw new ViewerException(context.getResources().getString(R.string.error_zip), e.getMessage(), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);
            }
        }

        DICOMFile lastSlice = fileList.get(fileList.size() - 1);
        try {
            InputStream stream = new ZipResourceFile(lastSlice.zipFilePath).getInputStream(lastSlice.fileName);
            DICOMHelper.parseInputStream(context, lastSlice, stream);
        } catch (Exception e) {
            if (e instanceof ClosedByInterruptException) {
                return;
            } else {
                throw new ViewerException(context.getResources().getString(R.string.error_zip), e.getMessage(), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);
            }
        }
        // The whole series takes the first slice's size and window, and getSlice and the chunk
        // code work from these series-wide values.
        width = firstSlice.width;
        height = firstSlice.height;
        wc = firstSlice.originalwc;
        ww = firstSlice.originalww;
        intercept = firstSlice.intercept;
        ps = firstSlice.ps;
        iop = firstSlice.iop;
        ipp = firstSlice.ipp;
        lastIpp = lastSlice.ipp;

        // Slice spacing comes from the axis with the largest position change between the first and
        // last slice, divided by the gaps between slices. For example, z going from 0 to -99 over
        // 100 slices gives 1. On ties the z difference is used.
        float[] diff = {Math.abs(lastIpp.x - ipp.x), Math.abs(lastIpp.y - ipp.y), Math.abs(lastIpp.z - ipp.z)};
        // Dividing by at least 1 stops a one-slice series from dividing by zero; its spacing is
        // then 0 because the first and last positions coincide.
        int gaps = Math.max(fileList.size() - 1, 1);
        if (diff[0] > diff[1] && diff[0] > diff[2]) {
            sliceSpacing = diff[0] / gaps;
        } else if (diff[1] > diff[0] && diff[1] > diff[2]) {
            sliceSpacing = diff[1] / gaps;
        } else {
            sliceSpacing = diff[2] / gaps;
        }

        float[] ippArr = {ipp.x, ipp.y, ipp.z};
        float[] lastIppArr = {lastIpp.x, lastIpp.y, lastIpp.z};

        // Order compares the first and last positions on the axis normal to the plane: axial and
        // prone count as ordered when z falls, sagittal when x falls, coronal when y rises.
        // Example: axial z from 10 to -89 gives 10 - (-89) = 99 > 0, so ordered is true.
        if (iop.equals(MPRIndex.AXIAL.getIop()) || iop.equals(MPRIndex.PRONE.getIop())) {
            ordered = (ippArr[2] - lastIppArr[2]) > 0;
        } else if (iop.equals(MPRIndex.SAGITTAL.getIop())) {
            ordered = (ippArr[0] - lastIppArr[0]) > 0;
        } else if (iop.equals(MPRIndex.CORONAL.getIop())) {
            ordered = (ippArr[1] - lastIppArr[1]) < 0;
        }

        cubeDimension = new int[]{width, height, fileList.size()};
    }

    /**
     * Return a bitmap corresponding to the slice at <index>
     */
    public Bitmap getSlice(Context context, int sliceIndex, Bitmap output, int wc, int ww, boolean isInverse) throws ViewerException {
        // An out-of-range index yields a blank bitmap of the series size, transparent because a
        // new ARGB_8888 bitmap starts zeroed, instead of an error.
        if (sliceIndex < 0 || sliceIndex >= fileList.size())
            return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        DICOMFile dicomFile = fileList.get(sliceIndex);
        try {
            // Each call reopens the archive and parses the slice again, so no decoded data is kept
            // between calls.
            InputStream stream = new ZipResourceFile(dicomFile.zipFilePath).getInputStream(dicomFile.fileName);
            DICOMHelper.parseInputStream(context, dicomFile, stream);
        } catch (Exception e) {
            // Null signals an interrupted load, which callers must treat as no image rather than
            // as a failure.
            if (e instanceof ClosedByInterruptException) {
                return null;
            } else {
                throw new ViewerException(context.getResources().getString(R.string.error_zip), e.getMessage(), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);
            }
        }

        int[] pixelData = null;
        // JPEG lossless data is decoded and only its first component is kept, then the slice's own
        // intercept is applied. Other data is converted from its stored bit depth and byte order
        // with the same intercept.
        if (dicomFile.isJPEGLossless) {
            JPEGLosslessDecoder d = new JPEGLosslessDecoder(dicomFile.pixelData);
            try {
                try {
                    pixelData = d.decode()[0];
                } catch (OutOfMemoryError e) {
                    if (layoutCellFragment.isMprMode()) {
                        throw new ViewerException(context.getResources().getString(R.string.error_ram), e.getMessage(), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);
                    } else {
                        return null;
                    }
                }
                if (pixelData == null) {
                    return null;
                }

                pixelData = DICOMHelper.manageIntercept(pixelData, dicomFile.intercept);
            } catch (IOException e) {
                if (e instanceof ClosedByInterruptException) {
                    return null;
                } else {
                    throw new ViewerException(context.getResources().getString(R.string.error_internal), e.getMessage(), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);
                }
            }
        } else {
            pixelData = DICOMHelper.convertToIntPixelData(dicomFile.pixelData, dicomFile.bitsAllocated, dicomFile.width, dicomFile.height, dicomFile.intercept, dicomFile.isBigEndian, dicomFile.pixelFormat);
        }

        // The window centre and width passed in set the display mapping, not the stored ones, and
        // isInverse flips it.
        DICOMHelper.setBrightnessAndContrast(pixelData, wc, ww, isInverse);
        // Releases the parsed slice data now that the pixels have been copied out.
        dicomFile.cleanMemory();

        // A caller-supplied bitmap is reused instead of allocating; setPixels reads its full area
        // from pixelData, so it must not be larger than the slice.
        if (output == null) {
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            b.setPixels(pixelData, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
            return b;
        } else {
            output.setPixels(pixelData, 0, output.getWidth(), 0, 0, output.getWidth(), output.getHeight());
            return output;
        }
    }

    /**
     * Return an int[] corresponding to the slice at <index>
     */
    public int[] getSliceRaw(int index, Context context) throws ViewerException {
        // Unlike getSlice there is no bounds check, so the index must be valid. The output is
        // opaque grey ARGB pixels for chunking, not a windowed image.
        DICOMFile dicomFile = fileList.get(index);
        try {
            InputStream stream = new ZipResourceFile(dicomFile.zipFilePath).getInputStream(dicomFile.fileName);
            DICOMHelper.parseInputStream(context, dicomFile, stream);
        } catch (Exception e) {
            if (e instanceof ClosedByInterruptException) {
                return null;
            } else {
                throw new ViewerException(context.getResources().getString(R.string.error_zip), e.getMessage(), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);
            }
        }


        byte[] pixelDataBytes = dicomFile.pixelData;
        // Sized from the file's own dimensions; createChunk later draws this array into a bitmap
        // of the series size.
        int[] pixelData = new int[dicomFile.width * dicomFile.height];
        if (dicomFile.isJPEGLossless) {
            JPEGLosslessDecoder d = new JPEGLosslessDecoder(pixelDataBytes);

            try {
                int[] decoded;
                try {
                    decoded = d.decode()[0];
                } catch (OutOfMemoryError e) {
                    if (layoutCellFragment.isMprMode()) {
                        throw new ViewerException(context.getResources().getString(R.string.error_ram), e.getMessage(), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);
                    } else {
                        return null;
                    }
                }
                if (decoded == null) {
                    return null;
                }
                for (int idx = 0; idx < decoded.length; idx++) {
                    // The series intercept taken from the first slice is added here, not the
                    // slice's own.
                    pixelData[idx] = decoded[idx] + intercept;

                    // Intensity range is [-5000:5000], that is 10000 units
                    // so get the range to 0-255
                    // return (val+5000)/10000*255
                    pixelData[idx] = (int) (((pixelData[idx] + 5000.0F) / (float) 10000) * ((float) 255));
                    // Packs the grey level into red, green and blue with full alpha. Example:
                    // -1000 maps to (4000 / 10000) × 255 = 102, giving 0xFF666666.
                    pixelData[idx] = (0xFF << 24) | pixelData[idx] << 16 | pixelData[idx] << 8 | pixelData[idx];
                }
            } catch (IOException e) {
                if (e instanceof ClosedByInterruptException) {
                    return null;
                } else {
                    throw new ViewerException(context.getResources().getString(R.string.error_internal), e.getMessage(), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);
                }
            }

        } else {
            // Uncompressed data is read as 16-bit signed values, low byte first. Example: bytes
            // 0x18 then 0xFC give 0xFC18, which is -1000.
            for (int i = 0, j = 0; i < pixelDataBytes.length; i += 2, j++) {
                short s = (short) (((pixelDataBytes[i + 1] & 0xFF) << 8) | (pixelDataBytes[i] & 0xFF));
                pixelData[j] = (int) s + intercept;

                // Intensity range is [-5000:5000], that is 10000 units
                // so get the range to 0-255
                // return (val+5000)/10000*255
                pixelData[j] = (int) (((pixelData[j] + 5000.0F) / (float) 10000) * ((float) 255));
                pixelData[j] = (0xFF << 24) | pixelData[j] << 16 | pixelData[j] << 8 | pixelData[j];
            }
        }
        dicomFile.cleanMemory();
        return pixelData;
    }

    /**
     * Return a bitmap corresponding to the row at <index>, built from the cached chunks
     */
    public Bitmap getRow(Context context, int rowIndex, Bitmap output, int wc, int ww, boolean isInverse) throws ViewerException {
        // Both checks end with currentChunkRow equal to the chunk holding rowIndex.
        if (rowIndex / chunkSize < currentChunkRow) {
            currentChunkRow = rowIndex / chunkSize;
        }
        if (rowIndex / chunkSize > currentChunkRow) {
            currentChunkRow = rowIndex / chunkSize;
        }
        Bitmap bitmap = null;
        // One column per slice and one row per image x position, so the bitmap is fileList.size()
        // wide and width tall.
        if (output == null) {
            bitmap = Bitmap.createBitmap(fileList.size(), width, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = output;
        }

        // Four bytes for every slice at every x position of the requested row.
        byte[] bytesArray = new byte[fileList.size() * width * 4];
        int currentRowChunkIndex = rowIndex / chunkSize;
        int bytesIndex = 0;

        // Loads every chunk whose height index is rowIndex / chunkSize, across all width and slice
        // chunks, keyed by the same name as its file.
        Map<String, byte[]> memCache = loadSpecificRowSlice(context, rowIndex, chunkSize, nbChunkRow, nbChunkSlice);

        // For each x position the values of successive slice chunks are appended in order, so each
        // output row lists every slice of that x from first to last.
        for (int currentChunkColumnIndex = 0; currentChunkColumnIndex < nbChunkRow; currentChunkColumnIndex++) {
            //-- get current column chunk size
            int currentChunkColumnSize = chunkSize;
            if (currentChunkColumnIndex == nbChunkRow - 1) currentChunkColumnSize = lastChunkRowSize;

            for (int currentChunkRowPixelIndex = 0; currentChunkRowPixelIndex < currentChunkColumnSize; currentChunkRowPixelIndex++) {
                for (int currentChunkRowSlicePixelIndex = 0; currentChunkRowSlicePixelIndex < nbChunkSlice; currentChunkRowSlicePixelIndex++) {

                    byte[] bb = memCache.get(currentRowChunkIndex + "-" + currentChunkColumnIndex + "-" + currentChunkRowSlicePixelIndex);
                    // A chunk missing from the map because it was unreadable or interrupted aborts
                    // the whole row with null.
                    if (bb == null)
                        return null;

                    //--- get current slice chunk size
                    int currentChunkSliceSize = chunkSize;
                    if (currentChunkRowSlicePixelIndex == nbChunkSlice - 1)
                        currentChunkSliceSize = lastChunkSliceSize;

                    // Chunks store the slice index fastest, then x, then y, so the row's y
                    // position steps by slices × xs and each x steps by slices. Example: chunkSize
                    // 32, rowIndex 40, full chunk gives (8 × 1024 + x × 32) × 4 bytes.
                    int offset = ((rowIndex % chunkSize) * (currentChunkSliceSize * currentChunkColumnSize) + (currentChunkRowPixelIndex * currentChunkSliceSize)) * 4;
                    bb = Arrays.copyOfRange(bb, offset, offset + (currentChunkSliceSize * 4));
                    System.arraycopy(bb, 0, bytesArray, bytesIndex, bb.length);
                    bytesIndex += bb.length;
                }
            }
        }
        // The chunks were written in ByteBuffer's default big-endian order, so reading through a
        // big-endian IntBuffer view restores the original ints.
        ByteBuffer byteBuffer = ByteBuffer.allocate(bytesArray.length);
        IntBuffer intBuf = byteBuffer.asIntBuffer();
        byteBuffer.put(bytesArray);
        int[] array = new int[bytesArray.length / 4];
        intBuf.get(array, 0, array.length);

        // The grey chunk values are mapped with the given window and inversion before drawing.
        DICOMHelper.setMPRBrightnessAndContrast(array, wc, ww, isInverse);
        bitmap.setPixels(array, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        return bitmap;
    }

    /**
     * Return a bitmap corresponding to the column at <index>
     */
    public Bitmap getColumn(Context context, int colIndex, Bitmap output, int wc, int ww, boolean isInverse) throws ViewerException {
        // Both checks end with currentChunkColumn equal to the chunk holding colIndex.
        if (colIndex / chunkSize < currentChunkColumn) {
            currentChunkColumn = colIndex / chunkSize;
        }
        if (colIndex / chunkSize > currentChunkColumn) {
            currentChunkColumn = colIndex / chunkSize;
        }
        Bitmap bitmap = null;
        if (output == null) {
            // One column per slice and one row per image y position.
            bitmap = Bitmap.createBitmap(fileList.size(), height, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = output;
        }

        byte[] bytesArray = new byte[fileList.size() * height * 4];
        int currentRowChunkIndex = colIndex / chunkSize;
        // Width of the chunk column that holds colIndex; the last width chunk may be narrower, and
        // this width sets the step between y rows inside the chunk.
        int currentRowChunkSliceSize = currentRowChunkIndex == nbChunkRow - 1 ? lastChunkRowSize : chunkSize;
        int bytesIndex = 0;

        // Loads the chunks whose width index is colIndex / chunkSize, across all height and slice
        // chunks.
        Map<String, byte[]> memCache = loadSpecificColumnSlice(context, colIndex, chunkSize, nbChunkColumn, nbChunkSlice);

        for (int currentChunkColumnIndex = 0; currentChunkColumnIndex < nbChunkColumn; currentChunkColumnIndex++) {
            //-- get current column chunk size
            int currentChunkColumnSize = chunkSize;
            if (currentChunkColumnIndex == nbChunkColumn - 1) currentChunkColumnSize = lastChunkColumnSize;

            for (int currentChunkColumnPixelIndex = 0; currentChunkColumnPixelIndex < currentChunkColumnSize; currentChunkColumnPixelIndex++) {
                for (int currentChunkColumnSlicePixelIndex = 0; currentChunkColumnSlicePixelIndex < nbChunkSlice; currentChunkColumnSlicePixelIndex++) {

                    // The key is height chunk, width chunk, slice chunk, in the same order
                    // createChunk uses for file names.
                    byte[] bb = memCache.get(currentChunkColumnIndex + "-" + colIndex / chunkSize + "-" + currentChunkColumnSlicePixelIndex);
                    if (bb == null)
                        return null;

                    //--- get current slice chunk size
                    int currentChunkSliceSize = chunkSize;
                    if (currentChunkColumnSlicePixelIndex == nbChunkSlice - 1)
                        currentChunkSliceSize = lastChunkSliceSize;

                    // Inside a chunk, x steps by the slice count and y by slices × chunk width.
                    // Example: colIndex 70 with full chunks gives x offset 6, so (6 × 32 + y ×
                    // 1024) × 4 bytes.
                    int offset = ((colIndex % chunkSize) * currentChunkSliceSize + (currentChunkColumnPixelIndex * currentChunkSliceSize * currentRowChunkSliceSize)) * 4;
                    bb = Arrays.copyOfRange(bb, offset, offset + (currentChunkSliceSize * 4));
                    System.arraycopy(bb, 0, bytesArray, bytesIndex, bb.length);
                    bytesIndex += bb.length;
                }
            }
        }
        ByteBuffer byteBuffer = ByteBuffer.allocate(bytesArray.length);
        IntBuffer intBuf = byteBuffer.asIntBuffer();
        byteBuffer.put(bytesArray);
        int[] array = new int[bytesArray.length / 4];
        intBuf.get(array, 0, array.length);
        byteBuffer.array();

        DICOMHelper.setMPRBrightnessAndContrast(array, wc, ww, isInverse);
        bitmap.setPixels(array, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        return bitmap;
    }

    /**
     * Write chunks to the cache directory
     */
    public void createChunk(File cacheDir, Context context) throws ViewerException {
        this.cacheDir = cacheDir;
        Bitmap bigBitmap;
        // Counts are ceiling divisions. Example: 100 slices give 4 slice chunks, the last holding
        // 4 slices, and a width of 512 gives 16 full width chunks.
        nbChunkSlice = (fileList.size() % chunkSize) == 0 ? fileList.size() / chunkSize : (fileList.size() / chunkSize) + 1;
        nbChunkRow = (width % chunkSize) == 0 ? width / chunkSize : (width / chunkSize) + 1;
        nbChunkColumn = (height % chunkSize) == 0 ? height / chunkSize : (height / chunkSize) + 1;
        lastChunkSliceSize = (fileList.size() % chunkSize) == 0 ? chunkSize : fileList.size() % chunkSize;
        lastChunkRowSize = (width % chunkSize) == 0 ? chunkSize : width % chunkSize;
        lastChunkColumnSize = (height % chunkSize) == 0 ? chunkSize : height % chunkSize;

        // Working bitmap of the series size; each slice is drawn into it so strips can be read
        // back with getPixels.
        bigBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        double sliceExpectedProgressStart, sliceExpectedProgressEnd;
        for (int sliceChunkIndex = 0; sliceChunkIndex < nbChunkSlice; sliceChunkIndex++) {
            // All slices of the current slice chunk are decoded first and held in memory, up to
            // chunkSize arrays of width × height ints.
            List<int[]> tmpSlices = new ArrayList<>(chunkSize);

            sliceExpectedProgressStart = (double) (sliceChunkIndex) / nbChunkSlice;
            sliceExpectedProgressEnd = (double) (sliceChunkIndex + 1) / nbChunkSlice;

            Log.d("TAGTAG", "LOADSLICE VALUES " + sliceExpectedProgressEnd);

            int currentChunkSliceSize = sliceChunkIndex == nbChunkSlice - 1 ? lastChunkSliceSize : chunkSize;
            for (int sliceIndex = 0; sliceIndex < currentChunkSliceSize; sliceIndex++) {
                int[] rawSlice = getSliceRaw(chunkSize * sliceChunkIndex + sliceIndex, context);
                // A null raw slice, from an interruption or from running out of memory outside MPR
                // mode, stops chunk building without an error, and only the chunks already written
                // exist.
                if (rawSlice == null)
                    return;
                tmpSlices.add(sliceIndex, rawSlice);
            }

            for (int currentChunkColumnIndex = 0; currentChunkColumnIndex < nbChunkColumn; currentChunkColumnIndex++) {

                // Progress spreads each slice chunk's share over its height chunks. Example: slice
                // chunk 1 of 4 and height chunk 8 of 16 give 0.25 + 0.5 × 0.25 = 0.375, reported
                // as 37.
                layoutCellFragment.mprLoading((int) Math.abs((sliceExpectedProgressStart + (((double) currentChunkColumnIndex / nbChunkColumn) * Math.abs(sliceExpectedProgressStart - sliceExpectedProgressEnd))) * 100));

                //-- get current column chunk size
                int currentChunkColumnSize = currentChunkColumnIndex == nbChunkColumn - 1 ? lastChunkColumnSize : chunkSize;

                for (int currentChunkRowIndex = 0; currentChunkRowIndex < nbChunkRow; currentChunkRowIndex++) {

                    //-- get current row chunk size
                    int currentChunkRowSize = currentChunkRowIndex == nbChunkRow - 1 ? lastChunkRowSize : chunkSize;

                    //-- init a new chunk
                    int[] chunk = new int[currentChunkColumnSize * currentChunkSliceSize * currentChunkRowSize];

                    for (int sliceIndex = 0; sliceIndex < currentChunkSliceSize; sliceIndex++) {

                        // The bitmap holds one slice at a time, so each slice is drawn again
                        // before its strips are read.
                        bigBitmap.setPixels(tmpSlices.get(sliceIndex), 0, bigBitmap.getWidth(), 0, 0, bigBitmap.getWidth(), bigBitmap.getHeight());

                        for (int rowPixelIndex = 0; rowPixelIndex < currentChunkRowSize; rowPixelIndex++) {
                            // Reads a one-pixel-wide vertical strip at column x; the stride of
                            // slices × xs places successive y values one y step apart in the
                            // chunk.
                            bigBitmap.getPixels(chunk, rowPixelIndex * currentChunkSliceSize + sliceIndex, currentChunkSliceSize * currentChunkRowSize, currentChunkRowIndex * chunkSize + rowPixelIndex, currentChunkColumnIndex * chunkSize, 1, currentChunkColumnSize);
                        }
                    }

                    // Write chunk to the cache directory
                    ByteBuffer bytes = ByteBuffer.allocate(chunk.length * 4);
                    IntBuffer intBuf = bytes.asIntBuffer();
                    intBuf.put(chunk);

                    // The file name is height chunk, width chunk, slice chunk, and getRow and
                    // getColumn build these names again to find chunks.
                    try (FileOutputStream stream = new FileOutputStream(cacheDir.getAbsolutePath() + "/" + (currentChunkColumnIndex + "-" + currentChunkRowIndex + "-" + sliceChunkIndex));
                         FileChannel fc = stream.getChannel()) {
                        fc.write(bytes);
                        intBuf.clear();
                        bytes.clear();
                    } catch (FileNotFoundException e) {
                        throw new ViewerException(context.getResources().getString(R.string.error_internal), e.getMessage(), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);
                    } catch (IOException e) {
                        if (e instanceof ClosedByInterruptException) {
                            return;
                        } else {
                            throw new ViewerException(context.getResources().getString(R.string.error_memory), e.getMessage(), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);
                        }
                    }

                }
            }
        }
        // Frees the working bitmap's pixels once every chunk has been written.
        bigBitmap.recycle();
    }

    /**
     * Used by MPR view to get chunk <x-y-z>
     */
    public byte[] loadSpecificChunk(Context context, String chunkName) throws ViewerException {

        // Reads the whole chunk file in a single call into a buffer sized by available().
        try (FileInputStream fileInputStream = new FileInputStream(cacheDir.getAbsolutePath() + "/" + chunkName)) {

            byte[] buffer = new byte[fileInputStream.available()];
            fileInputStream.read(buffer, 0, buffer.length);
            return buffer;
        } catch (IOException e) {
            // Interruption returns null. Any other read failure, including a missing file, is
            // reported as a memory error in MPR mode and returns null otherwise.
            if (e instanceof ClosedByInterruptException) {
                return null;
            } else if (layoutCellFragment.isMprMode()) {
                throw new ViewerException(context.getResources().getString(R.string.error_ram), e.getMessage(), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);
            } else {
                return null;
            }
        }
    }

    /**
     * Load chunks in a row
     */
    public Map<String, byte[]> loadSpecificRowSlice(Context context, int xIndex, int chunkSize, int chunkYSize, int chunkZSize) throws ViewerException {
        // The height chunk is fixed by xIndex / chunkSize, while chunkYSize and chunkZSize give
        // the number of width and slice chunks to scan. Missing chunks are left out, so lookups
        // for them return null.
        Map<String, byte[]> returnedMemCache = new HashMap();
        for (int y = 0; y < chunkYSize; y++) {
            for (int z = 0; z < chunkZSize; z++) {
                String chunkName = xIndex / chunkSize + "-" + y + "-" + z;
                byte[] buffer = loadSpecificChunk(context, chunkName);
                if (buffer != null) {
                    returnedMemCache.put(chunkName, buffer);
                }
            }
        }
        return returnedMemCache;
    }

    /**
     * Load chunks in a column
     */
    public Map<String, byte[]> loadSpecificColumnSlice(Context context, int yIndex, int chunkSize, int chunkXSize, int chunkZSize) throws ViewerException {
        // The width chunk is fixed by yIndex / chunkSize, while chunkXSize and chunkZSize give the
        // number of height and slice chunks to scan. Missing chunks are left out of the map.
        Map<String, byte[]> returnedMemCache = new HashMap();

        for (int x = 0; x < chunkXSize; x++) {
            for (int z = 0; z < chunkZSize; z++) {
                String chunkName = x + "-" + yIndex / chunkSize + "-" + z;
                byte[] buffer = loadSpecificChunk(context, chunkName);
                if (buffer != null) {
                    returnedMemCache.put(chunkName, buffer);
                }
            }
        }
        return returnedMemCache;
    }
}
