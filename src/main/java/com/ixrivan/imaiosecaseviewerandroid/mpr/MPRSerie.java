/*
 * Keeps the view state of one MPR plane display: the plane it shows (axeIndex), a reference plane
 * (originalPlanIndex), the current slice, rotation, mirroring, and annotations grouped by slice.
 * Every annotation method touches only the list for currentIndex, so the slice must be set before
 * adding, fetching or removing. getMprCrossRefData reaches the shared SerieController singleton to
 * read the other two planes' current slices and the series cube size. It turns them into two
 * MPRCrossRefData entries.
 */
package com.ixrivan.imaiosecaseviewerandroid.mpr;

import com.ixrivan.imaiosecaseviewerandroid.annotation.AnnotationView;
import com.ixrivan.imaiosecaseviewerandroid.annotation.ProtractorView;
import com.ixrivan.imaiosecaseviewerandroid.annotation.SegmentView;
import com.ixrivan.imaiosecaseviewerandroid.cell.ColorBorderCell;
import com.ixrivan.imaiosecaseviewerandroid.crossRef.CrossRefDataHelper;
import com.ixrivan.imaiosecaseviewerandroid.dicom.ClinicalSerie;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MPRSerie {
    private int id;        // Position of the serie, used to pick its border color
    /**
     * MPRIndex id of the displayed plane, resolved with getById in getMprCrossRefData.
     */
    private int axeIndex;
    private int currentIndex;
    private int maxIndex;
    /**
     * MPRIndex id used as the reference plane for AxisOrientation.getAxis in getMprCrossRefData.
     */
    private int originalPlanIndex;
    private ColorBorderCell colorBorderCell;

    // MPR serie transforms
    private  float rotationDegree;
    private  boolean isMirrored; // horizontal

    // HashMap contains the annotations by currentIndex
    private HashMap<Integer, List<AnnotationView>> annotationsByIndex = new HashMap<>();

    /**
     * The border color is picked from id once here; setId later does not change it.
     */
    public MPRSerie(int id){
        this.id = id;
        this.colorBorderCell = ColorBorderCell.getFromPosition(id, true);
        this.rotationDegree = 0;
        this.isMirrored = false;
    }

    public int getAxeIndex() { return axeIndex; }
    public int getCurrentIndex() { return currentIndex; }
    public int getMaxIndex() { return maxIndex; }
    public float getRotationDegree() { return rotationDegree; }
    public boolean getIsMirrored() { return isMirrored; }
    public void setAxeIndex(int axeIndex) { this.axeIndex = axeIndex; }
    public void setCurrentIndex(int currentIndex) { this.currentIndex = currentIndex; }
    public void setMaxIndex(int maxIndex) { this.maxIndex = maxIndex; }
    public void setRotationDegree(float rotationDegree) { this.rotationDegree = rotationDegree; }
    public void setIsMirrored(boolean isMirrored) { this.isMirrored = isMirrored; }
    public int getId(){ return this.id; }
    public void setId(int id){ this.id = id; }
    public ColorBorderCell getColorBorderCell() { return colorBorderCell; }
    public int getOriginalPlanIndex() { return originalPlanIndex; }
    public void setOriginalPlanIndex(int originalPlanIndex) { this.originalPlanIndex = originalPlanIndex; }

    /**
     * Appends to the current slice's list, creating it on first use; the put is what stores a
     * newly created list. The same view can be added twice.
     */
    public void addAnnotation(AnnotationView annotationView){
        if(annotationsByIndex == null){
            annotationsByIndex = new HashMap<>();
        }
        List<AnnotationView> annotationViews = annotationsByIndex.get(this.currentIndex);
        if(annotationViews == null){
            annotationViews = new ArrayList<>();
        }
        annotationViews.add(annotationView);
        annotationsByIndex.put(currentIndex, annotationViews);
    }

    /**
     * Returns a new list of only the ProtractorView entries for the current slice, so editing it
     * leaves the stored annotations unchanged; no entry for the slice gives an empty list.
     */
    public List<ProtractorView> getProtractorViews(){
        if(this.annotationsByIndex == null) {
            return  new ArrayList<>();
        }
        List<AnnotationView> annotationViews = annotationsByIndex.get(this.currentIndex);
        if(annotationViews == null){
            return  new ArrayList<>();
        }
        List<ProtractorView> protractorViews = new ArrayList<>();
        for(AnnotationView annotationView : annotationViews){
            if(!(annotationView instanceof ProtractorView)){
                continue;
            }
            protractorViews.add((ProtractorView) annotationView);
        }
        return protractorViews;
    }

    /**
     * Removes the first entry equal to the view, from the current slice only; other slices are
     * untouched.
     */
    public void removeAnnotation(AnnotationView annotationView){
        List<AnnotationView> annotationViews = annotationsByIndex.get(this.currentIndex);
        if(annotationViews == null){
            return;
        }
        annotationViews.remove(annotationView);
        annotationsByIndex.put(currentIndex, annotationViews);
    }

    /**
     * removeAll drops every entry equal to any given view, from the current slice only.
     */
    public void removeAnnotations(List<AnnotationView> annotationViews){
        List<AnnotationView> views = annotationsByIndex.get(this.currentIndex);
        if(views == null){
            return;
        }
        views.removeAll(annotationViews);
        annotationsByIndex.put(currentIndex, views);
    }

    public List<SegmentView> getSegmentViews(){
        if(this.annotationsByIndex == null) {
            return  new ArrayList<>();
        }
        List<AnnotationView> annotationViews = annotationsByIndex.get(this.currentIndex);
        if(annotationViews == null){
            return  new ArrayList<>();
        }
        List<SegmentView> segmentViews = new ArrayList<>();
        for(AnnotationView annotationView : annotationViews){
            if(!(annotationView instanceof SegmentView)){
                continue;
            }
            segmentViews.add((SegmentView) annotationView);
        }
        return segmentViews;
    }

    /**
     * Returns the stored list itself, so changes to it change this serie; only the empty case
     * returns a fresh, unstored list.
     */
    public List<AnnotationView> getAnnotations(){
        if(this.annotationsByIndex == null) {
            return  new ArrayList<>();
        }
        List<AnnotationView> annotationViews = annotationsByIndex.get(this.currentIndex);
        if(annotationViews == null){
            return  new ArrayList<>();
        }
        return annotationViews;
    }

    /**
     * Gathers the annotations of every slice; HashMap key order is unspecified, so slices do not
     * come out in index order.
     */
    public List<AnnotationView> getAllAnnotations(){
        List<AnnotationView> annotationViews = new ArrayList<>();
        if(this.annotationsByIndex == null) {
            return  annotationViews;
        }

        for(int idx : annotationsByIndex.keySet()) {
            List<AnnotationView> annotationViewsIdx = annotationsByIndex.get(idx);
            if(annotationViewsIdx == null){
               continue;
            }
            annotationViews.addAll(annotationViewsIdx);
        }
        return annotationViews;
    }


    // Give the MPR CrossRef data for this MPR serie
    public MPRCrossRefData[] getMprCrossRefData() {
        // Returns null when the controller, either plane id, one of the two other planes' series,
        // or an axis cannot be resolved.
        SerieController controller = SerieController.getInstance();
        if(controller == null){
            return null;
        }
        ClinicalSerie serie = controller.serie;
        MPRIndex originalPlan = MPRIndex.getById(this.originalPlanIndex);
        if(originalPlan == null){
            return null;
        }
        boolean orderAxis = serie.ordered;

        final AxisOrientation axeIn;
        final AxisOrientation axeOut1;
        final MPRIndex planAxis = MPRIndex.getById(this.axeIndex);
        if(planAxis == null){
            return null;
        }
        MPRIndex plan1 = null;
        MPRIndex plan2 = null;
        // Picks the two planes other than the displayed one; PRONE is handled like AXIAL.
        switch (planAxis){
            case AXIAL:
            case PRONE:
                plan1 = MPRIndex.SAGITTAL;
                plan2 = MPRIndex.CORONAL;
                break;
            case SAGITTAL:
                plan1 = MPRIndex.CORONAL;
                plan2 = MPRIndex.AXIAL;
                break;
            case CORONAL:
                plan1 = MPRIndex.SAGITTAL;
                plan2 = MPRIndex.AXIAL;
                break;
        }
        MPRIndex firstPlan = plan1;
        MPRIndex secondPlan = plan2;
        // A quarter turn swaps which plane comes first; only exactly 90 or -90 degrees do so, not
        // 180 or 270.
        if(Math.abs(this.rotationDegree) == 90){
            firstPlan = plan2;
            secondPlan = plan1;
        }

        MPRSerie firstMPRSerie = controller.getMprSerie(firstPlan);
        MPRSerie secondMPRSerie = controller.getMprSerie(secondPlan);

        if(firstMPRSerie == null || secondMPRSerie == null){
            return null;
        }

        int firstMPRSerieIndex = firstMPRSerie.getCurrentIndex();
        int secondMPRSerieIndex = secondMPRSerie.getCurrentIndex();
        // Example: displayed and reference plane both AXIAL, no rotation: first SAGITTAL gives X
        // and second CORONAL gives Y, so cubeDimension[0] and [1] are used.
        axeIn = AxisOrientation.getAxis(firstPlan, originalPlan);
        axeOut1 = AxisOrientation.getAxis(secondPlan, originalPlan);

        if(axeIn == null || axeOut1 == null){
            return null;
        }

        // Each other plane's current slice goes through CrossRefDataHelper.correctMPRCrossRef with
        // the cube size along its axis and the series ordering flag.
        int in = CrossRefDataHelper.correctMPRCrossRef(firstMPRSerieIndex, originalPlan, orderAxis, planAxis, firstPlan, serie.cubeDimension[axeIn.id]);
        int out1 = CrossRefDataHelper.correctMPRCrossRef(secondMPRSerieIndex, originalPlan, orderAxis, planAxis, secondPlan, serie.cubeDimension[axeOut1.id]);

        // Element 0 is for the first plane and element 1 for the second. Each carries its axis,
        // corrected slice and that plane's color, and both are visible.
        MPRCrossRefData[] mprCrossRefData = new MPRCrossRefData[2];
        mprCrossRefData[0] = new MPRCrossRefData(axeIn, in, firstPlan.getColorId(), true);
        mprCrossRefData[1] = new MPRCrossRefData(axeOut1, out1, secondPlan.getColorId(), true);

        return mprCrossRefData;
    }
}
