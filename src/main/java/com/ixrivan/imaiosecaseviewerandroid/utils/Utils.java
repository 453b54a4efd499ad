/*
 * Collects stateless static helpers for the viewer: parsing of DICOM-style strings, bitmap
 * adjustments, hashing, window presets, MPR scaling and 2D geometry on points and lines. The
 * helpers that touch the viewer read the current file and image from a CellFragment or the pixel
 * spacing from the SerieController singleton, and write back through changeWWWC or the given
 * Matrix.
 */
package com.ixrivan.imaiosecaseviewerandroid.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.ixrivan.imaiosecaseviewerandroid.cell.CellFragment;
import com.ixrivan.imaiosecaseviewerandroid.crossRef.Vector2;
import com.ixrivan.imaiosecaseviewerandroid.dicom.DICOMFile;
import com.ixrivan.imaiosecaseviewerandroid.dicom.DICOMHelper;
import com.ixrivan.imaiosecaseviewerandroid.mpr.MPRIndex;
import com.ixrivan.imaiosecaseviewerandroid.mpr.MPRSerie;
import com.ixrivan.imaiosecaseviewerandroid.mpr.SerieController;

import edu.uthscsa.ric.volume.formats.jpeg.JPEGLosslessDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers of the viewer. dp2px comes from the presenter's Utils.
 */
public abstract class Utils extends fr.ixrivan.imaiospresenterandroid.Utils {

    public static boolean isFloat(String str) {
        if (str == null)
            return false;
        try {
            Float.parseFloat(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * First backslash-separated value, decimals truncated: "40.5\400" gives 40. Empty or
     * unparsable gives 0.
     */
    public static int getIntFromString(String str) {
        if (str == null)
            return 0;
        try {
            // The regex "\\\\" matches one backslash; the cast truncates toward zero, so "-3.7"
            // gives -3, and an empty string makes parseDouble throw and yields 0.
            return (int) Double.parseDouble(str.split("\\\\")[0].trim());
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return 0;
        }
    }

    /**
     * DICOM person name to display text: "DOE^JOHN" gives "DOE JOHN".
     */
    public static String parseSentence(String str) {
        // Carets and equals signs become spaces, then runs of spaces collapse and the ends are
        // trimmed, so "DOE^JOHN^^^" gives "DOE JOHN" with no trailing spaces. str must not be
        // null.
        return str.replaceAll("[\\^=]", " ").replaceAll(" +", " ").trim();
    }

    /**
     * Null when the stream is not an image Android can decode.
     */
    public static Bitmap getImageBitmapFromStream(InputStream inputStream) throws ViewerException {
        return BitmapFactory.decodeStream(inputStream);
    }

    /**
     * New bitmap with each colour channel mapped to c * contrast + brightness (0-255 scale).
     */
    public static Bitmap changeBitmapContrastBrightness(Bitmap bmp, float contrast, float brightness) throws ViewerException {
        if (bmp == null)
            throw new ViewerException("No image to adjust", ViewerException.ViewerExceptionTag.HIDE);
        // The first three rows scale R, G and B by contrast and add brightness, and the fourth
        // keeps alpha; with contrast 1.5 and brightness -20 a channel of 100 becomes 130.
        ColorMatrix cm = new ColorMatrix(new float[]{
                contrast, 0, 0, 0, brightness,
                0, contrast, 0, 0, brightness,
                0, 0, contrast, 0, brightness,
                0, 0, 0, 1, 0});
        Bitmap result = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        new Canvas(result).drawBitmap(bmp, 0, 0, paint);
        return result;
    }

    public static String getLastBitFromPath(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static String removeExtFromFile(String name, String ext) {
        return name.endsWith(ext) ? name.substring(0, name.length() - ext.length()) : name;
    }

    /**
     * Lower-case hex SHA-512 of the UTF-8 bytes.
     */
    public static String getHashSHA512(String str) throws ViewerException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-512").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new ViewerException(e.getMessage(), ViewerException.ViewerExceptionTag.HIDE);
        }
    }

    public static boolean isStringBase64(String str) {
        if (str == null || str.isEmpty() || str.length() % 4 != 0 || !str.matches("[A-Za-z0-9+/]*={0,2}"))
            return false;
        try {
            Base64.getDecoder().decode(str);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static int getFirstNumberFromString(String str) {
        Matcher matcher = Pattern.compile("\\d+").matcher(str);
        // Only the first run of digits is taken and a minus sign is ignored, so "Series -12 of 40"
        // gives 12; a string with no digits gives 0.
        return matcher.find() ? Integer.parseInt(matcher.group()) : 0;
    }

    /**
     * DYNAMIC preset: the window spans the current image's values, from min to max.
     */
    public static void setDynamicPresetFragment(CellFragment cellFragment) {
        DICOMFile file = cellFragment.getCurrentFile();
        if (file == null || !file.isDICOM || cellFragment.getImage16() == null) {
            cellFragment.changeWWWC(1, 0);
            return;
        }
        int[] data = cellFragment.getImage16().getOriginalImageData();
        // JPEG-lossless pixels are decoded again from the raw pixel data, first component only,
        // and passed with the intercept to DICOMHelper.manageIntercept; a decoding error leaves
        // the window unchanged.
        if (file.isJPEGLossless) {
            try {
                data = DICOMHelper.manageIntercept(new JPEGLosslessDecoder(file.pixelData).decode()[0], file.intercept);
            } catch (IOException e) {
                return;
            }
        }
        if (data == null || data.length == 0)
            return;
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int v : data) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        // Example: values from -1000 to 3000 give width 4000 and centre 1000; integer division
        // truncates toward zero, so values from -1001 to 0 give centre -500.
        cellFragment.changeWWWC(max - min, (max + min) / 2);
    }

    /**
     * MPR thumbnail turned as its cell shows it: rotation, then mirroring.
     */
    public static Bitmap manageIcon(Context context, float rotationDegree, boolean mirrored, Bitmap bitmap, MPRSerie mprSerie) {
        Matrix matrix = new Matrix();
        // postRotate then postScale means the mirror flips the already rotated image left to
        // right; createBitmap sizes the result to the turned bounds, so a 90-degree turn swaps
        // width and height.
        matrix.postRotate(rotationDegree);
        if (mirrored)
            matrix.postScale(-1, 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales a reconstructed MPR bitmap (x = slice index, y = in-plane pixel) to its real aspect,
     * so that after the caller's rotation it fits the view.
     */
    public static void resizeMPRImage(Matrix matrix, int bitmapWidth, int bitmapHeight, MPRIndex originalPlane,
                                      int viewWidth, int viewHeight, MPRSerie mprSerie) {
        matrix.reset();
        Vector2 ps = SerieController.getInstance().getPs(mprSerie);
        // ratio is column spacing over row spacing, the factor that stretches the bitmap's width
        // to real proportions; a missing or zero spacing gives 1.
        float ratio = (ps == null || ps.x == 0 || ps.y == 0) ? 1 : ps.x / ps.y;
        float k;
        // At plus or minus 90 degrees the caller's rotation swaps axes, so the bitmap height is
        // fitted to the view width. Example: 200x100 bitmap, ratio 2, view 800x600; unrotated k =
        // min(2, 6) = 2 and the scale (4, 2) gives 800x200; rotated k = min(8, 1.5) = 1.5 and the
        // scale (3, 1.5) gives 600x150, which turns to 150x600.
        if (Math.abs(mprSerie.getRotationDegree()) == 90)
            k = Math.min(viewWidth / (float) bitmapHeight, viewHeight / (bitmapWidth * ratio));
        else
            k = Math.min(viewWidth / (bitmapWidth * ratio), viewHeight / (float) bitmapHeight);
        matrix.setScale(k * ratio, k);
    }

    public static double distBetweenTwoPoints(Point a, Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    /**
     * Length in mm with the pixel spacing, or in pixels when ps is null.
     */
    public static Double getDistanceWithPs(Vector2 ps, float x1, float y1, float x2, float y2) {
        float sx = ps == null ? 1 : ps.x;
        float sy = ps == null ? 1 : ps.y;
        // Each axis is scaled before the hypotenuse, so with ps (0.5, 0.8) a step of 6 columns and
        // 10 rows is hypot(3, 8), about 8.54 mm.
        return Math.hypot((x2 - x1) * sx, (y2 - y1) * sy);
    }

    /**
     * "8.4 mm", "12.3 mm", "15.20 cm" (cm from 100 mm).
     */
    public static String getDistanceWithUnitFromMillimeters(double mm) {
        // The test uses the unrounded value, so 99.96 prints as "100.0 mm"; Locale.ENGLISH keeps a
        // point as the decimal separator.
        if (mm < 100)
            return String.format(Locale.ENGLISH, "%.1f mm", mm);
        return String.format(Locale.ENGLISH, "%.2f cm", mm / 10);
    }

    /**
     * Directed angle from line a to line b, in degrees within [0, 360).
     */
    public static Double getAngleBetweenLines(Line a, Line b) {
        double angleA = Math.atan2(a.e.y - a.s.y, a.e.x - a.s.x);
        double angleB = Math.atan2(b.e.y - b.s.y, b.e.x - b.s.x);
        double angle = Math.toDegrees(angleB - angleA);
        // The raw difference lies in (-360, 360); adding 360 to negatives maps it into [0, 360),
        // so lines at 170 and -170 degrees give -340 and then 20.
        return angle < 0 ? angle + 360 : angle;
    }

    /**
     * Intersection of the two segments, null when they are parallel or do not cross.
     */
    public static Point findIntersection(Line a, Line b) {
        Point p = Line.intersectAt(a, b);
        if (p == null || !onSegment(a, p) || !onSegment(b, p))
            return null;
        return p;
    }

    private static boolean onSegment(Line l, Point p) {
        // The tolerance is 1e-3 of the segment's larger extent, never below 1e-3, so a float
        // intersection just past an endpoint, or beside a vertical segment's zero-width x range,
        // still counts; (0,0) to (500,10) gets 0.5.
        float eps = 1e-3f * Math.max(1, Math.max(Math.abs(l.e.x - l.s.x), Math.abs(l.e.y - l.s.y)));
        return p.x >= Math.min(l.s.x, l.e.x) - eps && p.x <= Math.max(l.s.x, l.e.x) + eps
                && p.y >= Math.min(l.s.y, l.e.y) - eps && p.y <= Math.max(l.s.y, l.e.y) + eps;
    }
}
