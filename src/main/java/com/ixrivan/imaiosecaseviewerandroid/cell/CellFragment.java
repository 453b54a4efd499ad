/*
 * Displays one image of a DICOM or plain-image series inside one cell of a multi-cell layout owned
 * by a parent LayoutCellFragment, and turns touch gestures into scrolling, zooming, panning,
 * windowing and measurement drawing. setCellFragmentData is the entry point: it stores the series
 * and display flags, builds the gesture detectors, installs the touch dispatcher and calls
 * displayDICOMImage. From there manageCurrentFile loads the current file lazily from its zip, and
 * manageLuminosityAndContrast and changeWWWC render it into imageBitmap. fitBitmapToImageView
 * produces the image matrix that every annotation view and the cross-reference overlay reuse, and
 * pan, zoom and reset re-apply that matrix to them. In MPR mode, images, annotations and
 * cross-reference data come from mprSerie and SerieController instead of the series' file list,
 * and every error is forwarded to the viewer callback through the parent chain.
 */
package com.ixrivan.imaiosecaseviewerandroid.cell;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;

import com.ixrivan.imaiosecaseviewerandroid.R;
import com.ixrivan.imaiosecaseviewerandroid.annotation.Annotation;
import com.ixrivan.imaiosecaseviewerandroid.annotation.AnnotationCoord;
import com.ixrivan.imaiosecaseviewerandroid.annotation.AnnotationHelper;
import com.ixrivan.imaiosecaseviewerandroid.annotation.AnnotationPoint;
import com.ixrivan.imaiosecaseviewerandroid.annotation.AnnotationView;
import com.ixrivan.imaiosecaseviewerandroid.annotation.ArrowView;
import com.ixrivan.imaiosecaseviewerandroid.annotation.EllipseView;
import com.ixrivan.imaiosecaseviewerandroid.annotation.ProtractorView;
import com.ixrivan.imaiosecaseviewerandroid.annotation.RectangleView;
import com.ixrivan.imaiosecaseviewerandroid.annotation.SegmentView;
import com.ixrivan.imaiosecaseviewerandroid.cell.listener.DoubleTapListener;
import com.ixrivan.imaiosecaseviewerandroid.cell.listener.ImgNumberClickListener;
import com.ixrivan.imaiosecaseviewerandroid.cell.listener.MoveGestureListener;
import com.ixrivan.imaiosecaseviewerandroid.cell.listener.ProtractorUtilTouchListener;
import com.ixrivan.imaiosecaseviewerandroid.cell.listener.RulerTouchListener;
import com.ixrivan.imaiosecaseviewerandroid.cell.listener.ScaleListener;
import com.ixrivan.imaiosecaseviewerandroid.cell.listener.UtilsGestureListener;
import com.ixrivan.imaiosecaseviewerandroid.cell.listener.WWWLClickListener;
import com.ixrivan.imaiosecaseviewerandroid.crossRef.CrossRefDataHelper;
import com.ixrivan.imaiosecaseviewerandroid.crossRef.CrossRefLineView;
import com.ixrivan.imaiosecaseviewerandroid.crossRef.CrossReference;
import com.ixrivan.imaiosecaseviewerandroid.crossRef.IMNormalCrossRefData;
import com.ixrivan.imaiosecaseviewerandroid.dicom.ClinicalSerie;
import com.ixrivan.imaiosecaseviewerandroid.dicom.DICOMFile;
import com.ixrivan.imaiosecaseviewerandroid.dicom.DICOMHelper;
import com.ixrivan.imaiosecaseviewerandroid.dicom.ImageGray16Bit;
import com.ixrivan.imaiosecaseviewerandroid.mpr.MPRCrossRefData;
import com.ixrivan.imaiosecaseviewerandroid.mpr.MPRIndex;
import com.ixrivan.imaiosecaseviewerandroid.mpr.MPRSerie;
import com.ixrivan.imaiosecaseviewerandroid.mpr.SerieController;
import com.ixrivan.imaiosecaseviewerandroid.utils.Utils;
import com.ixrivan.imaiosecaseviewerandroid.utils.ViewerException;
import com.ixrivan.imaiosecaseviewerandroid.utils.ZipResourceFile;

import edu.uthscsa.ric.volume.formats.jpeg.JPEGLosslessDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The instance is retained across configuration changes, so its fields, including the inflated
 * view, outlive one onCreateView. The listener classes in the listener package receive this
 * instance and act through its public getters, setters and image methods.
 */
public class CellFragment extends Fragment {

    /**
     * Zoom limits relative to the fitted image. The limited quantity is
     * scaleX·viewWidth·scaleY·viewHeight. For example, a fit scale of 0.5 in a 1000×800 view gives
     * 0.5·1000·0.5·800 = 200000, so zoom-out stops at 0.08·200000 = 16000 and zoom-in at
     * 600·200000.
     */
    private static float MIN_SCALE = 0.08f;
    /**
     * Same object as this. It is handed to the ruler and protractor touch listeners.
     */
    private final CellFragment cellFragment = this;
    private DICOMFile currentFile;
    @Nullable
    private ImageGray16Bit image16;
    @Nullable
    private ClinicalSerie serie;
    @Nullable
    private ScaleGestureDetector scaleDetector;
    private GestureDetectorCompat doubleTapDetector;
    private GestureDetectorCompat utilsDetector;
    private GestureDetectorCompat moveDetector;
    private RulerTouchListener rulerTouchListener;
    /**
     * Last accepted image-matrix values from pan, zoom or reset; null until one of them runs.
     * changeWWWC re-applies them after it replaces the bitmap, so a window change keeps the
     * current zoom and pan.
     */
    private float[] currentValues;
    private static float MAX_SCALE = 600;

    /**
     * Bounds on the scale product described at MIN_SCALE, set by fitBitmapToImageView or lazily by
     * scaleImage.
     */
    private float oMiniSize = 0f;
    private float oMaxiSize = 0f;
    private Bitmap imageBitmap;

    /**
     * Matrix values of the fitted image, recorded by fitBitmapToImageView. resetScale restores
     * them, and doubleTap compares the current matrix against them.
     */
    private float[] oCoordinates;
    /**
     * When non-null, it overrides the inversion derived from the photometric interpretation each
     * time changeWWWC runs.
     */
    @Nullable
    private Boolean forceInvert;

    @Nullable
    private LayoutCellFragment layoutCellFragment;

    /**
     * Id of the active tool, copied into cellFragmentData by setSelectedUtil.
     */
    @Nullable
    private Integer selectedUtil;

    /**
     * filesDisplayed and selection are the inputs for computing normal-mode cross-reference lines.
     * They are set by onLayoutCellFragmentChanged.
     */
    @Nullable
    private List<DICOMFile> filesDisplayed;
    @Nullable
    private LayoutSelection selection;

    /**
     * Null until setCellFragmentData runs. manageCurrentFile and manageAnnot unbox it, so they
     * need it to be set.
     */
    @Nullable
    private Boolean displayAnnot;
    /**
     * While null, manageCrossRef and onLayoutCellFragmentChanged do nothing. resetScale and the
     * layout listener unbox it.
     */
    @Nullable
    private Boolean displayCrossRef;

    /**
     * Guards onEndLoadingAction so the parent is told only once that the first layout of this cell
     * has finished.
     */
    private boolean loaded;

    private boolean mprMode;

    private int borderColorId;

    private Integer colorSegmentId;

    /**
     * Starts with no border. setCellFragmentData replaces it from the data's border colour.
     */
    private int drawableBorderId = ColorBorderCell.NONE.getDrawableId();

    /**
     * Overlay holding the cross-reference lines, created lazily by the draw methods and dropped on
     * relayout or when cross references are switched off.
     */
    @Nullable
    private CrossRefLineView crossRefLineView;

    @Nullable
    private MPRSerie mprSerie;

    /**
     * Annotation under the current touch, set through setAnnotationFocused and read by
     * longPressRunnable.
     */
    @Nullable
    private AnnotationView annotationFocused;

    /**
     * Built in setCellFragmentData and exposed with longPressHandler, so touch code can post or
     * cancel the long-press selection toggle.
     */
    private Runnable longPressRunnable;

    /**
     * Last data applied by setCellFragmentData. setSelectedUtil keeps its tool id in step.
     */
    private CellFragmentData cellFragmentData;

    private ProtractorUtilTouchListener protractorUtilTouchListener;

    public boolean isMprMode() {
        return mprMode;
    }

    /**
     * Does nothing when the mode does not change. The incoming serie replaces the stored one only
     * when the mode changes.
     */
    public void setMprMode(boolean newMprMode, @Nullable MPRSerie newMprSerie, @Nullable ClinicalSerie serie) {
        if (newMprMode == mprMode)
            return;

        this.serie = serie;

        // Since the modes differ here, this removes the current MPR annotations only when leaving
        // MPR mode without a replacement series. mprMode is still the old value at this point, so
        // removeAnnotations takes its MPR branch; assigning the new mode first would send the
        // removal to the current file instead.
        if (mprSerie != null && newMprSerie == null && !(!mprMode && newMprMode)) {
            removeAnnotations(mprSerie.getAllAnnotations());
        }

        this.mprMode = newMprMode;
        this.mprSerie = newMprSerie;
    }

    public void setDrawingSegment(boolean drawingSegment) {
        this.drawingSegment = drawingSegment;
    }

    public boolean isDrawingSegment() { return drawingSegment;  }

    public boolean isDoubleTouch() {
        return doubleTouch;
    }

    public MPRSerie getMprSerie() {
        return mprSerie;
    }

    public boolean isInvert() {
        return invert;
    }

    public void setMprSerie(MPRSerie mprSerie) {
        this.mprSerie = mprSerie;
    }

    public ImageView getImageViewDicom() {
        return imageViewDicom;
    }

    public Boolean getDisplayCrossRef() {
        return displayCrossRef;
    }

    public void setAnnotationFocused(@Nullable AnnotationView annotationFocused) {
        this.annotationFocused = annotationFocused;
    }

    /**
     * Step of protractor drawing, from the start of the first segment to the end of the second.
     * Tool changes, double taps and multi-touch cancellation all reset it to SEG1_START.
     */
    public enum PTouchState {
        SEG1_START, SEG1_END, SEG2_START, SEG2_END
    }

    private PTouchState state = PTouchState.SEG1_START;

    public void setDoubleTap(boolean doubleTap) {
        this.doubleTap = doubleTap;
    }

    public PTouchState getState() {
        return state;
    }

    public void setState(PTouchState state) {
        this.state = state;
    }

    public Boolean getForceInvert() {
        return forceInvert;
    }

    /**
     * Reads the series' index directly, so it expects serie to have been set.
     */
    @Nullable
    public Integer getCurrentFileId() {
        return serie.currentFileId;
    }

    @Nullable
    public DICOMFile getCurrentFile() {
        return currentFile;
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Nullable
    public LayoutCellFragment getLayoutCellFragment() {
        return layoutCellFragment;
    }

    @Nullable
    public Integer getSelectedUtil() {
        return selectedUtil;
    }

    public ConstraintLayout getConstraintLayoutCell() {
        return constraintLayoutCell;
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public int getBorderColorId() {
        return borderColorId;
    }

    @Nullable
    public Integer getColorSegmentId() {
        return colorSegmentId;
    }

    public void setColorSegmentId(@Nullable Integer colorSegmentId) {
        this.colorSegmentId = colorSegmentId;
    }

    @Nullable
    public ImageGray16Bit getImage16() {
        return image16;
    }

    public int getDrawableBorderId() {
        return drawableBorderId;
    }

    private ImageView imageViewDicom;
    private ConstraintLayout constraintLayoutCell;
    private ConstraintLayout constraintLayoutCellGlobal;

    private TextView textViewWW;
    private TextView textViewWC;

    private TextView textViewLabelWW;
    private TextView textViewLabelWC;
    private TextView textViewSerieId;
    private TextView textViewNameSerie;
    private TextView textViewSeriesNumber;
    private TextView textViewSeriesSize;

    private View view;

    private ZipResourceFile zipResourceFile = null;
    private float accumulatedScrollY;
    private boolean scrollSerie;
    private ImageView imageViewLayerIcon;
    private boolean doubleTouch = false;
    private boolean doubleTap = false;
    private boolean displayLayerIcon = true;

    private boolean drawingSegment = false;

    public void setAccumulatedScrollY(float accumulatedScrollY) {
        this.accumulatedScrollY = accumulatedScrollY;
    }

    public void setScrollSerie(boolean scrollSerie) {
        this.scrollSerie = scrollSerie;
    }

    public Handler getLongPressHandler() {
        return longPressHandler;
    }

    @Nullable
    public Runnable getLongPressRunnable() {
        return longPressRunnable;
    }

    @Nullable
    public ClinicalSerie getSerie() {
        return serie;
    }

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that builds the
     * fragment.
     */
    private Handler longPressHandler = new Handler();

    public boolean isDoubleTap() {
        return doubleTap;
    }

    public CellFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its fields alive across configuration changes. The reuse branch
        // in onCreateView relies on this to return the existing view.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        // Recreation of a retained instance: the old view is returned instead of inflating a new
        // one. The work that depends on the view size runs once the next layout pass has happened.
        // Loading end is reported right away, before that pass.
        if (savedInstanceState != null && view != null) {
            loaded = false;

            // A one-shot listener: it removes itself first, so later layout passes do not repeat
            // the rebuild.
            imageViewDicom.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // removeOnGlobalLayoutListener exists from API 16. Older platforms only have
                    // the deprecated removeGlobalOnLayoutListener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        imageViewDicom.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        imageViewDicom.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    // The order matters. The old series annotations are dropped, the matrix is
                    // refitted to the new view size, and only then does manageCurrentFile
                    // re-attach the file annotations with that matrix.
                    cleanAnnotations();

                    fitBitmapToImageView();

                    manageCurrentFile();

                    // The overlay was sized for the previous layout, so it is discarded. The next
                    // cross-reference draw creates a new one, and the parent is notified with a
                    // null cell id and file.
                    if (displayCrossRef != null && displayCrossRef) {

                        if (crossRefLineView != null) {
                            ViewGroup parent = (ViewGroup) crossRefLineView.getParent();
                            if (parent != null)
                                parent.removeView(crossRefLineView);

                            crossRefLineView = null;

                        }

                        layoutCellFragment.onChangeLayoutOrCell(null, null);
                    }
                }
            });

            loaded = true;
            layoutCellFragment.onEndLoadingAction();
            return view;
        }

        // The parent fragment must be a LayoutCellFragment; otherwise the cast throws
        // ClassCastException.
        layoutCellFragment = (LayoutCellFragment) getParentFragment();

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.cell_fragment, container, false);

        imageViewDicom = view.findViewById(R.id.dicomImageView);

        constraintLayoutCell = view.findViewById(R.id.constraintLayoutCell);

        constraintLayoutCellGlobal = view.findViewById(R.id.constraintLayoutCellGlobal);

        textViewWC = view.findViewById(R.id.textViewWC);
        textViewWW = view.findViewById(R.id.textViewWW);
        textViewLabelWW = view.findViewById(R.id.textViewLabelWW);
        textViewLabelWC = view.findViewById(R.id.textViewLabelWC);

        textViewNameSerie = view.findViewById(R.id.textViewNameSerie);
        textViewSeriesNumber = view.findViewById(R.id.textViewSeriesNumber);
        textViewSerieId = view.findViewById(R.id.textViewSerieId);

        imageViewDicom = view.findViewById(R.id.dicomImageView);

        textViewSeriesSize = view.findViewById(R.id.textViewSeriesSize);
        imageViewLayerIcon = view.findViewById(R.id.imageViewLayerIcon);

        // On first creation no image is set yet, so this pass only reports the end of loading to
        // the parent.
        imageViewDicom.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    imageViewDicom.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    imageViewDicom.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                if (!loaded) {
                    loaded = true;
                    layoutCellFragment.onEndLoadingAction();
                }
            }
        });

        return this.view;
    }

    /**
     * Applies a cell's configuration and starts displaying it. In MPR mode the argument is ignored
     * and rebuilt from the parent's current state and mprSerie's border, which needs
     * layoutCellFragment and mprSerie to be set. A null argument in normal mode leaves everything
     * unchanged.
     */
    public void setCellFragmentData(@Nullable CellFragmentData cellFragmentData) {

        if (isMprMode()) {
            drawableBorderId = ColorBorderCell.NONE.getDrawableId();

            cellFragmentData = new CellFragmentData(layoutCellFragment.getSelectedUtil(), serie, layoutCellFragment.isDisplayCrossRef(), 1,
                    mprSerie.getColorBorderCell(), layoutCellFragment.isDisplayAnnot(), layoutCellFragment.isMprMode());
        }

        if (cellFragmentData == null)
            return;

        forceInvert = cellFragmentData.getForceInvert();
        // Forces changeWWWC to allocate a new bitmap sized to the new series instead of reusing
        // the previous one's dimensions.
        imageBitmap = null;

        this.cellFragmentData = cellFragmentData;

        serie = cellFragmentData.getSerie();

        borderColorId = cellFragmentData.getColorBorderCell().getColorId();

        drawableBorderId = cellFragmentData.getColorBorderCell().getDrawableId();

        // A NONE border leaves the current background unchanged.
        if (drawableBorderId != ColorBorderCell.NONE.getDrawableId()) {
            constraintLayoutCellGlobal.setBackgroundResource(drawableBorderId);
        }

        selectedUtil = cellFragmentData.getSelectedUtil();
        displayCrossRef = cellFragmentData.isDisplayCrossRef();
        displayAnnot = cellFragmentData.isDisplayAnnot();
        mprMode = cellFragmentData.isMprMode();

        // A missing series is reported through the viewer callback, and the cell stays without an
        // image.
        if (serie == null) {
            throwNoSerieException();
            return;
        }

        int nbImages = serie.fileList.size();

        // The layer icon is hidden for a single-image series, or after hideLayerIcon has been
        // called.
        if (serie.fileList.size() == 1 || !displayLayerIcon)
            imageViewLayerIcon.setVisibility(View.GONE);

        // For example, a serie display id of 3 gives the label "SE 3".
        textViewSerieId.setText(String.format(Locale.ENGLISH, "SE %d", cellFragmentData.getSerieDisplayId()));

        // Each label gets its own listener instance, and the same class serves both click and long
        // click.
        textViewWC.setOnClickListener(new WWWLClickListener(this));
        textViewWW.setOnClickListener(new WWWLClickListener(this));

        textViewWC.setOnLongClickListener(new WWWLClickListener(this));
        textViewWW.setOnLongClickListener(new WWWLClickListener(this));

        textViewSeriesNumber.setOnClickListener(new ImgNumberClickListener(this));

        // The detectors are rebuilt on every call. The touch dispatcher below feeds them, so it
        // needs this call to have run first.
        utilsDetector = new GestureDetectorCompat(getContext(), new UtilsGestureListener(this));
        moveDetector = new GestureDetectorCompat(getContext(), new MoveGestureListener(this));
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener(this));
        doubleTapDetector = new GestureDetectorCompat(getContext(), new DoubleTapListener(this));

        rulerTouchListener = new RulerTouchListener(cellFragment);
        protractorUtilTouchListener = new ProtractorUtilTouchListener(cellFragment);

        // Runs after the next layout pass, when the image view has its real size. The matrix is
        // fitted before the annotations and cross references, because both are drawn with that
        // matrix.
        imageViewDicom.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    imageViewDicom.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    imageViewDicom.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // The listener sits on the window's observer: a cell replaced before this layout is gone.
                if (!isAdded()) return;

                fitBitmapToImageView();

                if (!loaded) {
                    loaded = true;
                    layoutCellFragment.onEndLoadingAction();
                }

                cleanAnnotations();

                manageCurrentFile();

                // Unboxes displayCrossRef, which was assigned just above from the data.
                if (displayCrossRef){

                    if(crossRefLineView != null){
                        ViewGroup parent = (ViewGroup) crossRefLineView.getParent();

                        if(parent != null){
                            parent.removeView(crossRefLineView);
                        }
                        crossRefLineView = null;
                    }

                    // In normal mode, lines are drawn only when more than one cell is shown; in
                    // MPR mode they are always drawn.
                    if (selection != LayoutSelection.LAYOUT_ONE && !isMprMode()) {
                        List<IMNormalCrossRefData> normalCrossRefData = CrossRefDataHelper.getNormalCrossRefData(currentFile, selection,
                                filesDisplayed);
                        drawCrossRefLines(normalCrossRefData);
                    } else if (isMprMode()) {
                        MPRCrossRefData[] mprCrossRefData = mprSerie.getMprCrossRefData();
                        drawMPRCrossRefLines(mprCrossRefData);
                    }
                }

                // Segments come first and protractors second, the same order used everywhere else
                // in this class.
                if(displayAnnot != null && displayAnnot){
                   List<AnnotationView> annotationViews = new ArrayList<>();

                   if(isMprMode()){
                       annotationViews.addAll(mprSerie.getAnnotations());
                   }
                   else {
                       annotationViews.addAll(currentFile.segmentViews);
                       annotationViews.addAll(currentFile.protractorViews);
                   }

                   updateAnnotations(annotationViews);
                }
            }
        });

        // Toggles the focused annotation in the parent's selection: red text means selected, white
        // means not selected. An unselected segment that belongs to a protractor is redirected to
        // that protractor, so the whole protractor is toggled. For example, a long press on
        // segment S of protractor P with P unselected adds P and turns it red. Every path ends by
        // putting the parent in select-annotation mode.
        longPressRunnable = () -> {
            if (annotationFocused instanceof SegmentView) {

                SegmentView sv = ((SegmentView) annotationFocused);
                // An already selected segment is deselected directly, without looking up its
                // protractor.
                if (!layoutCellFragment.getSelectedAnnotations().contains(annotationFocused)) {
                    ProtractorView pv = getProtractorViewFromSegment((SegmentView) annotationFocused);
                    if (pv != null) {
                        annotationFocused = pv;
                        if (layoutCellFragment.getSelectedAnnotations().contains(annotationFocused)) {

                            pv.setTextColor(Color.WHITE);
                            layoutCellFragment.getSelectedAnnotations().remove(annotationFocused);
                        } else {
                            ((ProtractorView) annotationFocused).setTextColor(Color.RED);

                            layoutCellFragment.getSelectedAnnotations().add(annotationFocused);
                        }

                        layoutCellFragment.setSelectAnnotMode();
                        return;
                    } else {
                        sv.setTextColor(Color.RED);
                        layoutCellFragment.getSelectedAnnotations().add(annotationFocused);
                    }
                } else {
                    sv.setTextColor(Color.WHITE);
                    layoutCellFragment.getSelectedAnnotations().remove(annotationFocused);
                }
            } else if (annotationFocused instanceof ProtractorView) {

                ProtractorView pv = (ProtractorView) annotationFocused;
                if (layoutCellFragment.getSelectedAnnotations().contains(annotationFocused)) {
                    pv.setTextColor(Color.WHITE);
                    layoutCellFragment.getSelectedAnnotations().remove(annotationFocused);
                } else {
                    pv.setTextColor(Color.RED);
                    layoutCellFragment.getSelectedAnnotations().add(annotationFocused);
                }

                layoutCellFragment.setSelectAnnotMode();
                return;
            }

            layoutCellFragment.setSelectAnnotMode();
        };

        view.setClickable(true);

        // The central touch dispatcher. Each event first tells the parent which cell was touched;
        // it then goes to the zoom and pan detectors for two fingers, or to the tap, tool, ruler
        // and protractor handlers for one finger. It always returns true, so this view consumes
        // the whole gesture.
        view.setOnTouchListener((v, event) -> {

            layoutCellFragment.onTouchCellAction(getId());

            // Masking with ACTION_MASK drops the pointer-index bits, so the comparison holds for
            // any pointer.
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                doubleTouch = false;
                doubleTap = false;
                // manageCrossRef(true) redraws only if displayCrossRef had been switched off,
                // which restores the lines after a series scroll.
                if(scrollSerie){
                    scrollSerie = false;
                    manageCrossRef(true);
                }
            }

            // Once a second finger appears, doubleTouch stays true until ACTION_UP. The rest of
            // the gesture, even with one finger left, then skips the one-finger tools at the check
            // further down.
            if (event.getPointerCount() > 1) {
                doubleTouch = true;
                this.scaleDetector.onTouchEvent(event);
                this.moveDetector.onTouchEvent(event);

                // If a magnifier is open, a two-finger gesture cancels the drawing in progress:
                // the magnifier is closed, and any unfinished segment or protractor is discarded.
                if(layoutCellFragment.getMagnifyView() != null){
                    layoutCellFragment.removeMagnifyView();

                    drawingSegment = false;

                    // Only the most recently added segment is checked, and it is removed only if
                    // it is still IN_COMPLETION, meaning unfinished.
                    SegmentView segmentToRemove = null;

                    if(isMprMode()){
                        List<SegmentView> segmentViews = mprSerie.getSegmentViews();

                        if (!segmentViews.isEmpty()) {
                            segmentToRemove = segmentViews.get(segmentViews.size() - 1);
                        }
                    }
                    else {
                        if (currentFile.segmentViews != null && !currentFile.segmentViews.isEmpty()) {

                            segmentToRemove = currentFile.segmentViews.get(currentFile.segmentViews.size() - 1);
                        }
                    }

                    if(segmentToRemove != null && segmentToRemove.state == SegmentView.SegmentState.IN_COMPLETION){
                        ((ViewGroup) segmentToRemove.getParent()).removeView(segmentToRemove);

                        if (isMprMode()) {
                            mprSerie.removeAnnotation(segmentToRemove);
                        } else {
                            currentFile.segmentViews.remove(segmentToRemove);
                        }
                    }

                    state = PTouchState.SEG1_START;


                    ProtractorView protractorView = null;

                    if(isMprMode()){
                        List<ProtractorView> protractorViews = mprSerie.getProtractorViews();
                        if(!protractorViews.isEmpty()){
                            protractorView = protractorViews.get(protractorViews.size() - 1);
                        }
                    }
                    else {
                        if(currentFile.protractorViews != null && !currentFile.protractorViews.isEmpty()){

                            protractorView = currentFile.protractorViews.get(currentFile.protractorViews.size() - 1);
                        }
                    }

                    // The last protractor is discarded if either of its segments is missing or
                    // unfinished. Its segment views are also detached from whatever parent holds
                    // them.
                    if(protractorView != null){

                        boolean outSegmentView1 = false;

                        if(protractorView.segmentView1 == null || protractorView.segmentView1.state == SegmentView.SegmentState.IN_COMPLETION)
                        {
                            outSegmentView1 = true;
                        }

                        boolean outSegmentView2 = false;
                        if(protractorView.segmentView2 == null || protractorView.segmentView2.state == SegmentView.SegmentState.IN_COMPLETION)
                        {
                            outSegmentView2 = true;
                        }

                        if(outSegmentView1 || outSegmentView2){
                            ((ViewGroup)protractorView.getParent()).removeView(protractorView);

                            if (isMprMode()) {
                                mprSerie.removeAnnotation(protractorView);
                            } else {
                                currentFile.protractorViews.remove(protractorView);
                            }

                            if(protractorView.segmentView1 != null){
                                ViewGroup parent = (ViewGroup) protractorView.segmentView1.getParent();
                                if(parent != null)
                                    parent.removeView(protractorView.segmentView1);
                            }

                            if(protractorView.segmentView2 != null){
                                ViewGroup parent = (ViewGroup) protractorView.segmentView2.getParent();
                                if(parent != null)
                                    parent.removeView(protractorView.segmentView2);
                            }
                        }
                    }
                }

                // Multi-touch events never reach the one-finger handlers below.
                return true;
            }

            if (!doubleTouch && event.getPointerCount() == 1) {


                this.doubleTapDetector.onTouchEvent(event);
                this.utilsDetector.onTouchEvent(event);

                // While no double tap is in progress, the ruler listener sees every one-finger
                // event. A double tap during segment drawing discards the unfinished last segment.
                if (!doubleTap) {
                    rulerTouchListener.onTouch(v, event);
                }
                else if(doubleTap && drawingSegment)
                {
                    if(currentFile != null)
                    {
                        drawingSegment = false;

                        SegmentView segmentToRemove = null;

                        if(isMprMode()){
                            List<SegmentView> segmentViews = mprSerie.getSegmentViews();

                            if (!segmentViews.isEmpty()) {
                                segmentToRemove = segmentViews.get(segmentViews.size() - 1);
                            }
                        }
                        else {
                            if (currentFile.segmentViews != null && !currentFile.segmentViews.isEmpty()) {

                                segmentToRemove = currentFile.segmentViews.get(currentFile.segmentViews.size() - 1);
                            }
                        }

                        if(segmentToRemove != null && segmentToRemove.state == SegmentView.SegmentState.IN_COMPLETION){
                            ((ViewGroup) segmentToRemove.getParent()).removeView(segmentToRemove);

                            if (isMprMode()) {
                                mprSerie.removeAnnotation(segmentToRemove);
                            } else {
                                currentFile.segmentViews.remove(segmentToRemove);
                            }
                        }
                    }

                }

                // The protractor listener also sees every one-finger event, alongside the ruler
                // listener. On a double tap, the protractor step resets, and the last protractor
                // is discarded if it is incomplete.
                if(!doubleTap){
                    protractorUtilTouchListener.onTouch(v, event);
                }
                else if(doubleTap){
                    if(currentFile != null)
                    {
                        drawingSegment = false;
                        state = PTouchState.SEG1_START;

                        ProtractorView protractorView = null;

                        if(isMprMode()){
                            List<ProtractorView> protractorViews = mprSerie.getProtractorViews();
                            if(!protractorViews.isEmpty()){
                                protractorView = protractorViews.get(protractorViews.size() - 1);
                            }
                        }
                        else {
                            if(currentFile.protractorViews != null && !currentFile.protractorViews.isEmpty()){

                                protractorView = currentFile.protractorViews.get(currentFile.protractorViews.size() - 1);
                            }
                        }

                        if(protractorView != null){

                            boolean outSegmentView1 = false;

                            if(protractorView.segmentView1 == null || protractorView.segmentView1.state == SegmentView.SegmentState.IN_COMPLETION)
                            {
                                outSegmentView1 = true;
                            }

                            boolean outSegmentView2 = false;
                            if(protractorView.segmentView2 == null || protractorView.segmentView2.state == SegmentView.SegmentState.IN_COMPLETION)
                            {
                                outSegmentView2 = true;
                            }

                            if(outSegmentView1 || outSegmentView2){
                                ((ViewGroup)protractorView.getParent()).removeView(protractorView);

                                if (isMprMode()) {
                                    mprSerie.removeAnnotation(protractorView);
                                } else {
                                    currentFile.protractorViews.remove(protractorView);
                                }

                                if(protractorView.segmentView1 != null){
                                    ViewGroup parent = (ViewGroup) protractorView.segmentView1.getParent();
                                    if(parent != null)
                                        parent.removeView(protractorView.segmentView1);
                                }

                                if(protractorView.segmentView2 != null){
                                    ViewGroup parent = (ViewGroup) protractorView.segmentView2.getParent();
                                    if(parent != null)
                                        parent.removeView(protractorView.segmentView2);
                                }

                                constraintLayoutCell.removeView(protractorView);
                            }
                        }
                    }
                }

            }

            return true;
        });

        // An empty series gets the detectors and listeners but no image.
        if (nbImages != 0) {
            displayDICOMImage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Renders the current index. It updates the "n/total" labels, loads the current file, converts
     * its pixels into image16, and then applies the saved window through
     * manageLuminosityAndContrast(0, 0). In MPR mode the bitmap comes from SerieController
     * instead. Nothing is drawn if MPR mode has no mprSerie or the parent fragment is gone.
     */
    private void displayDICOMImage() {

        // The mode is re-read from the parent, so the parent's flag takes over from the one set by
        // setMprMode or setCellFragmentData.
        mprMode = layoutCellFragment.isMprMode();

        if (mprMode && mprSerie == null) {
            return;
        }

        int imageCount;
        Integer currentIndex;

        if (mprMode) {
            imageCount = mprSerie.getMaxIndex();
            currentIndex = mprSerie.getCurrentIndex();
        } else {
            imageCount = serie.fileList.size();
            currentIndex = serie.currentFileId;
        }

        // A series with no index yet is labelled as image 1; manageCurrentFile later picks the
        // actual index.
        if (currentIndex == null) {
            currentIndex = 0;
        }

        if (mprMode) {
            if (mprSerie == null)
                return;

            currentIndex = mprSerie.getCurrentIndex();
            imageCount = mprSerie.getMaxIndex();
        }

        // The index is shown one-based. For example, index 0 of 20 images reads "1" and "/20".
        textViewSeriesNumber.setText(String.format(Locale.ENGLISH, "%d", currentIndex + 1));
        textViewSeriesSize.setText(String.format(Locale.ENGLISH, "/%d", imageCount));

        LayoutCellFragment pFragment = (LayoutCellFragment) getParentFragment();

        if (pFragment == null)
            return;

        manageCurrentFile();

        if (mprMode) {
            manageLuminosityAndContrast(0, 0);
            return;
        }

        pFragment.setPatientName(currentFile.patientName);

        textViewNameSerie.setText(currentFile.seriesDescritpion);

        textViewWW.setText(String.format(Locale.ENGLISH, " %d", currentFile.ww));
        textViewWC.setText(String.format(Locale.ENGLISH, " %d", currentFile.wc));

        // In DICOM, MONOCHROME1 shows low values as white, so such images are inverted. When the
        // tag is absent, invert keeps its previous value.
        if (currentFile.photometricInterpretation != null) {
            invert = currentFile.photometricInterpretation.toUpperCase().endsWith("MONOCHROME1");
        }

        // Raw pixel bytes become one int per pixel, with the file's intercept, bit depth and byte
        // order applied. This is the source array that every later window change re-renders from.
        int[] originalImageData = DICOMHelper.convertToIntPixelData(currentFile.pixelData, currentFile.bitsAllocated,
                currentFile.width, currentFile.height, currentFile.intercept, currentFile.isBigEndian, currentFile.pixelFormat);

        image16 = new ImageGray16Bit();
        image16.setOriginalImageData(originalImageData);

        manageLuminosityAndContrast(0, 0);

    }

    /**
     * Draws normal-mode cross-reference lines over the image. It returns quietly if there is no
     * file, data, context, view or bitmap, if the image is not DICOM, or in MPR mode. Each line is
     * built against all the others so their intersections are known, and lines the helper cannot
     * place are skipped.
     */
    public void drawCrossRefLines(List<IMNormalCrossRefData> crossRefData) {
        if (currentFile == null) {
            return;
        }

        if (crossRefData == null) {
            return;
        }

        if (!currentFile.isDICOM)
            return;

        if (getContext() == null)
            return;

        if (imageViewDicom == null)
            return;

        if (imageBitmap == null)
            return;

        if (isMprMode())
            return;

        List<CrossReference> crossReferences = new ArrayList<>();

        // The overlay is created once, in bitmap coordinates, and added with the image view's
        // layout params so it covers the image exactly.
        if (crossRefLineView == null) {
            crossRefLineView = new CrossRefLineView(getContext(), imageViewDicom.getImageMatrix(), imageBitmap.getWidth(), imageBitmap.getHeight());

            ViewGroup.LayoutParams layoutParams = imageViewDicom.getLayoutParams();
            constraintLayoutCell.addView(crossRefLineView, layoutParams);
        }

        crossRefLineView.resetCrossReference();

        Matrix scaleMatrix = imageViewDicom.getImageMatrix();
        float[] coord = new float[9];
        scaleMatrix.getValues(coord);

        // Only the scale entries of the current image matrix are passed, along with the bitmap
        // size, to the path builder.
        float scalingFactorX = coord[Matrix.MSCALE_X];
        float scalingFactorY = coord[Matrix.MSCALE_Y];

        for (IMNormalCrossRefData crossRefData2 : crossRefData) {

            Path crossRefVerticalLine = CrossRefDataHelper.getPathWithIntersections(crossRefData2, crossRefData, imageBitmap.getWidth(),
                    imageBitmap.getHeight(), getResources(), scalingFactorX, scalingFactorY);

            if (crossRefVerticalLine == null) {
                continue;
            }

            CrossReference pair = new CrossReference(crossRefData2.colorId, crossRefVerticalLine);
            crossReferences.add(pair);
        }

        crossRefLineView.setMatrix(scaleMatrix);

        crossRefLineView.addCrossReferences(crossReferences);
    }

    /**
     * Draws MPR cross-reference lines. The series comes from the SerieController singleton rather
     * than this cell's serie. Unlike the normal overlay, this one is sized to the view, flagged
     * isMpr, and gets its matrix updated on each redraw.
     */
    public void drawMPRCrossRefLines(MPRCrossRefData[] crossRefData) {
        SerieController controller = SerieController.getInstance();

        if (controller == null)
            return;

        ClinicalSerie serie = controller.serie;

        if (serie == null)
            return;


        List<CrossReference> crossReferenceColor =  CrossRefDataHelper.
                getMPRCrossReference(this, getContext(), mprSerie, crossRefData, serie, imageViewDicom, imageBitmap);

        Matrix scaleMatrix = imageViewDicom.getImageMatrix();

        if (crossRefLineView == null) {
            crossRefLineView = new CrossRefLineView(getContext(), scaleMatrix, imageViewDicom.getWidth(), imageViewDicom.getHeight());

            ViewGroup.LayoutParams layoutParams = imageViewDicom.getLayoutParams();
            crossRefLineView.isMpr = true;
            constraintLayoutCell.addView(crossRefLineView, layoutParams);
        } else {
            crossRefLineView.setMatrix(scaleMatrix);
        }

        crossRefLineView.resetCrossReference();

        crossRefLineView.addCrossReferences(crossReferenceColor);
    }

    /**
     * Turns a vertical drag distance into an image-index change. A positive distance moves toward
     * lower indices, and the result is clamped to 0…max−1. Small movements accumulate in
     * accumulatedScrollY until they reach one image step.
     */
    public void scrollImage(float distance) {
        if (serie == null)
            return;

        if (this.serie.fileList == null)
            return;

        if (isMprMode() && mprSerie == null)
            return;

        int maxIndex = serie.fileList.size();
        Integer currentId = serie.currentFileId;

        if (currentId == null) {
            currentId = 0;
        }

        if(mprMode){
            maxIndex = mprSerie.getMaxIndex();
            currentId = mprSerie.getCurrentIndex();

            // In MPR mode all annotation views, including protractor segments, are detached before
            // the index changes; they belong to the slice being left.
            for(AnnotationView annot : mprSerie.getAnnotations()){
                if (annot instanceof ProtractorView) {
                    ProtractorView prtView = (ProtractorView) annot;

                    if(prtView.segmentView1 != null)
                        constraintLayoutCell.removeView(prtView.segmentView1);

                    if(prtView.segmentView2 != null)
                        constraintLayoutCell.removeView(prtView.segmentView2);
                }

                constraintLayoutCell.removeView(annot);
            }
        }

        int displayHeight = view.getHeight();

        int scrollRatio = 0;

        // Integer division. A series with a single image keeps the ratio at 0, which avoids
        // dividing by zero.
        if(maxIndex - 1 != 0)
            scrollRatio = displayHeight / (maxIndex - 1);

        int stepPx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                20, getResources().getDisplayMetrics()));

        // The step per image is 2 × (viewHeight / (count − 1)), clamped to the range 1 px to 20
        // dp. For example, a 1000 px view with 101 images gives 2 × 10 = 20 px, which stays under
        // the cap of 40 px at density 2.
        int pixelsPerImage = scrollRatio * 2;

        if (pixelsPerImage < 1) {
            pixelsPerImage = 1;
        }

        if (pixelsPerImage > stepPx) {
            pixelsPerImage = stepPx;
        }

        accumulatedScrollY += Math.abs(distance);

        // With a 20 px step, an accumulated 45 px moves round(45 / 20) = 2 images. The accumulator
        // is cleared only when a move happens.
        if (accumulatedScrollY >= pixelsPerImage) {
            if (distance > 0) {
                currentId = currentId - Math.round(accumulatedScrollY / pixelsPerImage);
            } else {
                currentId = currentId + Math.round(accumulatedScrollY / pixelsPerImage);
            }

            accumulatedScrollY = 0;
        }

        // Out-of-range targets are clamped. The previous file's memory is released only when the
        // target lies strictly inside the range.
        if (currentId >= maxIndex) {
            currentId = maxIndex - 1;
        } else if (currentId <= 0) {
            currentId = 0;
        } else if (currentFile != null) {
            currentFile.cleanMemory();
        }

        if (mprMode) {
            mprSerie.setCurrentIndex(currentId);
        } else {
            serie.currentFileId = currentId;
        }

        displayDICOMImage();

        // The parent receives the new file so the other cells can update, for example their cross
        // references.
        layoutCellFragment.onChangeLayoutOrCell(getId(), currentFile);
    }

    /**
     * Makes currentFile match the series' current index. It detaches the annotation views of the
     * file being left, picks a default index if none is set, parses the file from its zip when it
     * has no pixel data, and re-attaches the file's segments and protractors when annotations are
     * shown. In MPR mode it only detaches the MPR annotations.
     */
    public void manageCurrentFile() {

        if (mprMode) {

            for (AnnotationView annotationView : mprSerie.getAnnotations()) {
                constraintLayoutCell.removeView(annotationView);
            }

            return;
        }

        if (currentFile != null) {
            for (SegmentView segmentView : currentFile.segmentViews) {
                constraintLayoutCell.removeView(segmentView);
            }

            for (ProtractorView protractorView : currentFile.protractorViews) {
                if (protractorView.segmentView1 != null)
                    constraintLayoutCell.removeView(protractorView.segmentView1);

                if (protractorView.segmentView2 != null)
                    constraintLayoutCell.removeView(protractorView.segmentView2);

                constraintLayoutCell.removeView(protractorView);
            }

        }

        if (serie == null)
            return;

        // The default index is the middle image, rounded down and then moved back by one when
        // non-zero. For example, 10 files give 5 and then 4, 3 files give 1 and then 0, and 1 file
        // gives 0.
        if (serie.currentFileId == null) {
            serie.currentFileId = serie.fileList.size() / 2;

            if (serie.currentFileId != 0) {
                serie.currentFileId = serie.currentFileId - 1;
            }
        }

        currentFile = serie.fileList.get(serie.currentFileId);

        if (currentFile != null)
            currentFile.borderColorCell = borderColorId;

        // Files are parsed on demand. A null list entry or a file without pixel data triggers
        // reading it from its zip.
        if (currentFile == null || currentFile.pixelData == null) {
            try {
                DICOMFile file = serie.fileList.get(serie.currentFileId);

                // Only the single next entry is tried when the current one is null; if that one is
                // null too, loading stops.
                if (file == null) {
                    if (serie.currentFileId + 1 < serie.fileList.size()) {
                        serie.currentFileId = serie.currentFileId + 1;
                        file = serie.fileList.get(serie.currentFileId);
                    }
                }

                if (file == null)
                    return;

                try {
                    // The zip handle is kept in a field because changeWWWC reads non-DICOM images
                    // from it later.
                    zipResourceFile = new ZipResourceFile(file.zipFilePath);
                } catch (IOException e) {
                    // The error is reported through the viewer callback and loading stops here.
                    throwInternalException(e.getMessage());
                    return;
                }

                InputStream fileStream = zipResourceFile.getInputStream(file.fileName);

                if (fileStream != null) {
                    try {
                        // A parse error is reported, but the file is still stored back in the list
                        // and becomes currentFile.
                        DICOMHelper.parseInputStream(getContext(), file, fileStream);
                    } catch (ViewerException viewerException) {
                        throwException(viewerException);
                    }

                    file.borderColorCell = borderColorId;
                    serie.fileList.set(serie.currentFileId, file);
                    currentFile = file;

                } else {
                    return;
                }

                fileStream.close();
            } catch (IOException e) {
                throwInternalException(e.getMessage());
            }
        }

        // displayAnnot is unboxed here, so setCellFragmentData must have run before this point.
        if (displayAnnot) {

            // Each view is detached before it is added again, because addView throws if the child
            // already has a parent.
            for (SegmentView segmentView : currentFile.segmentViews) {
                ViewGroup parent = (ViewGroup) segmentView.getParent();
                if (parent != null)
                    parent.removeView(segmentView);

                segmentView.setScaleMatrix(imageViewDicom.getImageMatrix());
                constraintLayoutCell.addView(segmentView, imageViewDicom.getLayoutParams());

            }

            for (ProtractorView protractorView : currentFile.protractorViews) {
                ViewGroup parent = (ViewGroup) protractorView.getParent();
                if (parent != null)
                    parent.removeView(protractorView);

                // Here segmentView1 of every protractor is expected to exist, while segmentView2
                // is checked for null.
                parent = (ViewGroup) protractorView.segmentView1.getParent();
                if (parent != null)
                    parent.removeView(protractorView.segmentView1);

                protractorView.segmentView1.setScaleMatrix(imageViewDicom.getImageMatrix());
                constraintLayoutCell.addView(protractorView.segmentView1, imageViewDicom.getLayoutParams());

                if (protractorView.segmentView2 != null) {
                    parent = (ViewGroup) protractorView.segmentView2.getParent();
                    if (parent != null)
                        parent.removeView(protractorView.segmentView2);

                    protractorView.segmentView2.setScaleMatrix(imageViewDicom.getImageMatrix());
                    constraintLayoutCell.addView(protractorView.segmentView2, imageViewDicom.getLayoutParams());
                }

                protractorView.setScaleMatrix(imageViewDicom.getImageMatrix());
                constraintLayoutCell.addView(protractorView, imageViewDicom.getLayoutParams());

            }

            // After the file's own measurement views, the series-level arrow, rectangle and
            // ellipse annotations are synced for this image.
            manageAnnot();
        }
    }

    /**
     * Removes every series-level annotation view and starts a new map, so the next manageAnnot
     * creates fresh views with the current matrix.
     */
    public void cleanAnnotations() {
        for (AnnotationView annotView : annotationViewMap.values()) {
            ViewGroup v = (ViewGroup) annotView.getParent();
            if (v != null)
                v.removeView(annotView);
        }

        annotationViewMap = new HashMap<>();
    }

    /**
     * Maps each series annotation to the view that draws it on the current image.
     */
    private Map<Annotation, AnnotationView> annotationViewMap = new HashMap<>();

    /**
     * Syncs the series-level annotations with the current image. For each annotation it looks up
     * the coordinates for the current file id; it removes the view when there are none, and
     * otherwise creates a view or updates the existing one. When annotations are hidden, it clears
     * them all instead.
     */
    private void manageAnnot() {

        if (getContext() == null)
            return;

        if (!displayAnnot) {
            cleanAnnotations();
            return;
        }

        for (Annotation annotation : serie.annotationList) {

            AnnotationCoord annotCoord = AnnotationHelper.getAnnotationCoord(annotation, serie.currentFileId);

            AnnotationView annotView = annotationViewMap.get(annotation);

            // The annotation has no coordinates on this image, so any view left from another image
            // is removed.
            if (annotView != null && annotCoord == null) {

                ViewGroup v = (ViewGroup) annotView.getParent();
                if (v != null)
                    v.removeView(annotView);

                annotationViewMap.remove(annotation);
            }

            if (annotCoord == null)
                continue;

            AnnotationPoint start = annotCoord.getStartPoint();
            AnnotationPoint end = annotCoord.getEndPoint();

            // Both end points are required; an incomplete coordinate is skipped without touching
            // an existing view.
            if (start == null || end == null) {
                continue;
            }

            if (annotation.getAnnotationType() == null)
                continue;

            switch (annotation.getAnnotationType()) {
                case ARROW:
                    // An existing view is updated in place only if its class matches the type. A
                    // view of another class is left as it is.
                    if (annotView == null) {
                        annotView = displayArrowAnnot(annotation.getColor(), start.getX(), start.getY(), end.getX(), end.getY());
                    } else if (annotView instanceof ArrowView) {
                        ArrowView arrowView = (ArrowView) annotView;
                        arrowView.setViewParams(imageViewDicom.getImageMatrix(), annotation.getColor(), start.getX(), start.getY(), end.getX(), end.getY());
                        arrowView.invalidate();
                    }
                    break;
                case RECTANGLE:
                    if (annotView == null) {
                        annotView = displayRectangleAnnot(annotation.getColor(), start.getX(), start.getY(), end.getX(), end.getY());
                    } else if (annotView instanceof RectangleView) {
                        RectangleView recView = (RectangleView) annotView;
                        recView.setViewParams(imageViewDicom.getImageMatrix(), annotation.getColor(), start.getX(), start.getY(), end.getX(), end.getY());
                        recView.invalidate();
                    }
                    break;
                case ELLIPSE:
                    if (annotView == null) {
                        annotView = displayEllipseAnnot(annotation.getColor(), start.getX(), start.getY(), end.getX(), end.getY());
                    } else if (annotView instanceof EllipseView) {
                        EllipseView ellView = (EllipseView) annotView;
                        ellView.setViewParams(imageViewDicom.getImageMatrix(), annotation.getColor(), start.getX(), start.getY(), end.getX(), end.getY());
                        ellView.invalidate();
                    }
                    break;
            }

            // The map is updated even for types this switch does not handle, which can record a
            // null view.
            annotationViewMap.put(annotation, annotView);
        }
    }

    /**
     * Turns a drag into a window change. The deltas are scaled by view size: for DICOM with a 1000
     * px wide view, dx = 50 gives 50 × 0.08 × 1000 / 100 = 40 off the window width, and dy = 50
     * with an 800 px tall view gives 16 off the centre. Each call shifts the saved values it
     * applies, so the changes accumulate. Callers pass (0, 0) to re-render with the saved window.
     */
    public void manageLuminosityAndContrast(float dx, float dy) {

        float factorX = 0.08f, factorY = 0.04f;

        // Plain images use their own factors: 0.002 horizontally and 0.02 vertically.
        if (serie != null && !serie.isDicom) {
            factorX = 0.002f;
            factorY = 0.02f;
        }

        dx = (dx * factorX) * imageViewDicom.getWidth() / 100f;
        dy = (dy * factorY) * imageViewDicom.getHeight() / 100f;

        if (!mprMode && image16 == null)
            return;

        if (!mprMode) {
            try {
                // Running out of memory while reading the decoded pixels is reported to the
                // viewer, and the method continues.
                if (image16.getOriginalImageData() == null)
                    return;
            } catch (OutOfMemoryError e) {

                throwException(new ViewerException(getString(R.string.error_ram),
                        e.getMessage(), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION));
            }

            // In normal mode, null means no window is saved yet, and the first file's own WC/WW
            // values are used.
            if (serie.savedWC == null) {
                serie.savedWC = currentFile.wc;
            }
            if (serie.savedWW == null) {
                serie.savedWW = currentFile.ww;
            }
        } else {

            // In MPR mode, 0 means no window is saved yet, and the series' WC/WW values are used.
            if (serie.savedWC == 0) {
                serie.savedWC = serie.wc;
            }
            if (serie.savedWW == 0) {
                serie.savedWW = serie.ww;
            }
        }

        Integer newWC = Math.round(serie.savedWC - dy);
        Integer newWW = Math.round(serie.savedWW - dx);
        changeWWWC(newWW, newWC);
    }

    /**
     * Jumps to an absolute index clamped to the valid range. For example, 25 in a 20-image series
     * becomes 19. It then re-renders and tells the parent which file is now shown; a null value
     * does nothing.
     */
    public void changeImageNumber(Integer value) {

        if (value == null) {
            return;
        }

        // MPR annotations are detached before the slice changes, the same as in scrollImage.
        if (isMprMode()) {
            for (AnnotationView annotationView : mprSerie.getAnnotations()) {
                if (annotationView instanceof ProtractorView) {
                    ProtractorView prtView = (ProtractorView) annotationView;

                    if(prtView.segmentView1 != null)
                        constraintLayoutCell.removeView(prtView.segmentView1);

                    if(prtView.segmentView2 != null)
                        constraintLayoutCell.removeView(prtView.segmentView2);
                }
                constraintLayoutCell.removeView(annotationView);
            }

            if (value >= mprSerie.getMaxIndex()) {
                mprSerie.setCurrentIndex(mprSerie.getMaxIndex() - 1);
            } else if (value <= 0) {
                mprSerie.setCurrentIndex(0);
            } else {
                mprSerie.setCurrentIndex(value);
            }

        } else {

            if (serie == null)
                return;

            // The previous file's memory is released only when the value is strictly inside the
            // range.
            serie.currentFileId = value;

            if (serie.currentFileId >= serie.fileList.size()) {
                serie.currentFileId = serie.fileList.size() - 1;
            } else if (serie.currentFileId <= 0) {
                serie.currentFileId = 0;
            } else {
                currentFile.cleanMemory();
            }
        }

        displayDICOMImage();

        LayoutCellFragment pFragment = (LayoutCellFragment) getParentFragment();

        if (pFragment != null)
            pFragment.onChangeLayoutOrCell(getId(), currentFile);
    }

    private boolean invert;

    /**
     * Renders imageBitmap with the given window width and centre; a null argument keeps the saved
     * value. The result is stored on the series, and for DICOM files also on the file. The bitmap
     * comes from SerieController in MPR mode, from the zip for plain images, or from windowing the
     * int pixels for DICOM. The saved zoom is re-applied afterwards.
     */
    public void changeWWWC(@Nullable Integer ww, @Nullable Integer wc) {

        if (forceInvert != null)
            invert = forceInvert;

        if (serie == null)
            return;

        if (ww != null)
            serie.savedWW = ww;

        if (wc != null)
            serie.savedWC = wc;

        // Window width has a floor of 1, so a drag leading to −5 becomes 1.
        if (serie.savedWW < 1) {
            serie.savedWW = 1;
        }

        if (mprMode) {

            // In MPR mode the series name label shows the label of the current plane instead.
            MPRIndex index = MPRIndex.getById(mprSerie.getAxeIndex());

            if (index != null)
                textViewNameSerie.setText(index.getLabel());

            textViewWW.setText(String.format(Locale.ENGLISH, " %d", serie.savedWW));
            textViewWC.setText(String.format(Locale.ENGLISH, " %d", serie.savedWC));

            SerieController controller = SerieController.getInstance();

            try {
                imageBitmap = controller.getImage(mprSerie, imageBitmap, serie.savedWC, serie.savedWW, getContext(), invert);
            } catch (ViewerException viewerException) {
                throwException(viewerException);
            }

            if (imageBitmap == null)
                return;

            // The bitmap may have new dimensions, so the matrix is refitted before the saved zoom
            // values are applied over it.
            fitBitmapToImageView();

            imageViewDicom.setImageBitmap(imageBitmap);

            if (currentValues == null) {
                imageViewDicom.invalidate();
                return;
            }

            // setValues replaces all nine entries, so newMatrix ends up equal to currentValues
            // whatever getMatrix returned.
            Matrix savedMatrix = imageViewDicom.getMatrix();
            Matrix newMatrix = new Matrix();

            newMatrix.set(savedMatrix);
            newMatrix.setValues(currentValues);
            imageViewDicom.setImageMatrix(newMatrix);

            imageViewDicom.invalidate();
            return;
        }

        if (image16 == null)
            return;

        int[] originalImageData = null;
        try {
            originalImageData = image16.getOriginalImageData();
        } catch (OutOfMemoryError e) {

            throwException(new ViewerException(getString(R.string.error_ram),
                    e.getMessage(), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION));
        }

        if (originalImageData == null)
            return;

        // JPEG lossless pixel data is decoded again on each render. Its first component, with the
        // intercept applied, replaces the source array for this render only; image16 is not
        // changed.
        if (currentFile.isJPEGLossless) {

            JPEGLosslessDecoder ds = new JPEGLosslessDecoder(currentFile.pixelData);

            try {
                int[] decodedImage = null;
                try {
                    decodedImage = ds.decode()[0];
                } catch (OutOfMemoryError e) {

                    throwException(new ViewerException(getString(R.string.error_ram),
                            e.getMessage(), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION));
                }

                if (decodedImage == null)
                    return;

                originalImageData = DICOMHelper.manageIntercept(decodedImage, currentFile.intercept);

            } catch (IOException e) {
                throwInternalException(e.getMessage());
            }
        }

        // Plain images are decoded again from the zip and adjusted by contrast and brightness.
        // Their window labels are hidden.
        if (!currentFile.isDICOM) {
            try {

                InputStream is = zipResourceFile.getInputStream(currentFile.fileName);

                if (is != null) {

                    Bitmap tempBitmap = null;

                    // The old bitmap is recycled before decoding. On memory failure the field and
                    // the view are both cleared, so the recycled bitmap is never drawn.
                    if (imageBitmap != null) {
                        imageBitmap.recycle();
                    }

                    try {
                        tempBitmap = Utils.getImageBitmapFromStream(is);
                        // The window centre is passed negated as the brightness, so raising WC
                        // darkens the image.
                        tempBitmap = Utils.changeBitmapContrastBrightness(tempBitmap, serie.savedWW, serie.savedWC * -1);
                    } catch (OutOfMemoryError e) {

                        throwException(new ViewerException(getString(R.string.error_ram),
                                e.getMessage(), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION));
                        imageBitmap = null;
                        imageViewDicom.setImageBitmap(null);
                        return;
                    } catch (ViewerException viewerException) {
                        throwException(viewerException);
                    } finally {
                        is.close();
                    }

                    imageBitmap = tempBitmap;
                } else {
                    return;
                }


            } catch (IOException e) {
                throwInternalException(e.getMessage());
            }

            textViewLabelWC.setVisibility(View.GONE);
            textViewLabelWW.setVisibility(View.GONE);
            textViewWW.setVisibility(View.GONE);
            textViewWC.setVisibility(View.GONE);
        } else {
            int[] imageDataBW = DICOMHelper.setBrightnessAndContrast(originalImageData, serie.savedWC, serie.savedWW, invert);

            // The bitmap is reused between renders of the same size. setCellFragmentData nulls it
            // so a new series gets a bitmap of its own size. setPixels needs at least width ×
            // height values.
            if (imageBitmap == null) {
                imageBitmap = Bitmap.createBitmap(currentFile.width, currentFile.height, Bitmap.Config.ARGB_8888);
            }

            imageBitmap.setPixels(imageDataBW, 0, imageBitmap.getWidth(), 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());

            textViewWW.setText(String.format(Locale.ENGLISH, " %d", serie.savedWW));
            textViewWC.setText(String.format(Locale.ENGLISH, " %d", serie.savedWC));
        }

        imageViewDicom.setImageBitmap(imageBitmap);

        // The window is stored on the file, so displayDICOMImage shows these values when this file
        // is displayed again.
        currentFile.ww = serie.savedWW;
        currentFile.wc = serie.savedWC;

        if (currentValues == null) {
            imageViewDicom.invalidate();
            return;
        }

        Matrix savedMatrix = imageViewDicom.getMatrix();
        Matrix newMatrix = new Matrix();

        newMatrix.set(savedMatrix);
        newMatrix.setValues(currentValues);
        imageViewDicom.setImageMatrix(newMatrix);

        imageViewDicom.invalidate();
    }


    /**
     * Computes the image matrix that fits the bitmap into the view, then records it as the reset
     * state and derives the zoom bounds from it. The destination is the view plus 4 dp, so the
     * image can slightly overfill it. For example, a 512² bitmap in a 1000×800 view at density 2
     * maps into 1008×808 at a scale of 808 / 512 ≈ 1.58, centred horizontally.
     */
    public void fitBitmapToImageView() {

        if (imageViewDicom == null)
            return;

        Matrix bitmapMatrix = imageViewDicom.getImageMatrix();

        if (imageBitmap == null) {
            return;
        }

        int padding = Utils.dp2px(4, getResources());

        int bitmapWidth = imageBitmap.getWidth();
        int bitmapHeight = imageBitmap.getHeight();
        int destWidth = imageViewDicom.getWidth() + padding;
        int destHeight = imageViewDicom.getHeight() + padding;

        RectF source = new RectF(0, 0, bitmapWidth, bitmapHeight);
        RectF destination = new RectF(0, 0, destWidth, destHeight);

        // Plain centre-fit is used in normal mode, and in MPR mode when the current plane is the
        // acquisition plane, except for axial viewing of a prone acquisition. Every other MPR case
        // is resized, rotated, optionally mirrored and then recentred.
        if (!mprMode || (mprSerie.getAxeIndex() == mprSerie.getOriginalPlanIndex() &&
                !(mprSerie.getAxeIndex() == MPRIndex.AXIAL.getId() && mprSerie.getOriginalPlanIndex() == MPRIndex.PRONE.getId()))) {
            bitmapMatrix.setRectToRect(source, destination, Matrix.ScaleToFit.CENTER);
        } else {
            MPRIndex index = MPRIndex.getById(mprSerie.getOriginalPlanIndex());
            Utils.resizeMPRImage(bitmapMatrix, bitmapWidth, bitmapHeight,
                    index == null ? MPRIndex.AXIAL : index, imageViewDicom.getWidth(), imageViewDicom.getHeight(), mprSerie);
            bitmapMatrix.postRotate(mprSerie.getRotationDegree());

            if (mprSerie.getIsMirrored()) {
                bitmapMatrix.postScale(-1, 1);
            }

            float[] coord = new float[9];
            bitmapMatrix.getValues(coord);

            float scalingFactorX = coord[Matrix.MSCALE_X];
            float scalingFactorY = coord[Matrix.MSCALE_Y];
            float skewFactorX = coord[Matrix.MSKEW_X];
            float skewFactorY = coord[Matrix.MSKEW_Y];
            float transX = coord[Matrix.MTRANS_X];
            float transY = coord[Matrix.MTRANS_Y];

            // After a 90° rotation the scale entries are 0 and the magnitude sits in the skew
            // entries; without rotation it is the other way round. Replacing zeros with 1 lets
            // skew × scale carry the on-screen factor in both cases.
            if (skewFactorX == 0)
                skewFactorX = 1;
            if (skewFactorY == 0)
                skewFactorY = 1;
            if (scalingFactorX == 0)
                scalingFactorX = 1;
            if (scalingFactorY == 0)
                scalingFactorY = 1;

            // Re-center the rotated / mirrored image inside the view
            float distX = ((float) destWidth) / 2 - (((float) bitmapWidth) * skewFactorX * scalingFactorX) / 2 - transX;
            float distY = ((float) destHeight) / 2 - (((float) bitmapHeight) * skewFactorY * scalingFactorY) / 2 - transY;

            // At ±90° the bitmap's width and height swap on screen, so each axis is recentred with
            // the other dimension.
            if (Math.abs(mprSerie.getRotationDegree()) == 90) {
                distX = ((float) destWidth) / 2 - (((float) bitmapHeight) * skewFactorX * scalingFactorX) / 2 - transX;
                distY = ((float) destHeight) / 2 - (((float) bitmapWidth) * skewFactorY * scalingFactorY) / 2 - transY;
            }

            bitmapMatrix.postTranslate(distX, distY);
        }

        imageViewDicom.setImageMatrix(bitmapMatrix);
        imageViewDicom.invalidate();

        if (oCoordinates == null) {
            oCoordinates = new float[9];
        }

        bitmapMatrix.getValues(oCoordinates);

        float scalingFactorX = oCoordinates[Matrix.MSCALE_X];
        float scalingFactorY = oCoordinates[Matrix.MSCALE_Y];

        // Same scale product as described at MIN_SCALE, computed from the fitted matrix.
        float initialScale = scalingFactorX * imageViewDicom.getWidth() *
                (scalingFactorY * imageViewDicom.getHeight());

        oMiniSize = MIN_SCALE * initialScale;
        oMaxiSize = MAX_SCALE * initialScale;
    }

    /**
     * All three reporters walk the parent chain to the viewer callback, and silently drop the
     * error if any link is missing. This one uses a user-facing message with the SHOW_PRODUCTION
     * tag.
     */
    private void throwNoSerieException() {
        if (layoutCellFragment == null)
            return;

        if (layoutCellFragment.getViewerNavigationFragment() == null)
            return;

        if (layoutCellFragment.getViewerNavigationFragment().getViewerFragment() == null)
            return;

        if (layoutCellFragment.getViewerNavigationFragment().getViewerFragment().callback == null)
            return;

        layoutCellFragment.getViewerNavigationFragment().getViewerFragment().callback.onError(new
                ViewerException(getResources().getString(R.string.error_no_series), ViewerException.ViewerExceptionTag.SHOW_PRODUCTION));
    }

    /**
     * Wraps a raw exception message with the HIDE tag.
     */
    private void throwInternalException(String message) {
        if (layoutCellFragment == null)
            return;

        if (layoutCellFragment.getViewerNavigationFragment() == null)
            return;

        if (layoutCellFragment.getViewerNavigationFragment().getViewerFragment() == null)
            return;

        if (layoutCellFragment.getViewerNavigationFragment().getViewerFragment().callback == null)
            return;

        layoutCellFragment.getViewerNavigationFragment().getViewerFragment().callback.onError(new
                ViewerException(message, ViewerException.ViewerExceptionTag.HIDE));
    }

    public void throwException(ViewerException viewerException) {

        if (layoutCellFragment == null)
            return;

        if (layoutCellFragment.getViewerNavigationFragment() == null)
            return;

        if (layoutCellFragment.getViewerNavigationFragment().getViewerFragment() == null)
            return;

        if (layoutCellFragment.getViewerNavigationFragment().getViewerFragment().callback == null)
            return;

        layoutCellFragment.getViewerNavigationFragment().getViewerFragment().callback.onError(viewerException);
    }

    public void displayMagnify(ViewGroup.LayoutParams params) {
        layoutCellFragment.displayMagnifyView(this, params);
    }

    /**
     * Each annotation view is built with the image matrix and added with the image view's layout
     * params, so it lines up with the image it marks.
     */
    private AnnotationView displayRectangleAnnot(int color, float originX, float originY, float destX, float destY) {

        RectangleView rectView = new RectangleView(getContext(), imageViewDicom.getImageMatrix(),
                color, originX, originY, destX, destY);

        constraintLayoutCell.addView(rectView, imageViewDicom.getLayoutParams());

        return rectView;
    }

    private AnnotationView displayEllipseAnnot(int color, float originX, float originY, float destX, float destY) {

        EllipseView ellView = new EllipseView(getContext(), imageViewDicom.getImageMatrix(),
                color, originX, originY, destX, destY);

        constraintLayoutCell.addView(ellView, imageViewDicom.getLayoutParams());

        return ellView;
    }

    private AnnotationView displayArrowAnnot(int color, float originX, float originY, float destX, float destY) {
        ArrowView arrowView = new ArrowView(getContext(), imageViewDicom.getImageMatrix(),
                color, originX, originY, destX, destY);

        constraintLayoutCell.addView(arrowView, imageViewDicom.getLayoutParams());

        return arrowView;
    }

    public CellFragmentData getCellFragmentData() {
        return cellFragmentData;
    }

    /**
     * The flag also makes later setCellFragmentData calls keep the icon hidden.
     */
    public void hideLayerIcon() {
        displayLayerIcon = false;
        if (imageViewLayerIcon.getVisibility() == View.VISIBLE) {
            imageViewLayerIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Changing tools abandons any drawing in progress: unfinished segments, and protractors with a
     * missing or unfinished segment, are detached and removed from their owner. The protractor
     * step is reset.
     */
    public void setSelectedUtil(int selectedUtil) {
        this.selectedUtil = selectedUtil;

        if (cellFragmentData != null)
            cellFragmentData.setSelectedUtil(selectedUtil);

        drawingSegment = false;
        state = PTouchState.SEG1_START;

        List<AnnotationView> views = new ArrayList<>();

        if(isMprMode()){
            for(SegmentView segmentView : mprSerie.getSegmentViews()){
                if(segmentView.state == SegmentView.SegmentState.IN_COMPLETION) {
                    ((ViewGroup)segmentView.getParent()).removeView(segmentView);
                    views.add(segmentView);
                }
            }

            for(ProtractorView protractorView : mprSerie.getProtractorViews()){

                boolean outSegmentView1 = false;
                SegmentView segmentView1 = protractorView.segmentView1;
                if(segmentView1 == null || segmentView1.state == SegmentView.SegmentState.IN_COMPLETION)
                {
                    outSegmentView1 = true;
                }

                boolean outSegmentView2 = false;
                SegmentView segmentView2 = protractorView.segmentView2;
                if(segmentView2 == null || segmentView2.state == SegmentView.SegmentState.IN_COMPLETION)
                {
                    outSegmentView2 = true;
                }

                if(outSegmentView1 || outSegmentView2){

                    if(segmentView1 != null){
                        ((ViewGroup)segmentView1.getParent()).removeView(segmentView1);
                    }

                    if(segmentView2 != null){
                        ((ViewGroup)segmentView2.getParent()).removeView(segmentView2);
                    }

                    ((ViewGroup) protractorView.getParent()).removeView(protractorView);

                    views.add(protractorView);
                }
            }

            mprSerie.removeAnnotations(views);
        }
        else {
            if(currentFile == null)
                return;

            List<AnnotationView> segmentsToRemove = new ArrayList<>();

            for(SegmentView segmentView : currentFile.segmentViews){
                if(segmentView.state == SegmentView.SegmentState.IN_COMPLETION) {
                    ((ViewGroup)segmentView.getParent()).removeView(segmentView);
                    segmentsToRemove.add(segmentView);
                }
            }

            // Views are collected first and removed after the loop, because removing them from the
            // list while iterating it would throw ConcurrentModificationException.
            currentFile.segmentViews.removeAll(segmentsToRemove);

            List<AnnotationView> protractorsToRemove = new ArrayList<>();
            for(ProtractorView protractorView : currentFile.protractorViews){

                boolean outSegmentView1 = false;
                SegmentView segmentView1 = protractorView.segmentView1;
                if(segmentView1 == null || segmentView1.state == SegmentView.SegmentState.IN_COMPLETION)
                {
                    outSegmentView1 = true;
                }

                boolean outSegmentView2 = false;
                SegmentView segmentView2 = protractorView.segmentView2;
                if(segmentView2 == null || segmentView2.state == SegmentView.SegmentState.IN_COMPLETION)
                {
                    outSegmentView2 = true;
                }

                if(outSegmentView1 || outSegmentView2){

                        if(segmentView1 != null){
                            ((ViewGroup)segmentView1.getParent()).removeView(segmentView1);
                        }

                        if(segmentView2 != null){
                            ((ViewGroup)segmentView2.getParent()).removeView(segmentView2);
                        }

                        ((ViewGroup) protractorView.getParent()).removeView(protractorView);

                        protractorsToRemove.add(protractorView);
                }
            }

            currentFile.protractorViews.removeAll(protractorsToRemove);
        }

    }

    /**
     * Re-runs manageCurrentFile first, which reloads the file if needed and re-attaches its
     * annotation views.
     */
    public DICOMFile getFile() {
        manageCurrentFile();
        return currentFile;
    }

    /**
     * From now on the forced value overrides the photometric inversion, and the current window is
     * re-rendered with it.
     */
    public void manageInvert(boolean invert) {
        forceInvert = invert;

        changeWWWC(null, null);
    }

    /**
     * Shows or hides the cross-reference lines. Nothing happens before setCellFragmentData has set
     * the flag, or when the value does not change; hiding discards the overlay.
     */
    public void manageCrossRef(boolean displayCrossRef) {

        if (this.displayCrossRef == null) {
            return;
        }

        if (this.displayCrossRef == displayCrossRef)
            return;

        this.displayCrossRef = displayCrossRef;

        if (!displayCrossRef) {
            constraintLayoutCell.removeView(crossRefLineView);
            crossRefLineView = null;
        } else {
            if (!isMprMode()) {
                List<IMNormalCrossRefData> normalCrossRefData = CrossRefDataHelper.getNormalCrossRefData(currentFile, selection,
                        filesDisplayed);
                drawCrossRefLines(normalCrossRefData);
            } else if (isMprMode()) {
                MPRCrossRefData[] mprCrossRefData = mprSerie.getMprCrossRefData();
                drawMPRCrossRefLines(mprCrossRefData);
            }
        }
    }

    /**
     * Called when the layout or the set of displayed files changes. The file list is stored even
     * when cross references are not configured yet. The lines are then redrawn and the annotation
     * views re-attached with the current matrix.
     */
    public void onLayoutCellFragmentChanged(@Nullable List<DICOMFile> filesDisplayed, @NonNull LayoutSelection selection) {

        this.filesDisplayed = filesDisplayed;

        if (displayCrossRef == null) {
            return;
        }

        if (isMprMode() && mprSerie == null) {
            return;
        }

        if (selection != this.selection) {
            this.selection = selection;
        }

        if (displayCrossRef && selection != LayoutSelection.LAYOUT_ONE && !isMprMode()) {
            List<IMNormalCrossRefData> normalCrossRefData = CrossRefDataHelper.getNormalCrossRefData(currentFile, this.selection,
                    this.filesDisplayed);
            drawCrossRefLines(normalCrossRefData);
        } else if (displayCrossRef && isMprMode()) {
            MPRCrossRefData[] mprCrossRefData = mprSerie.getMprCrossRefData();
            drawMPRCrossRefLines(mprCrossRefData);
        }

        // In MPR mode the annotations come from mprSerie, and the per-file handling below is
        // skipped.
        if (isMprMode() && displayAnnot != null && displayAnnot) {

            updateAnnotations(mprSerie.getAnnotations());
            return;
        }

        if (currentFile == null) {
            return;
        }

        if (displayAnnot != null && displayAnnot) {

            List<AnnotationView> annotationViews = new ArrayList<>();

            annotationViews.addAll(currentFile.segmentViews);
            annotationViews.addAll(currentFile.protractorViews);

            updateAnnotations(annotationViews);
        }
    }

    /**
     * Detaches each segment or protractor view, including both segments of a protractor, from any
     * parent, and adds it again with the current matrix. This also brings it to the top of the
     * cell's children. A null list does nothing.
     */
    private void updateAnnotations(List<AnnotationView> annotationViews) {

        if (annotationViews == null)
            return;

        for(AnnotationView annotationView : annotationViews){
            if (annotationView instanceof SegmentView) {
                SegmentView segmentView = (SegmentView) annotationView;

                ViewGroup parent = (ViewGroup) segmentView.getParent();

                if (parent != null)
                    parent.removeView(segmentView);

                segmentView.setScaleMatrix(imageViewDicom.getImageMatrix());
                constraintLayoutCell.addView(segmentView, imageViewDicom.getLayoutParams());
            }

            if (annotationView instanceof ProtractorView) {
                ProtractorView protractorView = (ProtractorView) annotationView;

                ViewGroup parent = (ViewGroup) protractorView.getParent();

                if (parent != null)
                    parent.removeView(protractorView);

                parent = (ViewGroup) protractorView.segmentView1.getParent();
                if (parent != null)
                    parent.removeView(protractorView.segmentView1);

                protractorView.segmentView1.setScaleMatrix(imageViewDicom.getImageMatrix());
                constraintLayoutCell.addView(protractorView.segmentView1, imageViewDicom.getLayoutParams());

                if (protractorView.segmentView2 != null) {
                    parent = (ViewGroup) protractorView.segmentView2.getParent();
                    if (parent != null)
                        parent.removeView(protractorView.segmentView2);

                    protractorView.segmentView2.setScaleMatrix(imageViewDicom.getImageMatrix());
                    constraintLayoutCell.addView(protractorView.segmentView2, imageViewDicom.getLayoutParams());
                }

                protractorView.setScaleMatrix(imageViewDicom.getImageMatrix());
                constraintLayoutCell.addView(protractorView, imageViewDicom.getLayoutParams());
            }
        }
    }

    /**
     * Updates the matrix of existing views without re-attaching them. A protractor's segments are
     * updated only when both exist.
     */
    private void setScaleAnnotations(@Nullable List<AnnotationView> annotationViews, Matrix m) {

        if (annotationViews == null)
            return;

        for (AnnotationView annotView : annotationViews) {
            if (annotView instanceof SegmentView) {
                ((SegmentView) annotView).setScaleMatrix(m);
            }

            if (annotView instanceof ProtractorView) {
                ProtractorView protractorView = (ProtractorView) annotView;

                if (protractorView.segmentView1 != null
                        && protractorView.segmentView2 != null) {
                    protractorView.segmentView1.setScaleMatrix(m);
                    protractorView.segmentView2.setScaleMatrix(m);
                }

                protractorView.setScaleMatrix(m);
            }
        }
    }

    /**
     * Restores the fitted matrix and makes it the saved zoom state, then redraws cross references
     * and rescales the annotations. It does nothing until fitBitmapToImageView has recorded a fit.
     */
    public void resetScale() {

        if (mprSerie == null && mprMode)
            return;

        if (oCoordinates == null) {
            return;
        }

        Matrix originalMatrix = new Matrix();
        originalMatrix.setValues(oCoordinates);

        imageViewDicom.setImageMatrix(originalMatrix);
        // A copy is needed because scaleImage writes into the currentValues array in place, which
        // would otherwise alter the recorded fit.
        currentValues = oCoordinates.clone();
        imageViewDicom.invalidate();

        // Unboxes displayCrossRef, so this needs setCellFragmentData to have run.
        if(displayCrossRef) {

            if(!isMprMode()){

                List<IMNormalCrossRefData> normalCrossRefData =  CrossRefDataHelper.
                        getNormalCrossRefData(currentFile, selection, filesDisplayed);

                drawCrossRefLines(normalCrossRefData);
            }
            else if(isMprMode()){

                MPRCrossRefData[] mprCrossRefData = mprSerie.getMprCrossRefData();
                drawMPRCrossRefLines(mprCrossRefData);
                setScaleAnnotations(mprSerie.getAnnotations(), originalMatrix);
            }
        }

        if(currentFile == null)
            return;

        List<AnnotationView> annotationViews = new ArrayList<>();

        annotationViews.addAll(currentFile.segmentViews);
        annotationViews.addAll(currentFile.protractorViews);

        setScaleAnnotations(annotationViews, originalMatrix);

        manageAnnot();

    }

    /**
     * A double tap on a zoomed or panned image resets it and tells the parent. On an unmoved
     * image, unless cells are linked, the parent handles the double tap and the viewer callback is
     * fired. This needs oCoordinates to be recorded already.
     */
    public void doubleTap() {

        Matrix originalMatrix = new Matrix();
        originalMatrix.setValues(oCoordinates);

        // Matrix.equals compares the nine values, so any pan or zoom away from the fit counts as a
        // difference.
        if (!imageViewDicom.getImageMatrix().equals(originalMatrix)) {
            resetScale();
            layoutCellFragment.onDoubleTapCellAction(getId());
            return;
        }

        if (layoutCellFragment.isLinkCell())
            return;

        layoutCellFragment.doubleTapOnCell(this);
        layoutCellFragment.getViewerNavigationFragment().getViewerFragment().callback.onViewerDoubleTapEvent();


        imageViewDicom.invalidate();
    }

    /**
     * Moves the image by subtracting the offsets from the matrix translation. For example, a
     * translation of (100, 50) with x = 10 and y = −5 becomes (90, 55). Cross-reference lines and
     * annotation views are then moved with the same matrix.
     */
    public void panImage(float x, float y) {

        if (isMprMode() && mprSerie == null) {
            return;
        }

        Matrix savedMatrix = imageViewDicom.getImageMatrix();

        float[] bitmapCoordinates = new float[9];
        savedMatrix.getValues(bitmapCoordinates);
        bitmapCoordinates[Matrix.MTRANS_X] -= x;
        bitmapCoordinates[Matrix.MTRANS_Y] -= y;

        savedMatrix.setValues(bitmapCoordinates);
        // currentValues now points to this new array, so a later window change keeps the pan.
        currentValues = bitmapCoordinates;
        imageViewDicom.setImageMatrix(savedMatrix);
        imageViewDicom.invalidate();

        if (crossRefLineView != null) {
            crossRefLineView.setMatrixAndDraw(savedMatrix);
        }

        // In MPR mode with cross references shown, the MPR lines and annotations are redrawn and
        // the per-file handling is skipped.
        if (isMprMode() && displayCrossRef) {
            MPRCrossRefData[] mprCrossRefData = mprSerie.getMprCrossRefData();
            drawMPRCrossRefLines(mprCrossRefData);
            setScaleAnnotations(mprSerie.getAnnotations(), savedMatrix);
            manageAnnot();
            return;
        }

        if (currentFile == null) {
            return;
        }

        List<AnnotationView> annotationViews = new ArrayList<>();

        annotationViews.addAll(currentFile.segmentViews);
        annotationViews.addAll(currentFile.protractorViews);

        setScaleAnnotations(annotationViews, savedMatrix);

        manageAnnot();
    }

    /**
     * Zooms around the gesture focus and refuses any step that leaves the scale-product bounds.
     * Because both axes are multiplied by the factor f, the product changes by f². For example,
     * from 200000 a factor of 0.2 gives 8000, which is below a minimum of 16000, so the step is
     * rejected.
     */
    public void scaleImage(ScaleGestureDetector detector) {

        if (isMprMode() && mprSerie == null) {
            return;
        }

        float scaleFactor = detector.getScaleFactor();

        Matrix bitmapMatrix = imageViewDicom.getImageMatrix();

        if (currentValues == null) {
            currentValues = new float[9];
        }

        // Snapshot of the matrix before the step, used to roll back a rejected zoom.
        bitmapMatrix.getValues(currentValues);

        // If the image was never fitted, the current matrix becomes the reference for the bounds.
        if (oCoordinates == null) {
            oCoordinates = new float[9];

            bitmapMatrix.getValues(oCoordinates);

            float scalingFactorX = oCoordinates[Matrix.MSCALE_X];
            float scalingFactorY = oCoordinates[Matrix.MSCALE_Y];

            float initialScale = scalingFactorX * imageViewDicom.getWidth() *
                    (scalingFactorY * imageViewDicom.getHeight());

            oMiniSize = MIN_SCALE * initialScale;
            oMaxiSize = MAX_SCALE * initialScale;
        }

        bitmapMatrix.postScale(
                scaleFactor,
                scaleFactor,
                detector.getFocusX(),
                detector.getFocusY());

        float[] coord = new float[9];
        bitmapMatrix.getValues(coord);
        float scalingFactorX = coord[Matrix.MSCALE_X];
        float scalingFactorY = coord[Matrix.MSCALE_Y];

        float newScale = scalingFactorX * imageViewDicom.getWidth() *
                (scalingFactorY * imageViewDicom.getHeight());

        if (Math.abs(newScale) < Math.abs(oMiniSize) || Math.abs(newScale) > Math.abs(oMaxiSize)) {
            // getImageMatrix returned the view's own matrix, which postScale changed in place, so
            // it has to be restored from the snapshot.
            bitmapMatrix.setValues(currentValues);
            return;
        }

        currentValues = coord;

        imageViewDicom.setImageMatrix(bitmapMatrix);
        imageViewDicom.invalidate();

        if (isMprMode() && displayCrossRef) {
            MPRCrossRefData[] mprCrossRefData = mprSerie.getMprCrossRefData();
            drawMPRCrossRefLines(mprCrossRefData);
            setScaleAnnotations(mprSerie.getAnnotations(), bitmapMatrix);
            manageAnnot();
            return;
        }

        if (currentFile == null) {
            return;
        }

        // In normal mode the cross-reference lines are rebuilt on each zoom step;
        // drawCrossRefLines itself returns early in MPR mode.
        List<IMNormalCrossRefData> normalCrossRefData =  CrossRefDataHelper.
                getNormalCrossRefData(currentFile, selection, filesDisplayed);

        drawCrossRefLines(normalCrossRefData);

        List<AnnotationView> annotationViews = new ArrayList<>();

        annotationViews.addAll(currentFile.segmentViews);
        annotationViews.addAll(currentFile.protractorViews);

        setScaleAnnotations(annotationViews, bitmapMatrix);

        manageAnnot();
    }

    /**
     * Shows or hides the measurement annotations. In MPR mode these come from mprSerie; otherwise
     * manageAnnot first syncs or clears the series-level shapes, and then the current file's
     * segments and protractors are re-added with the current matrix or removed.
     */
    public void displayAnnot(boolean display) {

        this.displayAnnot = display;

        if (isMprMode()) {

            updateAnnotations(mprSerie.getAnnotations());

            for(AnnotationView annotationView : mprSerie.getAnnotations()){
                if (annotationView instanceof SegmentView) {
                    SegmentView segmentView = (SegmentView) annotationView;

                    if (displayAnnot) {
                        if (segmentView.getParent() != null)
                            ((ViewGroup) segmentView.getParent()).removeView(segmentView);

                        segmentView.setScaleMatrix(imageViewDicom.getImageMatrix());
                        constraintLayoutCell.addView(segmentView, imageViewDicom.getLayoutParams());
                    } else {
                        constraintLayoutCell.removeView(segmentView);
                    }
                }

                if (annotationView instanceof ProtractorView) {
                    ProtractorView protractorView = (ProtractorView) annotationView;
                    ViewGroup parent = (ViewGroup) protractorView.getParent();

                    if (displayAnnot) {

                        if(parent != null)
                            parent.removeView(protractorView);

                        parent = (ViewGroup) protractorView.segmentView1.getParent();
                        if (parent != null)
                            parent.removeView(protractorView.segmentView1);

                        protractorView.segmentView1.setScaleMatrix(imageViewDicom.getImageMatrix());
                        constraintLayoutCell.addView(protractorView.segmentView1, imageViewDicom.getLayoutParams());

                        if (protractorView.segmentView2 != null) {
                            parent = (ViewGroup) protractorView.segmentView2.getParent();
                            if (parent != null)
                                parent.removeView(protractorView.segmentView2);

                            protractorView.segmentView2.setScaleMatrix(imageViewDicom.getImageMatrix());
                            constraintLayoutCell.addView(protractorView.segmentView2, imageViewDicom.getLayoutParams());
                        }

                        protractorView.setScaleMatrix(imageViewDicom.getImageMatrix());
                        constraintLayoutCell.addView(protractorView, imageViewDicom.getLayoutParams());
                    } else {

                        parent.removeView(protractorView);

                        if (protractorView.segmentView1 != null) {
                            parent = (ViewGroup) protractorView.segmentView1.getParent();

                            if (parent != null)
                                parent.removeView(protractorView.segmentView1);
                        }

                        if (protractorView.segmentView2 != null) {
                            parent = (ViewGroup) protractorView.segmentView2.getParent();
                            if (parent != null)
                                parent.removeView(protractorView.segmentView2);

                            constraintLayoutCell.removeView(protractorView);
                        }
                    }
                }
            }

            return;
        }

        if(currentFile == null)
            return;

        manageAnnot();

        for(SegmentView segmentView : currentFile.segmentViews){
            if (displayAnnot) {
                if (segmentView.getParent() != null)
                    ((ViewGroup) segmentView.getParent()).removeView(segmentView);

                segmentView.setScaleMatrix(imageViewDicom.getImageMatrix());
                constraintLayoutCell.addView(segmentView, imageViewDicom.getLayoutParams());
            } else {
                constraintLayoutCell.removeView(segmentView);
            }
        }

        for(ProtractorView protractorView : currentFile.protractorViews){
            if (displayAnnot) {
                ViewGroup parent = (ViewGroup) protractorView.getParent();
                if (parent != null)
                    parent.removeView(protractorView);

                parent = (ViewGroup) protractorView.segmentView1.getParent();
                if (parent != null)
                    parent.removeView(protractorView.segmentView1);

                protractorView.segmentView1.setScaleMatrix(imageViewDicom.getImageMatrix());
                constraintLayoutCell.addView(protractorView.segmentView1, imageViewDicom.getLayoutParams());

                if (protractorView.segmentView2 != null) {
                    parent = (ViewGroup) protractorView.segmentView2.getParent();
                    if (parent != null)
                        parent.removeView(protractorView.segmentView2);

                    protractorView.segmentView2.setScaleMatrix(imageViewDicom.getImageMatrix());
                    constraintLayoutCell.addView(protractorView.segmentView2, imageViewDicom.getLayoutParams());
                }

                protractorView.setScaleMatrix(imageViewDicom.getImageMatrix());
                constraintLayoutCell.addView(protractorView, imageViewDicom.getLayoutParams());
            } else {

                if (protractorView != null) {

                    ViewGroup parent = (ViewGroup) protractorView.getParent();
                    parent.removeView(protractorView);

                    if (protractorView.segmentView1 != null) {
                        parent = (ViewGroup) protractorView.segmentView1.getParent();
                        if (parent != null)
                            parent.removeView(protractorView.segmentView1);
                    }
                    if (protractorView.segmentView2 != null) {
                        parent = (ViewGroup) protractorView.segmentView2.getParent();

                        if (parent != null)
                            parent.removeView(protractorView.segmentView2);

                        constraintLayoutCell.removeView(protractorView);
                    }
                }
            }
        }
    }

    /**
     * Removes the given annotation views from their owner, mprSerie's list in MPR mode or the
     * current file's lists otherwise, and from the cell. A protractor also takes both its segments
     * with it. Views the owner does not hold are ignored.
     */
    public void removeAnnotations(List<AnnotationView> annotations) {

        if (isMprMode()) {
            List<AnnotationView> annotMpr = mprSerie.getAnnotations();

            for(AnnotationView annotationView : annotations){

                if (annotationView instanceof SegmentView) {
                    SegmentView segmentView = (SegmentView) annotationView;
                    if (annotMpr.contains(segmentView)) {
                        annotMpr.remove(segmentView);
                        constraintLayoutCell.removeView(segmentView);
                    }
                }

                if (annotationView instanceof ProtractorView) {
                    ProtractorView prtView = (ProtractorView) annotationView;
                    if (annotMpr.contains(prtView)) {
                        annotMpr.remove(prtView.segmentView1);
                        annotMpr.remove(prtView.segmentView2);

                        constraintLayoutCell.removeView(prtView.segmentView1);
                        constraintLayoutCell.removeView(prtView.segmentView2);
                        constraintLayoutCell.removeView(prtView);

                        annotMpr.remove(prtView);
                    }
                }
            }
            return;
        }

        if (currentFile == null)
            return;

        if (currentFile.segmentViews == null || currentFile.protractorViews == null) {
            return;
        }

        for(AnnotationView annotationView : annotations){
            if (annotationView instanceof SegmentView) {
                SegmentView segmentView = (SegmentView) annotationView;
                if (currentFile.segmentViews.contains(segmentView)) {
                    currentFile.segmentViews.remove(segmentView);

                    constraintLayoutCell.removeView(segmentView);
                }
            }

            if (annotationView instanceof ProtractorView) {
                ProtractorView prtView = (ProtractorView) annotationView;
                if (currentFile.protractorViews.contains(prtView)) {
                    currentFile.segmentViews.remove(prtView.segmentView1);
                    currentFile.segmentViews.remove(prtView.segmentView2);

                    constraintLayoutCell.removeView(prtView.segmentView1);
                    constraintLayoutCell.removeView(prtView.segmentView2);
                    constraintLayoutCell.removeView(prtView);

                    currentFile.protractorViews.remove(prtView);
                }
            }
        }
    }


    /**
     * Finds the protractor that has the given segment as either of its segments, comparing with
     * equals. The search stops with null at the first protractor that lacks a segment, even if a
     * later one would match.
     */
    public ProtractorView getProtractorViewFromSegment(SegmentView segmentView) {

        if (mprMode) {
            for(AnnotationView annotationView : mprSerie.getAnnotations()){
                if (!(annotationView instanceof ProtractorView))
                    continue;

                ProtractorView protractorView = (ProtractorView) annotationView;

                if (protractorView.segmentView1 == null)
                    return null;

                if (protractorView.segmentView2 == null)
                    return null;

                if (protractorView.segmentView1.equals(segmentView) ||
                        protractorView.segmentView2.equals(segmentView))
                    return protractorView;
            }

            return null;
        }

        if (currentFile.protractorViews == null || currentFile.protractorViews.isEmpty())
            return null;

        for(ProtractorView protractorView : currentFile.protractorViews){
            if (protractorView.segmentView1 == null)
                return null;

            if (protractorView.segmentView2 == null)
                return null;

            if (protractorView.segmentView1.equals(segmentView) ||
                    protractorView.segmentView2.equals(segmentView))
                return protractorView;
        }

        return null;
    }

}
