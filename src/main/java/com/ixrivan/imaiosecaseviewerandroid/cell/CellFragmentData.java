package com.ixrivan.imaiosecaseviewerandroid.cell;

import com.ixrivan.imaiosecaseviewerandroid.dicom.ClinicalSerie;

/**
 * Data model to use for a cell fragment
 */
public class CellFragmentData {

    /**
     * the selected util
     */
    private int selectedUtil;

    /**
     * the clinical serie attach to this data
     */
    private ClinicalSerie serie;

    /**
     * should we display the cross ref or no
     */
    private boolean displayCrossRef;

    /**
     * the serie display id, used for color for cross ref
     */
    private int serieDisplayId;

    /**
     * should we force the inversion or not
     */
    private Boolean forceInvert;

    /**
     * the color border cell
     */
    private ColorBorderCell colorBorderCell;

    /**
     * should we display the annot or not
     */
    private boolean displayAnnot;

    /**
     * is Mpr mode
     */
    private boolean mprMode;

    /**
     * Constructor
     *
     * @param selectedUtil       the selected util
     * @param serie              the clinical serie attach to this data
     * @param displayCrossRef    should we display the cross ref or no
     * @param serieDisplayId     the serie display id, used for color for cross ref
     * @param colorBorderCell    the color border cell
     * @param displayAnnot       should we display the annot
     * @param mprMode            is mpr mode or no
     */
    public CellFragmentData(int selectedUtil, ClinicalSerie serie, boolean displayCrossRef, int serieDisplayId, ColorBorderCell colorBorderCell, boolean displayAnnot, boolean mprMode) {
        // forceInvert is not set here and stays null until setForceInvert is called, so a fresh
        // instance means no forced inversion either way.
        this.selectedUtil = selectedUtil;
        this.serie = serie;
        this.displayCrossRef = displayCrossRef;
        this.serieDisplayId = serieDisplayId;
        this.colorBorderCell = colorBorderCell;
        this.displayAnnot = displayAnnot;
        this.mprMode = mprMode;
    }

    public int getSelectedUtil() {
        return selectedUtil;
    }

    public ClinicalSerie getSerie() {
        return serie;
    }

    public boolean isDisplayCrossRef() {
        return displayCrossRef;
    }

    public int getSerieDisplayId() {
        return serieDisplayId;
    }

    public ColorBorderCell getColorBorderCell() {
        return colorBorderCell;
    }

    public boolean isDisplayAnnot() {
        return displayAnnot;
    }

    public boolean isMprMode() {
        return mprMode;
    }

    /**
     * Only the border color, forceInvert, selected util and annotation flag can change after
     * construction; the serie, cross-ref flag, display id and MPR mode are fixed.
     */
    public void setColorBorderCell(ColorBorderCell colorBorderCell) {
        this.colorBorderCell = colorBorderCell;
    }

    /**
     * Returns a Boolean that is null unless set, so unboxing it without a null check throws
     * NullPointerException.
     */
    public Boolean getForceInvert() {
        return forceInvert;
    }

    public void setForceInvert(Boolean forceInvert) {
        this.forceInvert = forceInvert;
    }

    public void setSelectedUtil(int selectedUtil) {
        this.selectedUtil = selectedUtil;
    }

    public void setDisplayAnnot(boolean displayAnnot) {
        this.displayAnnot = displayAnnot;
    }
}
