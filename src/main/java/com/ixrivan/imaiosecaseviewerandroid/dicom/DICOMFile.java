/*
 * Carries one image slice of a series: identifying metadata, display settings, raw pixel bytes and
 * the decoded bitmap, plus the segment and protractor annotations drawn on it. The full
 * constructor fills metadata only, and the pixel, window and bitmap fields are assigned
 * afterwards. cleanMemory later drops those while keeping the position fields. Those position
 * fields (ps, ipp, iop) drive getVoxelCoord, which maps an image pixel to patient space;
 * canFileCrossRef reports whether all three are present.
 */
package com.ixrivan.imaiosecaseviewerandroid.dicom;

import android.graphics.Bitmap;

import com.ixrivan.imaiosecaseviewerandroid.annotation.ProtractorView;
import com.ixrivan.imaiosecaseviewerandroid.annotation.SegmentView;
import com.ixrivan.imaiosecaseviewerandroid.crossRef.ImageOrientationPatient;
import com.ixrivan.imaiosecaseviewerandroid.crossRef.Vector2;
import com.ixrivan.imaiosecaseviewerandroid.crossRef.Vector3;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DICOMFile  implements Serializable {
    public String fileName;
    public int instanceNumber;
    public String studyInstanceUID;
    public String seriesInstanceUID;
    public int seriesNumber;
    public ImageOrientationPatient iop; // Patient orientation
    public Vector3 ipp; // Patient position
    public Vector2 ps; // Pixel spacing
    public String studyDescription;
    public String seriesDescritpion;
    public Date studyDate;
    public boolean isDICOM;
    public int slope, intercept;
    /**
     * cleanMemory zeroes ww and wc but leaves originalww and originalwc, so the original pair
     * survives a memory release.
     */
    public int originalww, originalwc, ww, wc;
    public int height, width;
    public int bitsAllocated;
    public boolean isJPEGLossless;
    public boolean isJPEG2000;
    public int pixelFormat;
    public byte[] pixelData;
    public Bitmap bitmap;
    public List<SegmentView> segmentViews = new ArrayList<>();
    public List<ProtractorView> protractorViews = new ArrayList<>();
    public Integer borderColorCell;
    public int serieId;
    public boolean isBigEndian;
    public String clinicalTrialSponsorName;
    public String patientId;
    public Integer echoNumber;
    public String diffusionBvalue;
    public String modality;
    public String patientName;
    public String photometricInterpretation;

    /** The zip that contains this file, or null if not applicable */
    public String zipFilePath;

    /**
     * Lightweight constructor: only spacing, size and annotations are set, so iop and ipp stay
     * null and canFileCrossRef returns false. The given lists replace the default empty ones, so a
     * null argument leaves a null list.
     */
    public DICOMFile(Vector2 ps, int width, int height, List<ProtractorView> protractorViews, List<SegmentView> segmentViews){
        this.ps = ps;
        this.width = width;
        this.height = height;
        this.protractorViews = protractorViews;
        this.segmentViews = segmentViews;
    }

    /**
     * Annotation lists keep their empty defaults here; pixel data, bitmap, window and slope fields
     * stay at zero or null until assigned.
     */
    public DICOMFile(
            String fileName, int instanceNumber, String studyInstanceUID,
            String seriesInstanceUID, int seriesNumber, ImageOrientationPatient iop,
            Vector3 ipp, Vector2 ps, int width, int height, boolean isDICOM,
            String clinicalTrialSponsorName, String patientId, Integer echoNumber,
            String diffusionBvalue, String modality, String patientName,
            String photometricInterpretation
    ){
        this.fileName = fileName;
        this.instanceNumber = instanceNumber;
        this.studyInstanceUID = studyInstanceUID;
        this.seriesInstanceUID = seriesInstanceUID;
        this.seriesNumber = seriesNumber;
        this.iop = iop;
        this.ipp = ipp;
        this.ps = ps;
        this.isDICOM = isDICOM;
        this.width = width;
        this.height = height;
        this.clinicalTrialSponsorName = clinicalTrialSponsorName;
        this.patientId = patientId;
        this.echoNumber = echoNumber;
        this.diffusionBvalue = diffusionBvalue;
        this.modality = modality;
        this.patientName = patientName;
        this.photometricInterpretation = photometricInterpretation;
    }

    /**
     * Identifiers, size, annotations and the ps, ipp and iop geometry are untouched, so
     * canFileCrossRef and getVoxelCoord still work afterwards.
     */
    public void cleanMemory(){
        this.pixelData = null;
        this.bitmap = null;
        this.patientName = null;
        this.seriesDescritpion = null;
        this.slope = 0;
        this.intercept = 0;
        this.ww = 0;
        this.wc = 0;
        this.bitsAllocated = 0;
        this.photometricInterpretation = null;
        this.isBigEndian = false;
    }

    /**
     * Position = ipp + x * ps.x along iop.x + y * ps.y along iop.y; e.g. ipp (10,20,30), ps
     * (0.5,0.5), iop.x (1,0,0), iop.y (0,1,0), x=4, y=2 gives (12,21,30). All three geometry
     * fields are dereferenced, so call only when canFileCrossRef is true.
     */
    public Vector3 getVoxelCoord(int x, int y){
        float Sx = this.ps.x;
        float Sy = this.ps.y;
        float x0 = this.ipp.x;
        float y0 = this.ipp.y;
        float z0 = this.ipp.z;
        float xx = this.iop.x.x;
        float xy = this.iop.x.y;
        float xz = this.iop.x.z;
        float yx = this.iop.y.x;
        float yy = this.iop.y.y;
        float yz = this.iop.y.z;
        float Px = x0 + xx * x * Sx + yx * y * Sy;
        float Py = y0 + xy * x * Sx + yy * y * Sy;
        float Pz = z0 + xz * x * Sx + yz * y * Sy;
        return new Vector3(Px, Py, Pz);
    }

    public boolean canFileCrossRef(){
        return (this.ps != null && this.iop != null && this.ipp != null);
    }

    /**
     * Uses no instance state: the difference v2 - v1, passed through Vector3.normalized().
     */
    public Vector3 getNormVector(Vector3 v1, Vector3 v2){
        return new Vector3(v2.x - v1.x, v2.y - v1.y, v2.z - v1.z).normalized();
    }
}
