/*
 * Turns zipped study archives into ordered clinical series and renders their images as Android
 * bitmaps. prepareFiles opens each archive entry. Entries that carry the DICOM marker go through
 * prepareForSort, and the rest are decoded as plain images. sortExam then regroups DICOM files by
 * a composite key, orders series by series number and files by instance number, and fully parses
 * only the middle file of each series with parseInputStream. createDicomPreview and
 * getBitmapFromFile later read the pixel buffer, bit depth, byte order and window values that
 * parseInputStream stored, convert samples to ints, apply the window and pack grey ARGB pixels.
 * I/O and JSON failures are rethrown as ViewerException with a localized message.
 */
package com.ixrivan.imaiosecaseviewerandroid.dicom;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.gemalto.jp2.JP2Decoder;
import com.ixrivan.imaiosecaseviewerandroid.R;
import com.ixrivan.imaiosecaseviewerandroid.ViewerEntry;
import com.ixrivan.imaiosecaseviewerandroid.annotation.Annotation;
import com.ixrivan.imaiosecaseviewerandroid.annotation.AnnotationHelper;
import com.ixrivan.imaiosecaseviewerandroid.cell.ColorBorderCell;
import com.ixrivan.imaiosecaseviewerandroid.crossRef.ImageOrientationPatient;
import com.ixrivan.imaiosecaseviewerandroid.crossRef.Vector2;
import com.ixrivan.imaiosecaseviewerandroid.crossRef.Vector3;
import com.ixrivan.imaiosecaseviewerandroid.jpeg.JPEGHelper;
import com.ixrivan.imaiosecaseviewerandroid.utils.Utils;
import com.ixrivan.imaiosecaseviewerandroid.utils.ViewerException;
import com.ixrivan.imaiosecaseviewerandroid.utils.ZipResourceFile;

import edu.uthscsa.ric.volume.formats.jpeg.JPEGLosslessDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;
import org.json.JSONException;

/**
 * Helper to manipulate DICOM files
 */
public class DICOMHelper
{
    /**
     * Set object brightness and contrast
     *
     * @param pixel_data : the pixel_data to manage
     * @param wc         : the window center
     * @param ww         : the window width
     * @return the managed pixel_data
     */
    public static int[] setBrightnessAndContrast(int[] pixel_data, int wc, int ww, boolean inverse)
    {
        // Linear window mapping. Samples below wc - ww/2 clamp to the low output and samples above
        // wc + ww/2 clamp to the high output. Samples in between scale across 0..255 with integer
        // arithmetic. Inverse swaps the two ends. Example: wc 40 and ww 400 give wl -160 and wr
        // 240, so a sample of 40 becomes 200*255/400 = 127, or 200*(-255)/400 + 255 = 128 when
        // inverted. The array is overwritten in place and returned.
        int wl, wr, whmax, whmin;

        // ww/2 truncates, so an odd width such as 401 gives the same bounds as 400.
        wl = wc - ww / 2;
        wr = wc + ww / 2;

        whmax = 255;
        whmin = 0;

        if (inverse)
        {
            whmax = 0;
            whmin = 255;
        }

        for (int i = 0; i < pixel_data.length; i++)
        {
            if (pixel_data[i] < wl)
                pixel_data[i] = whmin;
            else if (pixel_data[i] > wr)
                pixel_data[i] = whmax;
            else
            {
                int denom = wr - wl;
                // A window width of 0 or 1 makes wl equal wr. Forcing the divisor to 1 avoids a
                // division by zero, and the single in-window value then maps to whmin.
                if (denom == 0)
                    denom = 1;
                pixel_data[i] = (pixel_data[i] - wl) * (whmax - whmin) / denom + whmin;
            }
        }

        for (int i = 0; i < pixel_data.length; i++)
        {
            // Copies the 0..255 level into red, green and blue with full alpha, so the array can
            // go straight to Bitmap.createBitmap with ARGB_8888.
            pixel_data[i] = 0xFF000000 | (pixel_data[i] << 16) | (pixel_data[i] << 8) | pixel_data[i];
        }

        return pixel_data;
    }

    /**
     * Set MPR brightness and contrast
     *
     * @param pixel_data : the pixel_data to manage
     * @param wc         : the window center
     * @param ww         : the window width
     * @return the managed pixel_data
     */
    public static int[] setMPRBrightnessAndContrast(int[] pixel_data, int wc, int ww, boolean inverse)
    {
        int r;
        int temR;
        int wl, wr, whmax, whmin;

        wl = wc - ww / 2;
        wr = wc + ww / 2;

        // The window bounds are taken as values in a -5000..5000 range and rescaled onto the
        // 0..255 byte scale, because only the low byte of each input pixel is compared. Example:
        // wc 0 and ww 2000 give wl -1000 and wr 1000, which become 102 and 153.
        wl = (int) (((float) wl + 5000f) / 10000f * 255f);
        wr = (int) (((float) wr + 5000f) / 10000f * 255f);

        whmax = 255;
        whmin = 0;

        if (inverse)
        {
            whmax = 0;
            whmin = 255;
        }

        // Continuing the example with bounds 102 and 153: a pixel byte of 119 maps to 17/51*255 =
        // 85, or 170 when inverted. A byte below 102 gets whmin and a byte above 153 gets whmax.
        for (int i = 0; i < pixel_data.length; ++i)
        {
            r = pixel_data[i];

            if ((r & 0xFF) < wl)
                pixel_data[i] = whmin;
            else if ((r & 0xFF) > wr)
                pixel_data[i] = whmax;
            else
            {
                // The in-window scale always runs from 0 up to 255, so inversion is applied
                // separately here. The two out-of-window branches already use the swapped whmin
                // and whmax.
                temR = (int) ((float) ((r & 0xFF) - wl) / (float) (wr - wl) * 255f);
                if (inverse)
                    temR = Math.abs(255 - temR);

                pixel_data[i] = temR;
            }

            pixel_data[i] = 0xFF000000 | (pixel_data[i] << 16) | (pixel_data[i] << 8) | pixel_data[i];
        }

        return pixel_data;
    }

    /**
     * Retrieve the PixelData of a DICOM file in an int[]
     *
     * @param pixel_data    : byte[] to manage
     * @param bitsAllocated : the number of bits allocated per pixel
     * @param width         : image width
     * @param height        : image height
     * @param intercept     : the intercept of the image (used by scanners)
     * @param bigEndian     : indicate if the information are coded in big endian or not
     * @return the pixel data of the image
     */
    public static int[] convertToIntPixelData(byte[] pixel_data, int bitsAllocated, int width, int height, int intercept, boolean bigEndian, int pixelFormat)
    {
        int[] data16bit;
        try
        {
            // One int per pixel. If the allocation fails, a garbage collection is requested and
            // the allocation is retried once; a second OutOfMemoryError propagates to the caller.
            data16bit = new int[width * height];
        }
        catch (OutOfMemoryError e)
        {
            System.gc();
            data16bit = new int[width * height];
        }

        // Missing pixel data yields an all-zero image of the right size rather than null, so
        // creating the Bitmap can still proceed.
        if (pixel_data == null)
            return data16bit;

        // Only 16-bit samples are decoded; for any other bitsAllocated the returned array stays
        // all zero.
        if (bitsAllocated == 16)
        {
            int dataNum = 0;
            // Walks the bytes in pairs: i is the first byte and j the second, and setting i = j
            // lets the loop increment land on the next pair. A trailing odd byte and any bytes
            // beyond width*height samples are ignored.
            for (int i = 0; i < pixel_data.length; i++)
            {
                int j = i + 1;

                if (j < pixel_data.length && dataNum < data16bit.length)
                {
                    // Byte order decides which byte is high: big-endian takes pixel_data[i] as the
                    // high byte and little-endian takes pixel_data[j].
                    if (bigEndian)
                    {
                        data16bit[dataNum] = pixel_data[i] + intercept;
                        if (pixelFormat == 1)
                            data16bit[dataNum] = (((pixel_data[i] & 0xFF) << 8) | (pixel_data[j] & 0xFF)) + intercept;
                        else if (pixelFormat == 2)
                            data16bit[dataNum] = ((short) (((pixel_data[i] & 0xFF) << 8) | (pixel_data[j] & 0xFF))) + intercept;
                    }
                    else
                    {
                        // pixelFormat 1 reads the pair as unsigned (0..65535) and pixelFormat 2
                        // casts it to short for a signed range of -32768..32767. Example:
                        // little-endian bytes 0x18 0xFC form 0xFC18, which is 64536 unsigned or
                        // -1000 signed. An intercept of -1024 then gives 63512 or -2024.
                        if (pixelFormat == 1)
                            data16bit[dataNum] = ((((pixel_data[j] & 0xFF) << 8) | (pixel_data[i] & 0xFF)) + intercept);
                        else if (pixelFormat == 2)
                            data16bit[dataNum] = ((short) (((pixel_data[j] & 0xFF) << 8) | (pixel_data[i] & 0xFF))) + intercept;
                    }
                    dataNum++;
                    i = j;
                }
            }
        }

        return data16bit;
    }

    /**
     * Apply the intercept value to all pixels of the image
     *
     * @param array     : the pixel data to manage
     * @param intercept : the intercept value
     * @return the pixel data of the image
     */
    public static int[] manageIntercept(int[] array, int intercept)
    {
        // Adds the rescale intercept in place. This is used after the lossless decoder, whose
        // output skips convertToIntPixelData, where the intercept is otherwise added.
        for (int i = 0; i < array.length; i++)
        {
            array[i] += intercept;
        }
        return array;
    }

    /**
     * Builds the key that sortExam uses to merge or split DICOM files into series. The parts are
     * sponsor, patient ID (or name when the ID is null), series UID (or series number when the UID
     * is null), photometric interpretation, height, width, pixel spacing, echo number and b-value,
     * joined by dashes, with absent values written as null. Example: no sponsor, ID P1, UID 1.2.3,
     * MONOCHROME2, 512x512, spacing 0.5/0.5, echo 1 and no b-value give
     * null-P1-1.2.3-MONOCHROME2-512-512-0.5-0.5-1-null.
     */
    private static String generateDicomSortKey(DICOMFile dicomFile)
    {
        String sortKey = dicomFile.clinicalTrialSponsorName + "-";
        sortKey += dicomFile.patientId != null ? dicomFile.patientId + "-" : dicomFile.patientName + "-";
        sortKey += dicomFile.seriesInstanceUID != null ? dicomFile.seriesInstanceUID + "-" : dicomFile.seriesNumber + "-";
        sortKey += dicomFile.photometricInterpretation + "-";
        sortKey += dicomFile.height + "-";
        sortKey += dicomFile.width + "-";
        sortKey += dicomFile.ps != null ? dicomFile.ps.x + "-" + dicomFile.ps.y + "-" : "null-";
        sortKey += dicomFile.echoNumber + "-";
        sortKey += dicomFile.diffusionBvalue;

        return sortKey;
    }

    /**
     * Reads the header tags needed to group and order a file and stores only those fields. It
     * returns null when the stream lacks the DICM marker, or when Rows or Columns are missing,
     * non-positive or multiply past Integer.MAX_VALUE. prepareFiles then retries the entry as a
     * plain image, and later width*height allocations cannot overflow. Pixel data and window
     * values are filled in later by parseInputStream.
     */
    public static DICOMFile prepareForSort(Context context, final String fileName, InputStream stream) throws ViewerException
    {
        // We first check if the file contains a DICOM header
        if (!isDICOMFormat(context, stream))
            return null;

        int instanceNumber, serieNumber, height, width;
        ImageOrientationPatient iop = null;
        Vector3 ipp = null;
        Vector2 ps = null;
        String patientName;
        String seriesInstanceUID;
        String studyInstanceUID;
        String columns;
        String str;
        String modality;

        try
        {
            DicomInputStream dis = new DicomInputStream(stream);
            Attributes attributes;
            try
            {
                // readDataset(-1, -1) reads to the end of the stream. A character set the library
                // cannot handle becomes an error_internal ViewerException carrying the library's
                // message.
                attributes = dis.readDataset(-1, -1);
            }
            catch (UnsupportedCharsetException e)
            {
                throw new ViewerException(context.getResources().getString(R.string.error_internal), e.getMessage(), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);
            }

            // A missing instance number defaults to 1, and sortExam orders the files of a series
            // by this value.
            instanceNumber = attributes.getInt(Tag.InstanceNumber, 1); // 0020,0013
            // Image orientation patient : 0020,0037
            byte[] imageOrientationPatientArray = (byte[]) attributes.getValue(Tag.ImageOrientationPatient);
            if (imageOrientationPatientArray != null)
            {

                String imageOrientationPatient = new String(imageOrientationPatientArray);
                // Multi-valued decimal strings are separated by backslashes; the regex matches one
                // literal backslash. Row cosines come from the first three values and column
                // cosines from the next three, and iop is set only when all six parse as floats.
                String[] tmp = imageOrientationPatient.split("\\\\");
                Vector3 rowIOP = null;
                Vector3 colIOP = null;

                if (tmp.length >= 6)
                {
                    str = tmp[0];
                    String str1 = tmp[1];
                    String str2 = tmp[2];
                    if (Utils.isFloat(str) && Utils.isFloat(str1) && Utils.isFloat(str2))
                        rowIOP = new Vector3(Float.parseFloat(str), Float.parseFloat(str1), Float.parseFloat(str2));

                    str = tmp[3];
                    str1 = tmp[4];
                    str2 = tmp[5];
                    if (Utils.isFloat(str) && Utils.isFloat(str1) && Utils.isFloat(str2))
                        colIOP = new Vector3(Float.parseFloat(str), Float.parseFloat(str1), Float.parseFloat(str2));
                }

                if (rowIOP != null && colIOP != null)
                    iop = new ImageOrientationPatient(rowIOP, colIOP);
            }

            // Image position : 0020,0032
            byte[] imagePositionArray = (byte[]) attributes.getValue(Tag.ImagePositionPatient);
            if (imagePositionArray != null)
            {
                String imagePosition = new String(imagePositionArray);
                String[] tmp = imagePosition.split("\\\\");
                // The position is kept only when all three coordinates parse; otherwise ipp stays
                // null.
                if (tmp.length >= 3)
                {
                    str = tmp[0];
                    String str1 = tmp[1];
                    String str2 = tmp[2];
                    if (Utils.isFloat(str) && Utils.isFloat(str1) && Utils.isFloat(str2))
                        ipp = new Vector3(Float.parseFloat(str), Float.parseFloat(str1), Float.parseFloat(str2));
                }
            }

            // Pixel Spacing : 0028, 0030
            byte[] pixelSpacingArray = (byte[]) attributes.getValue(Tag.PixelSpacing);
            if (pixelSpacingArray != null)
            {
                String pixelSpacing = new String(pixelSpacingArray);
                String[] tmp = pixelSpacing.split("\\\\");
                if (tmp.length >= 2)
                {
                    str = tmp[0];
                    String str2 = tmp[1];
                    // The first stored value becomes the Vector2's second argument and the second
                    // value its first, so ps.x holds the second spacing value and ps.y the first.
                    // The sort key writes them in x, y order.
                    if (Utils.isFloat(str) && Utils.isFloat(str2))
                        ps = new Vector2(Float.parseFloat(str2), Float.parseFloat(str));
                }
            }

            // The series UID and series number both feed the sort key: the UID when present,
            // otherwise the number.
            seriesInstanceUID = attributes.getString(Tag.SeriesInstanceUID); // 0020,000E
            studyInstanceUID = attributes.getString(Tag.StudyInstanceUID);
            // -1 marks a missing series number. DicomListComparator orders series by this value,
            // so such series come before those with non-negative numbers.
            serieNumber = attributes.getInt(Tag.SeriesNumber, -1); // 0020,0011

            // Rows : 0028,0010
            str = attributes.getString(Tag.Rows);
            if (str == null)
                return null;
            height = Utils.getIntFromString(str);

            // Columns : 0028,0011
            columns = attributes.getString(Tag.Columns);
            if (columns == null)
                return null;
            width = Utils.getIntFromString(columns);
            // The long multiplication detects overflow: 70000 by 70000 would wrap as an int, but
            // here it is compared as 4,900,000,000 against Integer.MAX_VALUE.
            if (height <= 0 || width <= 0 || (long) width * height > Integer.MAX_VALUE)
                return null;

            String clinicalTrialSponsorName = attributes.getString(Tag.ClinicalTrialSponsorName); // 0012,0010
            // -1 marks an absent value and becomes null, so the sort key uses the fallback or
            // writes "null". The patient ID is text (LO), read as a string that is null if absent.
            String patientId = attributes.getString(Tag.PatientID);
            Integer echoNumber = attributes.getInt(Tag.EchoNumbers, -1);
            echoNumber = echoNumber == -1 ? null : echoNumber;
            String diffusionBValue = attributes.getString(Tag.DiffusionBValue);
            modality = attributes.getString(Tag.Modality, "Modality unknown");
            // The patient name falls back to the text Patient Unknown, and the sort key uses it
            // only when the patient ID is null.
            patientName = Utils.parseSentence(attributes.getString(Tag.PatientName, "Patient Unknown"));
            // The empty default keeps the later toUpperCase().endsWith checks from being called on
            // null for DICOM files.
            String photometricInterpretation = attributes.getString(Tag.PhotometricInterpretation, ""); // 0028,0004

            // The true argument marks the file as DICOM; prepareFiles passes false for plain
            // images.
            DICOMFile dicomFile = new DICOMFile(fileName, instanceNumber, studyInstanceUID, seriesInstanceUID, serieNumber, iop, ipp, ps, width, height, true, clinicalTrialSponsorName, patientId, echoNumber, diffusionBValue, modality, patientName, photometricInterpretation);
            return dicomFile;
        }
        catch (IOException e)
        {
            // Read failures while parsing the header are reported as an archive error.
            throw new ViewerException(context.getResources().getString(R.string.error_zip), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);
        }
    }

    /**
     * Renders one file at full size. Non-DICOM entries are decoded straight from the zip. DICOM
     * files use the pixel buffer, codec flags, intercept, bit depth and window already stored on
     * the DICOMFile by parseInputStream. MONOCHROME1 turns on inversion so low values render
     * white, and an OutOfMemoryError from any step becomes an error_ram ViewerException.
     */
    public static Bitmap getBitmapFromFile(Context context, DICOMFile dicomFile) throws ViewerException
    {
        try
        {
            if (dicomFile.isDICOM == false)
            {
                try
                {
                    InputStream inputStreamJPEG = new ZipResourceFile(dicomFile.zipFilePath).getInputStream(dicomFile.fileName);
                    try
                    {
                        return Utils.getImageBitmapFromStream(inputStreamJPEG);
                    }
                    finally
                    {
                        // Closing in finally releases the zip entry stream whether decoding
                        // returns or throws.
                        if (inputStreamJPEG != null)
                            inputStreamJPEG.close();
                    }
                }
                catch (IOException e)
                {
                    throw new ViewerException(context.getResources().getString(R.string.error_zip), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);
                }
            }
            boolean inverse = false;
            if (dicomFile.photometricInterpretation.toUpperCase().endsWith("MONOCHROME1"))
                inverse = true;
            int[] pixelData;
            if (dicomFile.isJPEGLossless)
            {
                JPEGLosslessDecoder decoder = new JPEGLosslessDecoder(dicomFile.pixelData);
                try
                {
                    // Only the first array returned by decode() is used. The intercept is added
                    // here because this path does not go through convertToIntPixelData.
                    pixelData = manageIntercept(decoder.decode()[0], dicomFile.intercept);
                }
                catch (IOException e)
                {
                    Log.e("DICOMHelper", e.getMessage());
                    throw new ViewerException(context.getResources().getString(R.string.error_internal));
                }
                catch (IndexOutOfBoundsException e)
                {
                    // Index errors from the decoder are reported with their message and the file
                    // attached, unlike the IOException branch above.
                    Log.e("DICOMHelper", e.getMessage());
                    throw new ViewerException(context.getResources().getString(R.string.error_internal), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION, e.getMessage(), dicomFile);
                }
            }
            else
                pixelData = convertToIntPixelData(dicomFile.pixelData, dicomFile.bitsAllocated, dicomFile.width, dicomFile.height, dicomFile.intercept, dicomFile.isBigEndian, dicomFile.pixelFormat);
            // The window comes from the file's stored wc and ww, which parseInputStream overwrites
            // from the header only when the tags exist.
            pixelData = setBrightnessAndContrast(pixelData, dicomFile.wc, dicomFile.ww, inverse);
            return Bitmap.createBitmap(pixelData, dicomFile.width, dicomFile.height, Bitmap.Config.ARGB_8888);
        }
        catch (OutOfMemoryError e)
        {
            throw new ViewerException(context.getResources().getString(R.string.error_ram), e.getMessage(), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);
        }
    }

    /**
     * Create a DICOMPreview to show the middle of each serie
     *
     * @param clinicalSerieList
     * @return the formed DICOMPreview
     * @throws ViewerException
     */
    public static List<DICOMPreview> createDicomPreview(Context context, List<ClinicalSerie> clinicalSerieList) throws ViewerException, OutOfMemoryError
    {
        List<DICOMPreview> previews = new ArrayList<DICOMPreview>();
        // Border colours are handed out by series position. Once the position reaches the number
        // of ColorBorderCell constants, every further preview gets NONE.
        ColorBorderCell[] colorBorderCells = ColorBorderCell.values();
        int position = 0;

        for (ClinicalSerie clinicalSerie : clinicalSerieList)
        {
            if (clinicalSerie.fileList.size() == 0)
                continue;

            // Picks the lower middle file: size 5 gives 2 then 1, size 2 gives 1 then 0, and size
            // 1 stays 0. sortExam uses the same formula, so this is the file of the series whose
            // pixels parseInputStream loaded.
            int middleIndex = clinicalSerie.fileList.size() / 2;
            if (middleIndex != 0)
                middleIndex--;

            DICOMFile dicomFile = clinicalSerie.fileList.get(middleIndex);
            DICOMPreview preview = new DICOMPreview();
            // Image previews get only the bitmap and border colour; series UID, serieId and file
            // count are not assigned for them.
            if (dicomFile.isDICOM == false)
            {
                try
                {
                    InputStream inputStreamJPEG = new ZipResourceFile(dicomFile.zipFilePath).getInputStream(dicomFile.fileName);
                    try
                    {
                        preview.bitmap = Utils.getImageBitmapFromStream(inputStreamJPEG);
                    }
                    finally
                    {
                        if (inputStreamJPEG != null)
                            inputStreamJPEG.close();
                    }
                }
                catch (IOException e)
                {
                    throw new ViewerException(context.getResources().getString(R.string.error_zip), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);
                }
            }
            else
            {
                boolean inverse = false;
                if (dicomFile.photometricInterpretation.toUpperCase().endsWith("MONOCHROME1"))
                    inverse = true;

                // Pre-sized buffer that the lossless and raw branches below replace.
                int[] pixelData = new int[dicomFile.width * dicomFile.height];
                if (dicomFile.isJPEGLossless)
                {
                    JPEGLosslessDecoder decoder = new JPEGLosslessDecoder(dicomFile.pixelData);
                    try
                    {
                        pixelData = manageIntercept(decoder.decode()[0], dicomFile.intercept);
                    }
                    catch (IOException e)
                    {
                        throw new ViewerException(context.getResources().getString(R.string.error_internal));
                    }
                }
                else if (dicomFile.isJPEG2000)
                {
                    JP2Decoder jp2Decoder = new JP2Decoder(dicomFile.pixelData);
                    preview.bitmap = jp2Decoder.decode();
                }
                else
                    pixelData = convertToIntPixelData(dicomFile.pixelData, dicomFile.bitsAllocated, dicomFile.width, dicomFile.height, dicomFile.intercept, dicomFile.isBigEndian, dicomFile.pixelFormat);

                pixelData = setBrightnessAndContrast(pixelData, dicomFile.wc, dicomFile.ww, inverse);
                Bitmap bm = Bitmap.createBitmap(pixelData, dicomFile.width, dicomFile.height, Bitmap.Config.ARGB_8888);
                // Series identity and file count are read from the first file; sortExam gives
                // every file of a series the same serieId.
                preview.seriesInstance = clinicalSerie.fileList.get(0).seriesInstanceUID;
                preview.serieId = clinicalSerie.fileList.get(0).serieId;
                preview.bitmap = bm;
                preview.fileCount = clinicalSerie.fileList.size();
            }

            if (position >= colorBorderCells.length)
                preview.colorBorderCell = ColorBorderCell.NONE;
            else
                preview.colorBorderCell = ColorBorderCell.getFromPosition(position, false);
            position++;

            previews.add(preview);
        }

        return previews;
    }

    /**
     * Generate a ClinicalSerie with a list of DICOMFile and the annotation JSON String
     *
     * @param fileList       the list of files
     * @param annotationJSON the annotation in Json format
     * @return the generated ClinicalSerie
     */
    public static ClinicalSerie generateClinicalSerie(Context context, List<DICOMFile> fileList, String annotationJSON) throws ViewerException
    {
        ClinicalSerie clinicalSerie = new ClinicalSerie();
        clinicalSerie.fileList = fileList;
        List<Annotation> annotationList;
        // With a null annotationJSON, the serie is returned with its file list and no annotation
        // list assigned.
        if (annotationJSON == null)
            return clinicalSerie;

        try
        {
            annotationList = AnnotationHelper.getAnnotations(annotationJSON);
            clinicalSerie.annotationList = annotationList;
        }
        catch (JSONException e)
        {
            // JSON syntax errors and invalid argument values from the annotation parser are
            // reported the same way.
            throw new ViewerException(context.getResources().getString(R.string.error_internal), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);
        }
        catch (IllegalArgumentException e)
        {
            throw new ViewerException(context.getResources().getString(R.string.error_internal), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);
        }

        return clinicalSerie;
    }

    /**
     * Extract information from the DICOM InputStream
     *
     * @param dicomFile
     * @param io
     * @throws ViewerException
     */
    public static void parseInputStream(Context context, DICOMFile dicomFile, InputStream io) throws ViewerException
    {
        // Returns without changing the file when the DICM marker is absent. The check advances the
        // stream past the preamble and marker before DicomInputStream reads it.
        if (!isDICOMFormat(context, io))
            return ;
        try
        {
            DicomInputStream dis = new DicomInputStream(io);
            Attributes attributes = dis.readDataset(-1, -1);
            // Native pixel data arrives as one byte array; encapsulated compressed data arrives as
            // Fragments.
            Object pixelDataObject = attributes.getValue(Tag.PixelData);
            if (pixelDataObject instanceof byte[])
                dicomFile.pixelData = (byte[]) pixelDataObject;
            else if (pixelDataObject instanceof Fragments)
            {
                Fragments fragments = (Fragments) pixelDataObject;
                // Item 0 of encapsulated pixel data is the basic offset table, so index 1 is the
                // first compressed fragment, and only that fragment is kept.
                byte[]  pixelData = (byte[]) fragments.get(1);
                String transferSyntax = dis.getTransferSyntax();
                Log.d("TAGTAG", "IS BIG E ? " + dis.bigEndian());
                // JPEG Lossless transfer syntaxes
                if (transferSyntax.equals("1.2.840.10008.1.2.4.70") || transferSyntax.equals("1.2.840.10008.1.2.4.57"))
                    dicomFile.isJPEGLossless = true;
                // JPEG 2000 transfer syntaxes are not supported here
                else if (transferSyntax.equals("1.2.840.10008.1.2.4.90") || transferSyntax.equals("1.2.840.10008.1.2.4.91"))
                {
                    dicomFile.isJPEG2000 = true;
                    throw new ViewerException(context.getResources().getString(R.string.error_internal), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);
                }

                dicomFile.pixelData = pixelData;
            }

            dicomFile.seriesDescritpion = attributes.getString(Tag.SeriesDescription, "Series description unknown"); // 0008,103E
            dicomFile.studyDescription = attributes.getString(Tag.StudyDescription, "Study description unknown");
            dicomFile.studyDate = attributes.getDate(Tag.StudyDate); // 0008,0020
            dicomFile.modality = attributes.getString(Tag.Modality, "Modality unknown"); // 0008,0060
            // wc, ww and their original copies change only when the header carries the tag;
            // otherwise the values already held by the DICOMFile stay.
            String windowCenter = attributes.getString(Tag.WindowCenter);
            if (windowCenter != null)
            {
                dicomFile.wc = Utils.getIntFromString(windowCenter);
                dicomFile.originalwc = dicomFile.wc;
            }
            String windowWidth = attributes.getString(Tag.WindowWidth);
            if (windowWidth != null)
            {
                dicomFile.ww = Utils.getIntFromString(windowWidth);
                dicomFile.originalww = dicomFile.ww;
            }
            String rescaleSlope = attributes.getString(Tag.RescaleSlope, "");
            if (rescaleSlope != null)
                dicomFile.slope = Utils.getIntFromString(rescaleSlope);
            String rescaleIntercept = attributes.getString(Tag.RescaleIntercept, "");
            if (rescaleIntercept != null)
                dicomFile.intercept = Utils.getIntFromString(rescaleIntercept);
            // Bits allocated defaults to 16, the only depth that convertToIntPixelData decodes.
            dicomFile.bitsAllocated = attributes.getInt(Tag.BitsAllocated, 16); // 0028,0100
            // The dataset's byte order decides which byte of each pair is high in
            // convertToIntPixelData.
            dicomFile.isBigEndian = attributes.bigEndian();

            // 0028,0103 : Pixel Representation: (0 = unsigned, 1 = 2's complement)
            int pixelRepresentation = attributes.getInt(Tag.PixelRepresentation, 1);
            // pixelFormat tells convertToIntPixelData the sample layout: 1 for unsigned 16-bit, 2
            // for signed 16-bit and 0 for anything else. Because Pixel Representation defaults to
            // 1, 16-bit data without that tag is read as signed.
            if (pixelRepresentation == 0 && dicomFile.bitsAllocated == 8)
                dicomFile.pixelFormat = 0;
            else if (pixelRepresentation == 0 && dicomFile.bitsAllocated == 16)
                dicomFile.pixelFormat = 1;
            else if (pixelRepresentation == 1 && dicomFile.bitsAllocated == 16)
                dicomFile.pixelFormat = 2;
            else
                dicomFile.pixelFormat = 0;

            dis.close();
        }
        catch (IOException e)
        {
            throw new ViewerException(context.getResources().getString(R.string.error_zip), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);
        }

    }

    /**
     * Decides whether cross-referencing is possible. Series with a null or empty file list are
     * skipped, so an empty input returns true. A null or non-DICOM first file returns false at
     * once, as does a first file whose study UID differs from the first non-null study UID met so
     * far.
     */
    public static boolean displayCrossRef(List<ClinicalSerie> clinicalSerieList)
    {
        String studyInstanceUID = null;
        for (ClinicalSerie clinicalSerie : clinicalSerieList)
        {
            List<DICOMFile> dicomFileList = clinicalSerie.fileList;
            if (dicomFileList == null || dicomFileList.isEmpty())
                continue;

            DICOMFile dicomFile = dicomFileList.get(0);
            if (dicomFile != null && dicomFile.isDICOM)
            {
                if (studyInstanceUID == null)
                    studyInstanceUID = dicomFile.studyInstanceUID;
                else if (studyInstanceUID.equals(dicomFile.studyInstanceUID) == false)
                    return false;
            }
            else
                return false;
        }

        return true;
    }

    /**
     * Prepare the files for the Controller by ordering all DICOMFile
     *
     * @param context
     * @param viewerEntryList
     * @return the ordered ClinicalSerie
     * @throws ViewerException
     */
    public static List<ClinicalSerie> prepareFiles(Context context, List<ViewerEntry> viewerEntryList) throws ViewerException
    {
        // Builds one ClinicalSerie per archive, then hands the list to sortExam for regrouping.
        // numberOfSerie counts archives and also serves as the series number and series UID text
        // of image entries, so images from the second archive get series number 2 and UID "2".
        List<ClinicalSerie> clinicalSerieList = new ArrayList<ClinicalSerie>();
        int numberOfSerie = 0;

        for (ViewerEntry viewerEntry : viewerEntryList)
        {
            int numberOfJPEG = 0;
            boolean isJPEG = false;
            List<DICOMFile> dicomFileList = new ArrayList<DICOMFile>();
            ZipResourceFile zipResourceFile;
            try
            {
                zipResourceFile = new ZipResourceFile(viewerEntry.zipFile);
            }
            catch (IOException e)
            {
                // A zip that cannot be opened stops the load with the I/O message itself rather
                // than a localized string.
                throw new ViewerException(e.getMessage());
            }
            try
            {
                numberOfSerie++;
                List<DICOMFile> jpegList = new ArrayList<DICOMFile>();
                InputStream inputStreamTmp;
                // An archive with no entries aborts the whole load rather than being skipped.
                ZipResourceFile.ZipEntryRO[] entries = zipResourceFile.getAllEntries();
                if (entries == null || entries.length == 0)
                    throw new ViewerException(context.getResources().getString(R.string.error_no_series), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);

                for (int fidx = 0; fidx < entries.length; fidx++)
                {

                    String fileName = entries[fidx].mFileName;
                    inputStreamTmp = zipResourceFile.getInputStream(fileName);
                    try
                    {
                        // prepareForSort returns null for entries without the DICM marker or
                        // usable dimensions; those entries are retried as ordinary images.
                        DICOMFile dicomFile = DICOMHelper.prepareForSort(context, fileName, inputStreamTmp);
                        if (dicomFile == null)
                        {
                            // The header check already consumed the start of the stream, so the
                            // entry is reopened before image decoding. The finally block below
                            // then closes this new stream.
                            inputStreamTmp.close();
                            inputStreamTmp = zipResourceFile.getInputStream(fileName);
                            Bitmap bitmap = Utils.getImageBitmapFromStream(inputStreamTmp);
                            if (bitmap != null)
                            {
                                numberOfJPEG++;
                                // Image entries get instance number 0, no geometry and isDICOM
                                // false. Entries that decode as neither DICOM nor image are
                                // dropped.
                                dicomFile = new DICOMFile(fileName, 0, null, String.valueOf(numberOfSerie), numberOfSerie, null, null, null, 0, 0, false, null, null, null, null, "jpeg", null, null);
                                dicomFile.bitmap = bitmap;
                                isJPEG = true;
                            }
                        }

                        if (dicomFile != null)
                        {
                            dicomFile.zipFilePath = viewerEntry.zipFile;
                            if (!dicomFile.isDICOM)
                                jpegList.add(dicomFile);
                            else
                                dicomFileList.add(dicomFile);
                        }
                    }
                    finally
                    {
                        if (inputStreamTmp != null)
                            inputStreamTmp.close();
                    }
                }

                if (isJPEG)
                {
                    // Images whose names are Base64 are ordered by JPEGHelper from those names.
                    if (JPEGHelper.areFilesBase64(jpegList))
                    {
                        try
                        {
                            dicomFileList.addAll(JPEGHelper.orderJPEGFilesBASE64(jpegList));
                        }
                        catch (IllegalArgumentException e)
                        {
                            throw new ViewerException(context.getResources().getString(R.string.error_internal));
                        }
                    }
                    else if (jpegList.isEmpty() || jpegList.get(jpegList.size() - 1).instanceNumber == 0)
                    {
                        // Otherwise, the SHA-512 ordering is keyed by the archive's sha512Name,
                        // falling back to the zip path when that name is null or empty.
                        if (viewerEntry.sha512Name == null || viewerEntry.sha512Name.isEmpty())
                            viewerEntry.sha512Name = viewerEntry.zipFile;

                        List<String> orderedJPEGList = JPEGHelper.orderJPEGFilesSHA512(viewerEntry.sha512Name, numberOfJPEG);
                        List<DICOMFile> dicomFileListTmp = new ArrayList<DICOMFile>();
                        // Each name in the ordered list is matched against the collected images
                        // and numbered 1, 2, 3 and so on in list order. Images whose names are not
                        // in the list are left out of the serie.
                        for (int i = 0; i < orderedJPEGList.size(); i++)
                        {
                            for (DICOMFile dicomFile : jpegList)
                            {
                                if (dicomFile.fileName.equals(orderedJPEGList.get(i)))
                                {
                                    dicomFile.instanceNumber = i + 1;
                                    dicomFileListTmp.add(dicomFile);
                                }
                            }
                        }

                        dicomFileList.addAll(dicomFileListTmp);
                    }
                }
            }
            catch (IOException e)
            {
                throw new ViewerException(context.getResources().getString(R.string.error_zip), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);
            }

            // Annotations are parsed per archive, and sortExam later copies them to each DICOM
            // group it creates from this archive's files.
            List<Annotation> annotationList = new ArrayList<Annotation>();
            try
            {
                if (viewerEntry.annotation != null)
                    annotationList = AnnotationHelper.getAnnotations(viewerEntry.annotation);
            }
            catch (JSONException e)
            {
                throw new ViewerException(context.getResources().getString(R.string.error_internal), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);
            }
            catch (IllegalArgumentException e)
            {
                throw new ViewerException(context.getResources().getString(R.string.error_internal), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);
            }

            if (dicomFileList != null && !dicomFileList.isEmpty())
            {
                String modality = "Modality unknown";
                if (dicomFileList.get(0) != null)
                    modality = dicomFileList.get(0).modality;
                // Modality and the isDICOM flag follow the first file. DICOM files precede images
                // in the list, because images are appended after the DICOM entries.
                clinicalSerieList.add(new ClinicalSerie(dicomFileList, modality, annotationList, dicomFileList.get(0).isDICOM));
            }
        }

        // Throws when no archive produced a single file.
        if (clinicalSerieList.isEmpty())
            throw new ViewerException(context.getResources().getString(R.string.error_no_series), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);
        return sortExam(clinicalSerieList, context);
    }

    /**
     * Regroups files across archives. Each image serie is kept whole under its own jpeg-n key,
     * while every DICOM file is filed under generateDicomSortKey. Files from different archives
     * with equal keys therefore merge, and one archive can split into several series, for example
     * by echo number. Groups are ordered by the first file's series number and files by instance
     * number, and serieId counts up from 1 in that final order.
     */
    private static List<ClinicalSerie> sortExam(List<ClinicalSerie> clinicalSeries, Context context) throws ViewerException
    {
        Map<String, ClinicalSerie> dicomExam = new HashMap<String, ClinicalSerie>();
        int refNumber = 0;

        String sortKey;
        for (ClinicalSerie clinicalSerie : clinicalSeries)
        {
            if (clinicalSerie.fileList == null || clinicalSerie.fileList.isEmpty())
                continue;

            DICOMFile dicomFile = clinicalSerie.fileList.get(0);

            if (dicomFile.isDICOM == false)
            {
                refNumber++;
                sortKey = "jpeg-" + refNumber;

                dicomExam.put(sortKey, clinicalSerie);
            }
            else
            {
                for (DICOMFile file : clinicalSerie.fileList)
                {
                    sortKey = generateDicomSortKey(file);
                    if (dicomExam.containsKey(sortKey))
                        dicomExam.get(sortKey).fileList.add(file);
                    else
                    {
                        Log.d("TAGTAG", "SORTKEY : " + sortKey);
                        List<DICOMFile> dicomFileList = new ArrayList<DICOMFile>();
                        dicomFileList.add(file);
                        // A new group copies the annotation list of the serie where its first file
                        // was found; files that join it later add none.
                        dicomExam.put(sortKey, new ClinicalSerie(dicomFileList, file.modality, clinicalSerie.annotationList, dicomFile.isDICOM));
                    }
                }
            }
        }

        // HashMap iteration order is unspecified. Collections.sort is stable, so series with equal
        // series numbers keep that unspecified relative order.
        List<ClinicalSerie> sortedSeries = new ArrayList<ClinicalSerie>(dicomExam.values());
        Collections.sort(sortedSeries, new DicomListComparator());

        List<ClinicalSerie> finalList = new ArrayList<ClinicalSerie>();

        int serieId = 1;

        for (ClinicalSerie clinicalSerie : sortedSeries)
        {
            Collections.sort(clinicalSerie.fileList, new Comparator<DICOMFile>()
            {
                public int compare(DICOMFile o1, DICOMFile o2)
                {
                    // Ascending instance number; the sort is stable, so files with equal numbers
                    // keep their current relative order.
                    return o1.instanceNumber - o2.instanceNumber;
                }
            });

            // Every file of a series gets the same serieId, and createDicomPreview copies it from
            // the first file.
            for (DICOMFile dicomFile : clinicalSerie.fileList)
                dicomFile.serieId = serieId;
            serieId++;

            try
            {
                // Only the lower-middle file, the one createDicomPreview draws, is fully parsed
                // here, so pixels are loaded for one file per series. The other files keep only
                // the fields prepareForSort set.
                int middleIndex = clinicalSerie.fileList.size() / 2;
                if (middleIndex != 0)
                    middleIndex--;

                if (clinicalSerie.fileList.get(middleIndex) != null && clinicalSerie.fileList.get(middleIndex).isDICOM)
                {
                    String fileName = clinicalSerie.fileList.get(middleIndex).fileName;
                    InputStream inputStream = new ZipResourceFile(clinicalSerie.fileList.get(middleIndex).zipFilePath).getInputStream(fileName);
                    try
                    {
                        parseInputStream(context, clinicalSerie.fileList.get(middleIndex), inputStream);
                    }
                    finally
                    {
                        if (inputStream != null)
                            inputStream.close();
                    }
                }
            }
            catch (IOException e)
            {
                throw new ViewerException(context.getResources().getString(R.string.error_zip), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);
            }

            finalList.add(clinicalSerie);
        }

        return finalList;
    }


    /**
     * Tests for the DICOM file marker: a 128-byte preamble followed by the four ASCII bytes DICM.
     * The stream is left past the bytes read, and callers hand the same stream on to
     * DicomInputStream. A null stream is reported as an archive error rather than returning false.
     */
    private static boolean isDICOMFormat(Context context, InputStream io) throws ViewerException
    {
        if (io == null)
            throw new ViewerException(context.getResources().getString(R.string.error_zip), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);

        // We first check if the file contains a DICOM header
        try
        {
            byte[] bytes = new byte[4];
            io.skip(128);
            io.read(bytes);
            String str = new String(bytes);
            if (!str.equals("DICM"))
                return false;
        }
        catch (IOException e)
        {
            throw new ViewerException(context.getResources().getString(R.string.error_zip), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION);
        }
        return true;
    }

    /**
     * Orders series by the series number of each first file, ascending. sortExam only passes
     * groups created with at least one file, so get(0) always finds an element there.
     */
    static class DicomListComparator<T extends Comparable<T>> implements Comparator<ClinicalSerie>
    {
        @Override
        public int compare(ClinicalSerie o1, ClinicalSerie o2)
        {
            DICOMFile dicomFile1;

            dicomFile1 = o1.fileList.get(0);
            DICOMFile dicomFile2 = o2.fileList.get(0);

            return dicomFile1.seriesNumber - dicomFile2.seriesNumber;
        }
    }
}
