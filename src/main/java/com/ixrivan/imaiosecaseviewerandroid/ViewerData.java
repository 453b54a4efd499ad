package com.ixrivan.imaiosecaseviewerandroid;

import com.ixrivan.imaiosecaseviewerandroid.dicom.ClinicalSerie;
import com.ixrivan.imaiosecaseviewerandroid.dicom.DICOMPreview;

import java.util.List;

/**
 * Cette classe regroupe les données primaires du viewer : séries et miniatures associées
 */
public class ViewerData {

    /**
     * The constructor stores the caller's lists as they are. Both fields are public and mutable.
     */
    public List<ClinicalSerie> exam;
    public List<DICOMPreview> previews;

    public ViewerData(List<ClinicalSerie> exam, List<DICOMPreview> previews) {
        this.exam = exam;
        this.previews = previews;
    }
}
