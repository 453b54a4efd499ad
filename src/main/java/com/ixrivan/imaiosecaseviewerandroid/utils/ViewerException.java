package com.ixrivan.imaiosecaseviewerandroid.utils;

import com.ixrivan.imaiosecaseviewerandroid.dicom.DICOMFile;

/**
 * Error reported to the host through ECaseViewerListener.onError. The tag tells whether the
 * message is meant for the user (SHOW_PRODUCTION) or is internal (HIDE).
 */
public class ViewerException extends Exception {

    public enum ViewerExceptionTag { SHOW_PRODUCTION, HIDE }

    public final ViewerExceptionTag tag;
    public final String detail;
    public final DICOMFile dicomFile;

    public ViewerException(String message) {
        this(message, ViewerExceptionTag.SHOW_PRODUCTION, null, null);
    }

    public ViewerException(String message, ViewerExceptionTag tag) {
        this(message, tag, null, null);
    }

    public ViewerException(String message, String detail, ViewerExceptionTag tag) {
        this(message, tag, detail, null);
    }

    public ViewerException(String message, ViewerExceptionTag tag, String detail, DICOMFile dicomFile) {
        super(message);
        this.tag = tag;
        this.detail = detail;
        this.dicomFile = dicomFile;
    }
}
