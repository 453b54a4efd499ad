// Small replacement for dcm4che3's Tag, written for this project: the tag numbers the viewer reads.
package org.dcm4che3.data;

/**
 * Only these tag numbers are defined; dcm4che3's Tag has a constant for every tag in the DICOM
 * dictionary.
 */
public class Tag
{
    public static final int StudyDate = 0x00080020;
    public static final int Modality = 0x00080060;
    public static final int StudyDescription = 0x00081030;
    public static final int SeriesDescription = 0x0008103E;
    public static final int PatientName = 0x00100010;
    public static final int PatientID = 0x00100020;
    public static final int ClinicalTrialSponsorName = 0x00120010;
    public static final int EchoNumbers = 0x00180086;
    public static final int DiffusionBValue = 0x00189087;
    public static final int StudyInstanceUID = 0x0020000D;
    public static final int SeriesInstanceUID = 0x0020000E;
    public static final int SeriesNumber = 0x00200011;
    public static final int InstanceNumber = 0x00200013;
    public static final int ImagePositionPatient = 0x00200032;
    public static final int ImageOrientationPatient = 0x00200037;
    public static final int PhotometricInterpretation = 0x00280004;
    public static final int Rows = 0x00280010;
    public static final int Columns = 0x00280011;
    public static final int PixelSpacing = 0x00280030;
    public static final int BitsAllocated = 0x00280100;
    public static final int PixelRepresentation = 0x00280103;
    public static final int WindowCenter = 0x00281050;
    public static final int WindowWidth = 0x00281051;
    public static final int RescaleIntercept = 0x00281052;
    public static final int RescaleSlope = 0x00281053;
    public static final int PixelData = 0x7FE00010;
}
