// Replacement for rii-mango's JPEG lossless decoder (not served by Maven Central), written for this project.
package edu.uthscsa.ric.volume.formats.jpeg;

/**
 * Plain holder for one scan component's three selectors. The setters do no range checks, so any
 * int is stored exactly as given, and every field reads 0 until it is set.
 */
public class ScanComponent {

    private int acTabSel;
    private int dcTabSel;
    private int scanCompSel;
    
    /**
     * Get the ac tab sel 
     * @return the ac tab sel.
     */
    public int getAcTabSel() {
        return acTabSel;
    }
    
    /**
     * Get the dc tab sel
     * @return dc tab sel
     */
    public int getDcTabSel() {
        return dcTabSel;
    }
    
    /**
     * Get the scan compo sel
     * @return scan compo sel
     */
    public int getScanCompSel() {
        return scanCompSel;
    }
    
    /**
     * Set the acTabSel
     * @param acTabSelector set the acTab selector
     */
    public void setAcTabSel(int acTabSelector) {
        this.acTabSel = acTabSelector;
    }
    
    /**
     * Set the dc tab selector
     * @param dcTabSelector
     */
    public void setDcTabSel(int dcTabSelector) {
        this.dcTabSel = dcTabSelector;
    }
    
    /**
     * Set the scan Component
     * @param scanCompSelector
     */
    public void setScanCompSel(int scanCompSelector) {
        this.scanCompSel = scanCompSelector;
    }
    
}
