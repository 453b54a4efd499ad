/*
 * Arranges four cell fragments that display DICOM series into one of six layouts handled here, and
 * relays user actions between them. The parent ViewerNavigationFragment supplies the exam and its
 * thumbnail previews. onEndLoadingAction puts the first series into cells once they are loaded,
 * then setLayouts constrains, shows and hides the cells, while cellPreviewMap ties each cell to
 * its thumbnail in the horizontal strip. Gestures, window changes, presets and invert reach every
 * cell when linking is on, and the focused cell, tracked by lastUsedFragmentId, gets the primary
 * border. Double tap toggles a one-cell view, drops from the strip swap or load series, a select
 * mode deletes annotations, and MPR mode saves the grid and fills three cells with axial, sagittal
 * and coronal planes until it is turned off.
 */
package com.ixrivan.imaiosecaseviewerandroid.cell;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.imaiosecaseviewerandroid.R;
import com.ixrivan.imaiosecaseviewerandroid.annotation.AnnotationView;
import com.ixrivan.imaiosecaseviewerandroid.annotation.MagnifyView;
import com.ixrivan.imaiosecaseviewerandroid.annotation.ProtractorView;
import com.ixrivan.imaiosecaseviewerandroid.annotation.SegmentView;
import com.ixrivan.imaiosecaseviewerandroid.dicom.ClinicalSerie;
import com.ixrivan.imaiosecaseviewerandroid.dicom.DICOMFile;
import com.ixrivan.imaiosecaseviewerandroid.dicom.DICOMPreview;
import com.ixrivan.imaiosecaseviewerandroid.mpr.MPRIndex;
import com.ixrivan.imaiosecaseviewerandroid.mpr.MPRSerie;
import com.ixrivan.imaiosecaseviewerandroid.mpr.SerieController;
import com.ixrivan.imaiosecaseviewerandroid.navigation.ViewerNavigationFragment;
import com.ixrivan.imaiosecaseviewerandroid.utils.Utils;
import com.ixrivan.imaiosecaseviewerandroid.utils.ViewerException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment to manage the layout of the cell fragments
 */

public class LayoutCellFragment extends Fragment {

    /**
     * Parent fragment, taken from getParentFragment in onCreateView; it supplies the exam, the
     * previews, the toolbar, the menu, the shared magnify view and the host callback. Many methods
     * below call it without a null check, so they rely on the view having been created under that
     * parent.
     */
    private ViewerNavigationFragment viewerNavigationFragment;

    /**
     * The four cells are created once per view inflation and reused by every layout; a layout only
     * changes which cells are visible and how they are constrained. They are public so other
     * classes can reach them directly.
     */
    public CellFragment cellFragment1;
    public CellFragment cellFragment2;
    public CellFragment cellFragment3;
    public CellFragment cellFragment4;
    private ConstraintLayout constraintLayoutContainer;
    private List<DICOMPreview> previews;
    private Integer selectedUtil;
    /**
     * Current layout id as defined by LayoutSelection. It is an Integer so onCreateView can tell
     * whether a layout was already chosen before taking the one from the arguments.
     */
    private Integer idLayout;
    private CellSelectionAdapter adapter;
    private LinearLayoutManager layoutManager;
    private View view;
    private boolean displayCrossRef;
    private boolean displayAnnot;
    private List<ClinicalSerie> exam;
    private ConstraintLayout constraintLayoutPreview;
    /**
     * Fragment id of the focused cell, matched against the four cells by getCellById. It decides
     * which cell one-cell layout shows, which cell gets the primary border, and where invert and
     * presets apply when cells are not linked.
     */
    private int lastUsedFragmentId;
    private boolean invert;
    private LinearLayout linearLayoutBotSelectAnnot;
    private LinearLayout linearLayoutTopSelectAnnot;
    private Button buttonDelAnnot;
    private Button buttonCancel;
    private TextView textViewAnnotSelect;
    private CheckBox checkBoxSelectAnnot;
    private RelativeLayout relativeLayoutCell;
    private boolean linkCell;
    /**
     * True from a fresh view inflation until onEndLoadingAction has placed the first series;
     * onCreateView sets it to false when it reuses the retained view.
     */
    private boolean firstLoading;
    /**
     * Layout to go back to on the next double tap, or null when there is nothing to go back to.
     * Entering MPR clears it.
     */
    private Integer previousIdLayout;
    /**
     * Data cell 1 held before a double tap moved another cell's content into it; it is put back
     * when the double tap is undone.
     */
    private CellFragmentData previousData;
    /**
     * Layout in use when MPR mode was entered; it is written here and only read by other classes.
     */
    public Integer idLayoutBeforeMPR;
    private RecyclerView recyclerViewCells;
    private boolean mprMode;
    /**
     * Which thumbnail each cell shows. Keys are the cell fragments themselves, so moving content
     * between cells also means moving the values here.
     */
    private Map<CellFragment, DICOMPreview> cellPreviewMap = new HashMap<>();
    /**
     * Last file reported for each cell id through onChangeLayoutOrCell; setLayouts replaces it
     * with an empty map on every call.
     */
    private Map<Integer, DICOMFile> fileByFrag = new HashMap<Integer, DICOMFile>();
    /**
     * File record kept across a double tap into one-cell layout; when it holds entries, setLayouts
     * puts it back after resetting fileByFrag.
     */
    private Map<Integer, DICOMFile> prevFileByFrag = new HashMap<Integer, DICOMFile>();
    /**
     * Data of each cell saved on entering MPR and re-applied on leaving; changeUtilInSavedData
     * keeps its tool in step with setUtil while MPR is on.
     */
    private Map<CellFragment, CellFragmentData> dataByFragmentSave = new HashMap<>();
    /**
     * Preview mapping saved on entering MPR; it is set back into cellPreviewMap and cleared on
     * leaving.
     */
    private Map<CellFragment, DICOMPreview> cellPreviewMapSave = new HashMap<>();
    /**
     * Focused cell id saved on entering MPR and restored on leaving.
     */
    private int lastUsedFragmentIdSave;
    /**
     * True while the select-annotation bars are shown; setSelectAnnotMode sets it and
     * setNormalMode clears it.
     */
    private boolean selectAnnotMode = false;
    /**
     * Annotations picked for deletion, shared by all four cells. Each add is guarded by contains,
     * so entries are unique and the list size can be compared with the total from
     * countAnnotations.
     */
    private List<AnnotationView> selectedAnnotations = new ArrayList<>();
    /**
     * A serie needs at least this many files before the MPR button is shown: a serie of 25 files
     * shows it, one of 24 hides it.
     */
    private int MINIMUM_MPR_SLICE_COUNT = 25;

    /**
     * Return a new cell layout for the given layout and util
     */

    public static LayoutCellFragment newInstance(int idLayout, int selectedUtil, boolean displayCrossRef, boolean displayAnnot){
        // The starting state travels in the argument bundle; onCreateView reads these keys back,
        // falling back to util 1, cross reference and annotations off, and LAYOUT_ONE when a key
        // is missing.
        LayoutCellFragment layoutCellFragment = new LayoutCellFragment();
        Bundle args = new Bundle();
        args.putInt("idLayout", idLayout);
        args.putInt("selectedUtil", selectedUtil);
        args.putBoolean("displayCrossRef", displayCrossRef);
        args.putBoolean("displayAnnot", displayAnnot);
        layoutCellFragment.setArguments(args);
        return layoutCellFragment;
    }

    @Override
    public void onAttachFragment(@NonNull Fragment childFragment) {
        super.onAttachFragment(childFragment);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With the instance retained across configuration changes, the view built before is still
        // held, so it is handed back whole instead of rebuilding the cells and losing their
        // content.
        if (savedInstanceState != null && this.view != null) {
            // in case of device rotation
            this.firstLoading = false;
            return this.view;
        }

        // A fresh inflation: the cells created below are new and empty, so the first series must
        // be placed again by onEndLoadingAction.
        this.view = inflater.inflate(R.layout.layout_cell_fragment, container, false);
        this.firstLoading = true;

        this.viewerNavigationFragment = (ViewerNavigationFragment) getParentFragment();
        // Without the parent there is no exam or preview list to show, so the bare view is
        // returned and nothing else is wired.
        if(this.viewerNavigationFragment == null) return this.view;

        // get list of series and previews
        this.exam = this.viewerNavigationFragment.getExamList();
        this.previews = this.viewerNavigationFragment.getPreviews();

        // get arguments of the layout
        if (getArguments() != null) {
            this.selectedUtil = getArguments().getInt("selectedUtil", 1);
            this.displayCrossRef = getArguments().getBoolean("displayCrossRef", false);
            this.displayAnnot = getArguments().getBoolean("displayAnnot", false);
            // The layout is only taken from the arguments when unset, so a layout chosen later
            // through setLayouts survives a new view creation on the retained instance.
            if(this.idLayout == null) this.idLayout = getArguments().getInt("idLayout", LayoutSelection.LAYOUT_ONE.getLayoutId());
        }

        FragmentManager fragmentManager = getChildFragmentManager();
        this.constraintLayoutContainer = this.view.findViewById(R.id.constraintLayoutContainer);

        // New cells replace whatever occupied the four containers, each under its own tag. Each
        // commit is scheduled rather than run at once, so the cells may still have no view when
        // this method returns; the layout methods guard for that with cellFragmentViewsReady.
        this.cellFragment1 = new CellFragment();
        this.cellFragment2 = new CellFragment();
        this.cellFragment3 = new CellFragment();
        this.cellFragment4 = new CellFragment();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.cellFragment1, this.cellFragment1,"cell1");
        fragmentTransaction.commit();

        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.cellFragment2, this.cellFragment2,"cell2");
        fragmentTransaction.commit();

        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.cellFragment3, this.cellFragment3,"cell3");
        fragmentTransaction.commit();

        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.cellFragment4, this.cellFragment4,"cell4");
        fragmentTransaction.commit();

        // Find all button for annotation select mode

        this.constraintLayoutPreview = this.view.findViewById(R.id.constraintLayoutPreview);
        this.linearLayoutBotSelectAnnot = this.view.findViewById(R.id.linearLayoutBotSelectAnnot);
        this.linearLayoutTopSelectAnnot = this.view.findViewById(R.id.linearLayoutTopSelectAnnot);
        this.textViewAnnotSelect = this.view.findViewById(R.id.textViewAnnotSelect);
        this.buttonCancel = this.view.findViewById(R.id.buttonCancel);
        this.buttonDelAnnot = this.view.findViewById(R.id.buttonDelAnnot);
        this.checkBoxSelectAnnot = this.view.findViewById(R.id.checkBoxSelectAnnot);
        this.relativeLayoutCell = this.view.findViewById(R.id.relativeLayoutCell);
        this.recyclerViewCells = this.view.findViewById(R.id.recyclerViewCells);
        // Thumbnails scroll in a single horizontal row; fixed size lets the list skip re-measuring
        // itself when its items change.
        this.layoutManager = new LinearLayoutManager(getContext());
        this.layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        this.recyclerViewCells.setLayoutManager(this.layoutManager);
        this.recyclerViewCells.setHasFixedSize(true);

        // init adapter
        this.adapter = new CellSelectionAdapter(this.previews, this.idLayout, getActivity());
        this.recyclerViewCells.setAdapter(this.adapter);
        recyclerViewCells.setNestedScrollingEnabled(true);

        return this.view;
    }

    /**
     * Refits each cell's bitmap after the available size changed, such as after a rotation.
     */
    public void onAppConfigurationChanged(){
        fitImageToCell();
    }

    /**
     * Set the layout in select annotation mode
     */

    public void setSelectAnnotMode(){
        // Each call rebuilds the select-annotation bars and their listeners from scratch, so the
        // check box handler calls this method again to refresh the counter after the selection
        // changes.
        this.viewerNavigationFragment.hideMenu();
        this.selectAnnotMode = true;
        // Both bars take the toolbar height and the cell container is stretched between them, so
        // the cells stay fully visible while the preview strip is hidden.
        int height = this.viewerNavigationFragment.getToolbar().getHeight();
        this.constraintLayoutPreview.setVisibility(View.GONE);
        this.linearLayoutBotSelectAnnot.setVisibility(View.VISIBLE);
        this.linearLayoutTopSelectAnnot.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        this.linearLayoutBotSelectAnnot.setLayoutParams(layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        this.linearLayoutTopSelectAnnot.setLayoutParams(layoutParams);

        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.linearLayoutTopSelectAnnot);
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.linearLayoutBotSelectAnnot);
        this.constraintLayoutContainer.setLayoutParams(layoutParams);


        // The singular text is written first and replaced by the plural one when more than one
        // annotation is selected; for example 3 selections give the plural string formatted with
        // 3.
        this.textViewAnnotSelect.setText(String.format(getResources().getString(R.string.layout_cell_annot), this.selectedAnnotations.size()));
        if(this.selectedAnnotations.size() > 1){
            this.textViewAnnotSelect.setText(String.format(getResources().getString(R.string.layout_cell_annots), this.selectedAnnotations.size()));
        }

        this.buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNormalMode();
            }
        });

        // Counted once here and captured by the check box listener below; countAnnotations also
        // sets the check box when every annotation is already selected.
        int annotCounts = countAnnotations();

        this.checkBoxSelectAnnot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking while everything is selected clears the whole selection: text goes
                // back to white, the list is replaced by an empty one and the mode is rebuilt to
                // show 0.
                if(isChecked == false && annotCounts == selectedAnnotations.size()) {
                    for(AnnotationView annotationView: selectedAnnotations){
                        if(annotationView instanceof SegmentView){
                            SegmentView segmentView = (SegmentView) annotationView;
                            segmentView.setTextColor(Color.WHITE);
                        }
                        if(annotationView instanceof ProtractorView){
                            ProtractorView protractorView = (ProtractorView) annotationView;
                            protractorView.setTextColor(Color.WHITE);
                        }
                    }
                    selectedAnnotations = new ArrayList<>();
                    setSelectAnnotMode();
                    return;
                }

                // Checking the box adds every annotation of the four cells; selectAnnotation skips
                // any already in the list, so nothing is counted twice.
                if(isChecked) {
                    // select all annotations
                    selectAnnotation(cellFragment1);
                    selectAnnotation(cellFragment2);
                    selectAnnotation(cellFragment3);
                    selectAnnotation(cellFragment4);
                }

                // Rebuilds the mode so the label and the captured count reflect the new selection.
                setSelectAnnotMode();
            }
        });

        this.buttonDelAnnot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each cell removes the selected annotations it holds, then the selection is
                // dropped before returning to normal mode.
                cellFragment1.removeAnnotations(selectedAnnotations);
                cellFragment2.removeAnnotations(selectedAnnotations);
                cellFragment3.removeAnnotations(selectedAnnotations);
                cellFragment4.removeAnnotations(selectedAnnotations);
                selectedAnnotations = new ArrayList<>();
                setNormalMode();
            }
        });
    }

    /**
     * Select annotation from the given cell. If the cell is not loaded, nothing is made
     */

    private void selectAnnotation(CellFragment cellFragment){
        // A selected annotation is shown by turning its text red; the contains checks keep the
        // shared list free of duplicates whatever order the cells are visited in.
        if(cellFragment == null) return;

        // in MPR mode, select all annotation for the MPR serie :
        if(isMprMode()){
            // In MPR mode an MPR cell without a serie or without an annotation list ends the whole
            // method, so its current file is not visited either; otherwise both the serie's
            // annotations and the current file's are collected.
            if(cellFragment.getMprSerie() == null) return;
            if(cellFragment.getMprSerie().getAllAnnotations() == null) return;

            // select all annotation
            for(AnnotationView annotationView: cellFragment.getMprSerie().getAllAnnotations()){
                if(annotationView instanceof SegmentView){
                    SegmentView segmentView = (SegmentView) annotationView;
                    if(!this.selectedAnnotations.contains(segmentView)) {
                        segmentView.setTextColor(Color.RED);
                        this.selectedAnnotations.add(segmentView);
                    }
                }
                if(annotationView instanceof ProtractorView){
                    ProtractorView protractorView = (ProtractorView) annotationView;
                    if(!this.selectedAnnotations.contains(protractorView)){
                        protractorView.setTextColor(Color.RED);
                        this.selectedAnnotations.add(protractorView);
                    }
                }
            }
        }

        // select all annotation for the displayed file
        if(cellFragment.getCurrentFile() == null) return;

        // select all segment views
        for(SegmentView segmentView: cellFragment.getCurrentFile().segmentViews){
            if(!this.selectedAnnotations.contains(segmentView)) {
                segmentView.setTextColor(Color.RED);
                this.selectedAnnotations.add(segmentView);
            }
        }

        // select all protractor views
        for(ProtractorView protractorView: cellFragment.getCurrentFile().protractorViews){
            if(!this.selectedAnnotations.contains(protractorView)){
                protractorView.setTextColor(Color.RED);
                this.selectedAnnotations.add(protractorView);
            }
        }
    }

    /**
     * Return the number of annotations in all cells
     */

    private int countAnnotations(){
        // get count of annot in images
        int count = getAnnotCountFromCellFragment(cellFragment1);
        count     += getAnnotCountFromCellFragment(cellFragment2);
        count     += getAnnotCountFromCellFragment(cellFragment3);
        count     += getAnnotCountFromCellFragment(cellFragment4);

        // The check box mirrors whether every annotation is selected: 2 segments plus 1 protractor
        // across the cells with 3 selected checks it, with only 2 selected it is unchecked.
        if(count == selectedAnnotations.size()) checkBoxSelectAnnot.setChecked(true);
        else checkBoxSelectAnnot.setChecked(false);

        return count;
    }

    /**
     * Return the number of annotations in the given cell
     */

    private int getAnnotCountFromCellFragment(CellFragment cellFragment){
        // A cell in MPR mode counts every annotation of its MPR serie; any other cell counts its
        // current file's segments plus protractors, and 0 when the file or either list is missing.
        if(cellFragment.isMprMode()){
            return cellFragment.getMprSerie().getAllAnnotations().size();
        }
        if(cellFragment.getCurrentFile() == null) return 0;
        if(cellFragment.getCurrentFile().segmentViews == null) return 0;
        if(cellFragment.getCurrentFile().protractorViews == null) return 0;
        return cellFragment.getCurrentFile().segmentViews.size() + cellFragment.getCurrentFile().protractorViews.size();
    }

    /**
     * Set the layout in normal mode
     */

    public void setNormalMode(){
        // Undoes setSelectAnnotMode: the menu comes back, red selection text returns to white,
        // both bars are hidden and the container is placed above the preview strip again.
        this.viewerNavigationFragment.showMenu();
        this.selectAnnotMode = false;
        for(AnnotationView annotationView: selectedAnnotations){
            if(annotationView instanceof SegmentView){
                SegmentView segmentView = (SegmentView) annotationView;
                segmentView.setTextColor(Color.WHITE);
            }
            if(annotationView instanceof ProtractorView){
                ProtractorView protractorView = (ProtractorView) annotationView;
                protractorView.setTextColor(Color.WHITE);
            }
        }

        this.constraintLayoutPreview.setVisibility(View.VISIBLE);
        this.linearLayoutBotSelectAnnot.setVisibility(View.GONE);
        this.linearLayoutTopSelectAnnot.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.constraintLayoutPreview);
        this.constraintLayoutContainer.setLayoutParams(layoutParams);
        // The label is written with the count still held, and only then is the selection dropped;
        // nothing is removed from the cells here.
        this.textViewAnnotSelect.setText(String.format(getResources().getString(R.string.layout_cell_annot), this.selectedAnnotations.size()));
        // Reset all selection :
        this.selectedAnnotations = new ArrayList<>();
    }

    public void onResume(){
        super.onResume();
        // Repaints the preview strip from the current preview states when the fragment comes back
        // to the foreground.
        this.adapter.notifyDataSetChanged();
    }

    public void onCreate(Bundle savedInstancState) {
        super.onCreate(savedInstancState);
        // Keeps this instance and its fields across configuration changes, which lets onCreateView
        // return the stored view instead of rebuilding the cells.
        setRetainInstance(true);
    }

    /**
     * Sets the layout#1 for the content of a single cell. If the cell that is being manipulated for this layout is not specified,
     * it will assume it to be the first cell
     */

    private void setLayoutOne(CellFragment fragmentToDisplay){
        // Returns silently until all four cells have views, since every cell's visibility is set
        // below.
        if(!cellFragmentViewsReady()) return;

        // With no focus, cell 1 is shown; otherwise the focused cell itself fills the container,
        // whichever of the four it is.
        if(fragmentToDisplay == null) fragmentToDisplay = cellFragment1;

        if(fragmentToDisplay.getView() == null || cellFragment1.getView() == null || cellFragment2.getView() == null || cellFragment3.getView() == null || cellFragment4.getView() == null) return;

        cellFragment1.getView().setVisibility(View.GONE);
        cellFragment2.getView().setVisibility(View.GONE);
        cellFragment3.getView().setVisibility(View.GONE);
        cellFragment4.getView().setVisibility(View.GONE);
        fragmentToDisplay.getView().setVisibility(View.VISIBLE);

        // The shown cell is tied to all six edges of the container so it fills it entirely;
        // cloning first keeps the other cells' constraints as they were.
        ConstraintSet mConstraintSet = new ConstraintSet();
        mConstraintSet.clone(this.constraintLayoutContainer);
        mConstraintSet.connect(fragmentToDisplay.getId(), ConstraintSet.START, R.id.constraintLayoutContainer, ConstraintSet.START);
        mConstraintSet.connect(fragmentToDisplay.getId(), ConstraintSet.LEFT, R.id.constraintLayoutContainer, ConstraintSet.LEFT);
        mConstraintSet.connect(fragmentToDisplay.getId(), ConstraintSet.RIGHT, R.id.constraintLayoutContainer, ConstraintSet.RIGHT);
        mConstraintSet.connect(fragmentToDisplay.getId(), ConstraintSet.TOP, R.id.constraintLayoutContainer, ConstraintSet.TOP);
        mConstraintSet.connect(fragmentToDisplay.getId(), ConstraintSet.END, R.id.constraintLayoutContainer, ConstraintSet.END);
        mConstraintSet.connect(fragmentToDisplay.getId(), ConstraintSet.BOTTOM, R.id.constraintLayoutContainer, ConstraintSet.BOTTOM);
        mConstraintSet.applyTo(this.constraintLayoutContainer);

        // 1 dp converted to pixels on each side leaves a thin frame around the cell where its
        // border background shows.
        int margin = Utils.dp2px(1, getResources());
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) fragmentToDisplay.getView().getLayoutParams();
        layoutParams.setMargins(margin, margin, margin, margin);

        // Re-applying the cell's own data and resetting the zoom redraws the image for the cell's
        // new size.
        fragmentToDisplay.setCellFragmentData(fragmentToDisplay.getCellFragmentData());
        fragmentToDisplay.resetScale();
        this.lastUsedFragmentId = fragmentToDisplay.getId();

        List<CellFragment> fragmentList = new ArrayList<>();
        fragmentList.add(fragmentToDisplay);
        // Passing false puts the focused cell's preview first in the list of active series.
        setListPreviewForFragment(fragmentList, false);
    }

    /**
     * Sets layout vertical 2 for the content of two cells. If the cell that is being manipulated for this layout is not specified,
     * it will assume it to be the first cell
     */

    private void setLayoutTwoV(CellFragment fragmentToDisplay){
        if(!cellFragmentViewsReady()) return;

        if(this.cellFragment1.getView() == null || this.cellFragment2.getView() == null || cellFragment3.getView() == null || cellFragment4.getView() == null) return;

        // Cells 1 and 2 sit side by side while 3 and 4 are hidden.
        this.cellFragment1.getView().setVisibility(View.VISIBLE);
        this.cellFragment2.getView().setVisibility(View.VISIBLE);
        cellFragment3.getView().setVisibility(View.GONE);
        cellFragment4.getView().setVisibility(View.GONE);

        ConstraintSet mConstraintSet = new ConstraintSet();
        mConstraintSet.clone(this.constraintLayoutContainer);
        // Cell 1 runs from the container's left edge to cell 2's left edge, and cell 2 from cell
        // 1's right edge to the container's right edge, so the two form a chain sharing the width.
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.START, R.id.constraintLayoutContainer, ConstraintSet.START);
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.LEFT, R.id.constraintLayoutContainer, ConstraintSet.LEFT);
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.TOP, R.id.constraintLayoutContainer, ConstraintSet.TOP);
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.END, R.id.cellFragment2, ConstraintSet.START);
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.RIGHT, R.id.cellFragment2, ConstraintSet.LEFT);
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.BOTTOM, R.id.constraintLayoutContainer, ConstraintSet.BOTTOM);

        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.LEFT, R.id.cellFragment1, ConstraintSet.RIGHT);
        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.START, R.id.cellFragment1, ConstraintSet.END);
        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.TOP, R.id.constraintLayoutContainer, ConstraintSet.TOP);
        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.END, R.id.constraintLayoutContainer, ConstraintSet.END);
        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.RIGHT, R.id.constraintLayoutContainer, ConstraintSet.RIGHT);
        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.BOTTOM, R.id.constraintLayoutContainer, ConstraintSet.BOTTOM);
        mConstraintSet.applyTo(this.constraintLayoutContainer);

        // Cell 2 gets no left margin because cell 1 already has a right margin: with 1 dp, the
        // inner gap is 1 dp, the same as the outer frame.
        int margin = Utils.dp2px(1, getResources());
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.cellFragment1.getView().getLayoutParams();
        layoutParams.setMargins(margin, margin, margin, margin);
        this.cellFragment1.getView().setLayoutParams(layoutParams);
        layoutParams = (ViewGroup.MarginLayoutParams) this.cellFragment2.getView().getLayoutParams();
        layoutParams.setMargins(0, margin, margin, margin);
        this.cellFragment2.getView().setLayoutParams(layoutParams);
        // Content only has to move when the focus is a cell this layout hides. When the focus is
        // none, a visible cell, or MPR is on, each cell keeps its content and previews are
        // activated in plain cell order.
        boolean needToReloadLayout = false;

        // Make sure, we need to make a cell rotation :
        if(fragmentToDisplay == null || fragmentToDisplay == this.cellFragment1 || fragmentToDisplay == this.cellFragment2 || isMprMode()){
            this.cellFragment1.setCellFragmentData(this.cellFragment1.getCellFragmentData());
            needToReloadLayout = true;
        } else {
            // Swap all data for the first cell able to be played
            DICOMPreview dicomPreviewCell1 = this.cellPreviewMap.get(this.cellFragment1);
            DICOMPreview dicomPreviewCellToSwap = this.cellPreviewMap.get(fragmentToDisplay);

            if(dicomPreviewCell1 != null){
                this.cellPreviewMap.put(fragmentToDisplay, dicomPreviewCell1); // Change the last used cell in cell 1
            }

            if(dicomPreviewCellToSwap != null){
                this.cellPreviewMap.put(this.cellFragment1, dicomPreviewCellToSwap); // Change the last used cell in cell 1
            }

            // The focused hidden cell trades data and preview with cell 1 so its series stays on
            // screen. For example, focus on cell 4 while switching to two cells: cell 1 takes cell
            // 4's series, cell 4 takes cell 1's, and cell 1 becomes the focused cell with the
            // primary border.
            CellFragmentData cellFragmentData = this.cellFragment1.getCellFragmentData();
            this.cellFragment1.setCellFragmentData(fragmentToDisplay.getCellFragmentData());
            fragmentToDisplay.setCellFragmentData(cellFragmentData);
            this.lastUsedFragmentId = this.cellFragment1.getId();
            setPrimaryBorderCell(this.cellFragment1);
        }

        // Cell 2 re-applies its own data to redraw at its new size.
        this.cellFragment2.setCellFragmentData(this.cellFragment2.getCellFragmentData());

        // Reset zoom
        this.cellFragment1.resetScale();
        this.cellFragment2.resetScale();

        List<CellFragment> fragmentList = new ArrayList<>();
        fragmentList.add(this.cellFragment1);
        fragmentList.add(this.cellFragment2);
        // needToReloadLayout stays false after a swap, which places cell 1's preview first since
        // it has just become the focused cell.
        setListPreviewForFragment(fragmentList, needToReloadLayout);
    }

    /**
     * Sets layout horizontal 2 for the content of two cells. If the cell that is being manipulated for this layout is not specified,
     * it will assume it to be the first cell
     */

    private void setLayoutTwoH(CellFragment fragmentToDisplay){
        if(!cellFragmentViewsReady()) return;

        if(this.cellFragment1.getView() == null || this.cellFragment2.getView() == null || cellFragment3.getView() == null || cellFragment4.getView() == null) return;

        // Same flow as the side-by-side two-cell layout, but stacked: cell 1 on top, cell 2 below.
        this.cellFragment1.getView().setVisibility(View.VISIBLE);
        this.cellFragment2.getView().setVisibility(View.VISIBLE);
        cellFragment3.getView().setVisibility(View.GONE);
        cellFragment4.getView().setVisibility(View.GONE);

        ConstraintSet mConstraintSet = new ConstraintSet();
        mConstraintSet.clone(this.constraintLayoutContainer);
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.START, R.id.constraintLayoutContainer, ConstraintSet.START);
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.LEFT, R.id.constraintLayoutContainer, ConstraintSet.LEFT);
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.TOP, R.id.constraintLayoutContainer, ConstraintSet.TOP);
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.END, R.id.constraintLayoutContainer, ConstraintSet.END);
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.RIGHT, R.id.constraintLayoutContainer, ConstraintSet.RIGHT);
        // Cell 1's bottom meets cell 2's top, so the two share the height.
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.BOTTOM, R.id.cellFragment2, ConstraintSet.TOP);

        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.START, R.id.constraintLayoutContainer, ConstraintSet.START);
        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.LEFT, R.id.constraintLayoutContainer, ConstraintSet.LEFT);
        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.TOP, R.id.cellFragment1, ConstraintSet.BOTTOM);
        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.END, R.id.constraintLayoutContainer, ConstraintSet.END);
        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.RIGHT, R.id.constraintLayoutContainer, ConstraintSet.RIGHT);
        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.BOTTOM, R.id.constraintLayoutContainer, ConstraintSet.BOTTOM);
        mConstraintSet.applyTo(this.constraintLayoutContainer);

        // Cell 2 gets no top margin since cell 1 already has a bottom margin, keeping the inner
        // gap at 1 dp.
        int margin = Utils.dp2px(1, getResources());
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.cellFragment1.getView().getLayoutParams();
        layoutParams.setMargins(margin, margin, margin, margin);
        this.cellFragment1.getView().setLayoutParams(layoutParams);
        layoutParams = (ViewGroup.MarginLayoutParams) this.cellFragment2.getView().getLayoutParams();
        layoutParams.setMargins(margin, 0, margin, margin);
        this.cellFragment2.getView().setLayoutParams(layoutParams);

        // Same rule as the side-by-side layout: only a focus on cell 3 or 4 makes cell 1 trade
        // content with it.
        boolean needToReloadLayout = false;

        // Make sure, we need to make a cell rotation :
        if(fragmentToDisplay == null || fragmentToDisplay == this.cellFragment1 || fragmentToDisplay == this.cellFragment2 || isMprMode()){
            this.cellFragment1.setCellFragmentData(this.cellFragment1.getCellFragmentData());
            needToReloadLayout = true;
        } else {
            // Swap all data for the first cell able to be played
            DICOMPreview dicomPreviewCell1 = this.cellPreviewMap.get(this.cellFragment1);
            DICOMPreview dicomPreviewCellToSwap = this.cellPreviewMap.get(fragmentToDisplay);

            if(dicomPreviewCell1 != null){
                this.cellPreviewMap.put(fragmentToDisplay, dicomPreviewCell1); // Change the last used cell in cell 1
            }

            if(dicomPreviewCellToSwap != null){
                this.cellPreviewMap.put(this.cellFragment1, dicomPreviewCellToSwap); // Change the last used cell in cell 1
            }

            CellFragmentData cellFragmentData = this.cellFragment1.getCellFragmentData();
            this.cellFragment1.setCellFragmentData(fragmentToDisplay.getCellFragmentData());
            fragmentToDisplay.setCellFragmentData(cellFragmentData);
            this.lastUsedFragmentId = this.cellFragment1.getId();
            setPrimaryBorderCell(this.cellFragment1);
        }

        this.cellFragment2.setCellFragmentData(this.cellFragment2.getCellFragmentData());

        // Reset zoom
        this.cellFragment1.resetScale();
        this.cellFragment2.resetScale();

        List<CellFragment> fragmentList = new ArrayList<>();
        fragmentList.add(this.cellFragment1);
        fragmentList.add(this.cellFragment2);
        setListPreviewForFragment(fragmentList, needToReloadLayout);
    }

    /**
     * Sets layout vertical 3 for the content of three cells. If the cell that is being manipulated for this layout is not specified,
     * it will assume it to be the first cell
     */

    private void setLayoutThreeV(CellFragment fragmentToDisplay){
        if(!cellFragmentViewsReady()) return;

        if(this.cellFragment1.getView() == null || this.cellFragment2.getView() == null || this.cellFragment3.getView() == null || cellFragment4.getView() == null) return;

        // Three cells side by side with cell 4 hidden.
        this.cellFragment1.getView().setVisibility(View.VISIBLE);
        this.cellFragment2.getView().setVisibility(View.VISIBLE);
        this.cellFragment3.getView().setVisibility(View.VISIBLE);
        cellFragment4.getView().setVisibility(View.GONE);

        ConstraintSet mConstraintSet = new ConstraintSet();
        mConstraintSet.clone(this.constraintLayoutContainer);
        // Cells 1, 2 and 3 chain left to right, each end tied to the next cell's start, so the
        // width is shared across the three.
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.START, R.id.constraintLayoutContainer, ConstraintSet.START);
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.LEFT, R.id.constraintLayoutContainer, ConstraintSet.LEFT);
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.TOP, R.id.constraintLayoutContainer, ConstraintSet.TOP);
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.END, R.id.cellFragment2, ConstraintSet.START);
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.RIGHT, R.id.cellFragment2, ConstraintSet.LEFT);
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.BOTTOM, R.id.constraintLayoutContainer, ConstraintSet.BOTTOM);

        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.LEFT, R.id.cellFragment1, ConstraintSet.RIGHT);
        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.START, R.id.cellFragment1, ConstraintSet.END);
        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.TOP, R.id.constraintLayoutContainer, ConstraintSet.TOP);
        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.END, R.id.cellFragment3, ConstraintSet.START);
        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.RIGHT, R.id.cellFragment3, ConstraintSet.LEFT);
        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.BOTTOM, R.id.constraintLayoutContainer, ConstraintSet.BOTTOM);

        mConstraintSet.connect(R.id.cellFragment3, ConstraintSet.LEFT, R.id.cellFragment2, ConstraintSet.RIGHT);
        mConstraintSet.connect(R.id.cellFragment3, ConstraintSet.START, R.id.cellFragment2, ConstraintSet.END);
        mConstraintSet.connect(R.id.cellFragment3, ConstraintSet.TOP, R.id.constraintLayoutContainer, ConstraintSet.TOP);
        mConstraintSet.connect(R.id.cellFragment3, ConstraintSet.END, R.id.constraintLayoutContainer, ConstraintSet.END);
        mConstraintSet.connect(R.id.cellFragment3, ConstraintSet.RIGHT, R.id.constraintLayoutContainer, ConstraintSet.RIGHT);
        mConstraintSet.connect(R.id.cellFragment3, ConstraintSet.BOTTOM, R.id.constraintLayoutContainer, ConstraintSet.BOTTOM);

        mConstraintSet.applyTo(this.constraintLayoutContainer);

        // Cells 2 and 3 drop their left margin so each inner gap stays at 1 dp.
        int margin = Utils.dp2px(1, getResources());
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.cellFragment1.getView().getLayoutParams();
        layoutParams.setMargins(margin, margin, margin, margin);
        this.cellFragment1.getView().setLayoutParams(layoutParams);
        layoutParams = (ViewGroup.MarginLayoutParams) this.cellFragment2.getView().getLayoutParams();
        layoutParams.setMargins(0, margin, margin, margin);
        this.cellFragment2.getView().setLayoutParams(layoutParams);
        layoutParams = (ViewGroup.MarginLayoutParams) this.cellFragment3.getView().getLayoutParams();
        layoutParams.setMargins(0, margin, margin, margin);
        this.cellFragment3.getView().setLayoutParams(layoutParams);

        // Cells 1 to 3 are visible here, so only a focus on cell 4 makes it trade content with
        // cell 1.
        boolean needToReloadLayout = false;

        // Make sure, we need to make a cell rotation :
        if(fragmentToDisplay == null || fragmentToDisplay == this.cellFragment1 || fragmentToDisplay == this.cellFragment2 || fragmentToDisplay == this.cellFragment3 || isMprMode()){
            this.cellFragment1.setCellFragmentData(this.cellFragment1.getCellFragmentData());
            needToReloadLayout = true;
        } else {
            // Swap all data for the first cell able to be played
            DICOMPreview dicomPreviewCell1 = this.cellPreviewMap.get(this.cellFragment1);
            DICOMPreview dicomPreviewCellToSwap = this.cellPreviewMap.get(fragmentToDisplay);

            if(dicomPreviewCell1 != null){
                this.cellPreviewMap.put(fragmentToDisplay, dicomPreviewCell1); // Change the last used cell in cell 1
            }

            if(dicomPreviewCellToSwap != null){
                this.cellPreviewMap.put(this.cellFragment1, dicomPreviewCellToSwap); // Change the last used cell in cell 1
            }

            CellFragmentData cellFragmentData = this.cellFragment1.getCellFragmentData();
            this.cellFragment1.setCellFragmentData(fragmentToDisplay.getCellFragmentData());
            fragmentToDisplay.setCellFragmentData(cellFragmentData);
            this.lastUsedFragmentId = this.cellFragment1.getId();
            setPrimaryBorderCell(this.cellFragment1);
        }

        this.cellFragment2.setCellFragmentData(this.cellFragment2.getCellFragmentData());
        this.cellFragment3.setCellFragmentData(this.cellFragment3.getCellFragmentData());

        // Reset zoom
        this.cellFragment1.resetScale();
        this.cellFragment2.resetScale();
        this.cellFragment3.resetScale();

        List<CellFragment> fragmentList = new ArrayList<>();
        fragmentList.add(this.cellFragment1);
        fragmentList.add(this.cellFragment2);
        fragmentList.add(this.cellFragment3);
        setListPreviewForFragment(fragmentList, needToReloadLayout);
    }

    /**
     * Sets layout horizontal 3 for the content of three cells. If the cell that is being manipulated for this layout is not specified,
     * it will assume it to be the first cell
     */

    private void setLayoutThreeH(CellFragment fragmentToDisplay){
        if(!cellFragmentViewsReady()) return;

        if(this.cellFragment1.getView() == null || this.cellFragment2.getView() == null || this.cellFragment3.getView() == null || cellFragment4.getView() == null) return;

        // Three cells stacked top to bottom with cell 4 hidden.
        this.cellFragment1.getView().setVisibility(View.VISIBLE);
        this.cellFragment2.getView().setVisibility(View.VISIBLE);
        this.cellFragment3.getView().setVisibility(View.VISIBLE);
        cellFragment4.getView().setVisibility(View.GONE);

        ConstraintSet mConstraintSet = new ConstraintSet();
        mConstraintSet.clone(this.constraintLayoutContainer);
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.START, R.id.constraintLayoutContainer, ConstraintSet.START);
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.LEFT, R.id.constraintLayoutContainer, ConstraintSet.LEFT);
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.TOP, R.id.constraintLayoutContainer, ConstraintSet.TOP);
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.END, R.id.constraintLayoutContainer, ConstraintSet.END);
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.RIGHT, R.id.constraintLayoutContainer, ConstraintSet.RIGHT);
        // Cell 1, cell 2 and cell 3 chain down the height, each bottom tied to the next cell's
        // top.
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.BOTTOM, R.id.cellFragment2, ConstraintSet.TOP);

        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.START, R.id.constraintLayoutContainer, ConstraintSet.START);
        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.LEFT, R.id.constraintLayoutContainer, ConstraintSet.LEFT);
        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.END, R.id.constraintLayoutContainer, ConstraintSet.END);
        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.RIGHT, R.id.constraintLayoutContainer, ConstraintSet.RIGHT);
        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.TOP, R.id.cellFragment1, ConstraintSet.BOTTOM);
        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.BOTTOM, R.id.cellFragment3, ConstraintSet.TOP);

        mConstraintSet.connect(R.id.cellFragment3, ConstraintSet.START, R.id.constraintLayoutContainer, ConstraintSet.START);
        mConstraintSet.connect(R.id.cellFragment3, ConstraintSet.LEFT, R.id.constraintLayoutContainer, ConstraintSet.LEFT);
        mConstraintSet.connect(R.id.cellFragment3, ConstraintSet.TOP, R.id.cellFragment2, ConstraintSet.BOTTOM);
        mConstraintSet.connect(R.id.cellFragment3, ConstraintSet.END, R.id.constraintLayoutContainer, ConstraintSet.END);
        mConstraintSet.connect(R.id.cellFragment3, ConstraintSet.RIGHT, R.id.constraintLayoutContainer, ConstraintSet.RIGHT);
        mConstraintSet.connect(R.id.cellFragment3, ConstraintSet.BOTTOM, R.id.constraintLayoutContainer, ConstraintSet.BOTTOM);
        mConstraintSet.applyTo(this.constraintLayoutContainer);

        // The lower two cells drop their top margin so each inner gap stays at 1 dp.
        int margin = Utils.dp2px(1, getResources());
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.cellFragment1.getView().getLayoutParams();
        layoutParams.setMargins(margin, margin, margin, margin);
        this.cellFragment1.getView().setLayoutParams(layoutParams);
        layoutParams = (ViewGroup.MarginLayoutParams) this.cellFragment2.getView().getLayoutParams();
        layoutParams.setMargins(margin, 0, margin, margin);
        this.cellFragment2.getView().setLayoutParams(layoutParams);
        layoutParams = (ViewGroup.MarginLayoutParams) this.cellFragment3.getView().getLayoutParams();
        layoutParams.setMargins(margin, 0, margin, margin);
        this.cellFragment3.getView().setLayoutParams(layoutParams);

        // Only a focus on cell 4, the one cell hidden here, makes it trade content with cell 1.
        boolean needToReloadLayout = false;

        // Make sure, we need to make a cell rotation :
        if(fragmentToDisplay == null || fragmentToDisplay == this.cellFragment1 || fragmentToDisplay == this.cellFragment2 || fragmentToDisplay == this.cellFragment3 || isMprMode()){
            this.cellFragment1.setCellFragmentData(this.cellFragment1.getCellFragmentData());
            needToReloadLayout = true;
        } else {
            // Swap all data for the first cell able to be played
            DICOMPreview dicomPreviewCell1 = this.cellPreviewMap.get(this.cellFragment1);
            DICOMPreview dicomPreviewCellToSwap = this.cellPreviewMap.get(fragmentToDisplay);

            if(dicomPreviewCell1 != null){
                this.cellPreviewMap.put(fragmentToDisplay, dicomPreviewCell1); // Change the last used cell in cell 1
            }

            if(dicomPreviewCellToSwap != null){
                this.cellPreviewMap.put(this.cellFragment1, dicomPreviewCellToSwap); // Change the last used cell in cell 1
            }

            CellFragmentData cellFragmentData = this.cellFragment1.getCellFragmentData();
            this.cellFragment1.setCellFragmentData(fragmentToDisplay.getCellFragmentData());
            fragmentToDisplay.setCellFragmentData(cellFragmentData);
            this.lastUsedFragmentId = this.cellFragment1.getId();
            setPrimaryBorderCell(this.cellFragment1);
        }

        this.cellFragment2.setCellFragmentData(this.cellFragment2.getCellFragmentData());
        this.cellFragment3.setCellFragmentData(this.cellFragment3.getCellFragmentData());

        // Reset zoom
        this.cellFragment1.resetScale();
        this.cellFragment2.resetScale();
        this.cellFragment3.resetScale();

        List<CellFragment> fragmentList = new ArrayList<>();
        fragmentList.add(this.cellFragment1);
        fragmentList.add(this.cellFragment2);
        fragmentList.add(this.cellFragment3);
        setListPreviewForFragment(fragmentList, needToReloadLayout);
    }

    /**
     * Sets the layout#4 for the content of four cells. If the cell that is being manipulated for this layout is not specified,
     * it will assume it to be the first cell
     */

    private void setLayoutFour(CellFragment fragmentToDisplay){
        if(!cellFragmentViewsReady()) return;

        if(this.cellFragment1.getView() == null || this.cellFragment2.getView() == null || this.cellFragment3.getView() == null || this.cellFragment4.getView() == null) return;

        // A 2 by 2 grid: cells 1 and 2 on top, cells 3 and 4 below.
        this.cellFragment1.getView().setVisibility(View.VISIBLE);
        this.cellFragment2.getView().setVisibility(View.VISIBLE);
        this.cellFragment3.getView().setVisibility(View.VISIBLE);
        this.cellFragment4.getView().setVisibility(View.VISIBLE);

        ConstraintSet mConstraintSet = new ConstraintSet();
        mConstraintSet.clone(this.constraintLayoutContainer);
        // Horizontal chains pair cells 1 and 2 and cells 3 and 4, vertical chains pair cells 1 and
        // 3 and cells 2 and 4, giving four equal quarters.
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.START, R.id.constraintLayoutContainer, ConstraintSet.START);
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.LEFT, R.id.constraintLayoutContainer, ConstraintSet.LEFT);
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.TOP, R.id.constraintLayoutContainer, ConstraintSet.TOP);
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.END, R.id.cellFragment2, ConstraintSet.START);
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.RIGHT, R.id.cellFragment2, ConstraintSet.LEFT);
        mConstraintSet.connect(R.id.cellFragment1, ConstraintSet.BOTTOM, R.id.cellFragment3, ConstraintSet.TOP);

        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.LEFT, R.id.cellFragment1, ConstraintSet.RIGHT);
        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.START, R.id.cellFragment1, ConstraintSet.END);
        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.TOP, R.id.constraintLayoutContainer, ConstraintSet.TOP);
        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.END, R.id.constraintLayoutContainer, ConstraintSet.END);
        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.RIGHT, R.id.constraintLayoutContainer, ConstraintSet.RIGHT);
        mConstraintSet.connect(R.id.cellFragment2, ConstraintSet.BOTTOM, R.id.cellFragment4, ConstraintSet.TOP);

        mConstraintSet.connect(R.id.cellFragment3, ConstraintSet.START, R.id.constraintLayoutContainer, ConstraintSet.START);
        mConstraintSet.connect(R.id.cellFragment3, ConstraintSet.LEFT, R.id.constraintLayoutContainer, ConstraintSet.LEFT);
        mConstraintSet.connect(R.id.cellFragment3, ConstraintSet.TOP, R.id.cellFragment1, ConstraintSet.BOTTOM);
        mConstraintSet.connect(R.id.cellFragment3, ConstraintSet.END, R.id.cellFragment4, ConstraintSet.START);
        mConstraintSet.connect(R.id.cellFragment3, ConstraintSet.RIGHT, R.id.cellFragment4, ConstraintSet.LEFT);
        mConstraintSet.connect(R.id.cellFragment3, ConstraintSet.BOTTOM, R.id.constraintLayoutContainer, ConstraintSet.BOTTOM);

        mConstraintSet.connect(R.id.cellFragment4, ConstraintSet.LEFT, R.id.cellFragment3, ConstraintSet.RIGHT);
        mConstraintSet.connect(R.id.cellFragment4, ConstraintSet.START, R.id.cellFragment3, ConstraintSet.END);
        mConstraintSet.connect(R.id.cellFragment4, ConstraintSet.TOP, R.id.cellFragment2, ConstraintSet.BOTTOM);
        mConstraintSet.connect(R.id.cellFragment4, ConstraintSet.END, R.id.constraintLayoutContainer, ConstraintSet.END);
        mConstraintSet.connect(R.id.cellFragment4, ConstraintSet.RIGHT, R.id.constraintLayoutContainer, ConstraintSet.RIGHT);
        mConstraintSet.connect(R.id.cellFragment4, ConstraintSet.BOTTOM, R.id.constraintLayoutContainer, ConstraintSet.BOTTOM);
        mConstraintSet.applyTo(this.constraintLayoutContainer);

        // Margins are dropped on sides shared with a neighbour, so cell 4 keeps only its right and
        // bottom margins and every gap stays at 1 dp.
        int margin = Utils.dp2px(1, getResources());
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.cellFragment1.getView().getLayoutParams();
        layoutParams.setMargins(margin, margin, margin, margin);
        this.cellFragment1.getView().setLayoutParams(layoutParams);
        layoutParams = (ViewGroup.MarginLayoutParams) this.cellFragment2.getView().getLayoutParams();
        layoutParams.setMargins(0, margin, margin, margin);
        this.cellFragment2.getView().setLayoutParams(layoutParams);
        layoutParams = (ViewGroup.MarginLayoutParams) this.cellFragment3.getView().getLayoutParams();
        layoutParams.setMargins(margin, 0, margin, margin);
        this.cellFragment3.getView().setLayoutParams(layoutParams);
        layoutParams = (ViewGroup.MarginLayoutParams) this.cellFragment4.getView().getLayoutParams();
        layoutParams.setMargins(0, 0, margin, margin);
        this.cellFragment4.getView().setLayoutParams(layoutParams);

        // All four cells are visible here, and getCellById only returns one of them or null, so
        // for every focus setLayouts can pass each cell keeps its own content.
        boolean needToReloadLayout = false;
        // Make sure, we need to make a cell rotation :
        if(fragmentToDisplay == null || fragmentToDisplay == this.cellFragment1 || fragmentToDisplay == this.cellFragment2 || fragmentToDisplay == this.cellFragment3 || fragmentToDisplay == this.cellFragment4 || isMprMode()){
            this.cellFragment1.setCellFragmentData(this.cellFragment1.getCellFragmentData());
            needToReloadLayout = true;
        } else {
            // Swap all data for the first cell able to be played
            DICOMPreview dicomPreviewCell1 = this.cellPreviewMap.get(this.cellFragment1);
            DICOMPreview dicomPreviewCellToSwap = this.cellPreviewMap.get(fragmentToDisplay);

            if(dicomPreviewCell1 != null){
                this.cellPreviewMap.put(fragmentToDisplay, dicomPreviewCell1); // Change the last used cell in cell 1
            }

            if(dicomPreviewCellToSwap != null){
                this.cellPreviewMap.put(this.cellFragment1, dicomPreviewCellToSwap); // Change the last used cell in cell 1
            }

            CellFragmentData cellFragmentData = this.cellFragment1.getCellFragmentData();
            this.cellFragment1.setCellFragmentData(fragmentToDisplay.getCellFragmentData());
            fragmentToDisplay.setCellFragmentData(cellFragmentData);
            this.lastUsedFragmentId = this.cellFragment1.getId();
            setPrimaryBorderCell(this.cellFragment1);
        }

        this.cellFragment2.setCellFragmentData(this.cellFragment2.getCellFragmentData());
        this.cellFragment3.setCellFragmentData(this.cellFragment3.getCellFragmentData());
        this.cellFragment4.setCellFragmentData(this.cellFragment4.getCellFragmentData());

        // Reset zoom
        this.cellFragment1.resetScale();
        this.cellFragment2.resetScale();
        this.cellFragment3.resetScale();
        this.cellFragment4.resetScale();

        List<CellFragment> fragmentList = new ArrayList<>();
        fragmentList.add(this.cellFragment1);
        fragmentList.add(this.cellFragment2);
        fragmentList.add(this.cellFragment3);
        fragmentList.add(this.cellFragment4);
        setListPreviewForFragment(fragmentList, needToReloadLayout);
    }

    /**
     * Activates the previews of the given fragment list
     * If shouldActivateLastSelectedFragment is false, the preview of the last used fragment is put first
     */

    private void setListPreviewForFragment(List<CellFragment> fragmentList, boolean shouldActivateLastSelectedFragment) {
        // Marks the previews of the given cells active and hands the adapter the series ids to
        // highlight. Flags are only ever set to true here; setLayouts clears them before a layout
        // method runs.
        CellFragment cellActive = getCellById(this.lastUsedFragmentId);

        List<Integer> cellPositionActivated = new ArrayList<>();

        // In MPR mode previews are marked in the order of the given list, without moving the
        // focused one first.
        if(isMprMode()){
            for(CellFragment fragment : fragmentList){
                DICOMPreview dicomPreview = this.cellPreviewMap.get(fragment);
                if(dicomPreview == null) continue;
                dicomPreview.active = true;
                cellPositionActivated.add(dicomPreview.serieId);
            }
        } else {
            // The focused cell is held back when the flag is false, so it can be inserted at the
            // front afterwards.
            for(CellFragment fragment : fragmentList){
                // Skip the last used cell fragment here, it is handled afterwards
                if(!shouldActivateLastSelectedFragment && cellActive != null && cellActive.equals(fragment)) continue;
                DICOMPreview dicomPreview = this.cellPreviewMap.get(fragment);
                if(dicomPreview == null) continue;
                dicomPreview.active = true;
                cellPositionActivated.add(dicomPreview.serieId);
            }

            // We finally activate the preview for the last used cell :
            if(!shouldActivateLastSelectedFragment && cellActive != null){
                if(fragmentList.contains(cellActive)){
                    DICOMPreview dicomPreview = this.cellPreviewMap.get(cellActive);
                    if(dicomPreview != null){
                        dicomPreview.active = true;
                        // Index 0 puts the focused cell's series first: with cells 1 and 2 showing
                        // series 5 and 7 and cell 2 focused, the list becomes [7, 5].
                        cellPositionActivated.add(0, dicomPreview.serieId);
                    }
                }
            }
        }

        // The adapter takes the new id list and repaints the strip.
        this.adapter.setCellPositionActivated(cellPositionActivated);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Make sure that all CellFragment are not null and have a view
     */

    private boolean cellFragmentViewsReady() {
        // Layout methods check this first because the child transactions from onCreateView may not
        // have created the cell views yet.
        return (cellFragment1 != null && cellFragment2 != null && cellFragment3 != null && cellFragment4 != null &&
                cellFragment1.getView() != null && cellFragment2.getView() != null && cellFragment3.getView() != null && cellFragment4.getView() != null);
    }

    /**
     * Current file of each displayed cell, in cell order, skipping cells with no file; for example
     * a two-cell layout with only cell 1 loaded gives a single file.
     */
    private List<DICOMFile> getFilesFromDisplayedFragment(){
        List<DICOMFile> dicomFileList = new ArrayList<>();
        List<CellFragment> fragmentList = getDisplayedFragments();
        if(fragmentList.isEmpty()) return dicomFileList;
        for(CellFragment fragment: fragmentList){
            if(fragment.getCurrentFile() != null){
                dicomFileList.add(fragment.getCurrentFile());
            }
        }
        return dicomFileList;
    }

    /**
     * Return the actual displayed fragment in the main screen
     */

    private List<CellFragment> getDisplayedFragments(){
        List<CellFragment> fragmentList = new ArrayList<>();
        // In one-cell layout the focused cell is the one on screen, with cell 1 when nothing is
        // focused; the other layouts list cells from 1 up to their cell count. An id matching no
        // layout yields an empty list.
        if(this.idLayout == LayoutSelection.LAYOUT_ONE.getLayoutId()) {
            CellFragment displayedCell = getCellById(this.lastUsedFragmentId);
            fragmentList.add(displayedCell != null ? displayedCell : this.cellFragment1);
        }
        if(this.idLayout == LayoutSelection.LAYOUT_TWO_H.getLayoutId() || this.idLayout == LayoutSelection.LAYOUT_TWO_V.getLayoutId()) {
            fragmentList.add(this.cellFragment1);
            fragmentList.add(this.cellFragment2);
        }
        if(this.idLayout == LayoutSelection.LAYOUT_THREE_H.getLayoutId() || this.idLayout == LayoutSelection.LAYOUT_THREE_V.getLayoutId()) {
            fragmentList.add(this.cellFragment1);
            fragmentList.add(this.cellFragment2);
            fragmentList.add(this.cellFragment3);
        }
        if(this.idLayout == LayoutSelection.LAYOUT_FOUR.getLayoutId()){
            fragmentList.add(this.cellFragment1);
            fragmentList.add(this.cellFragment2);
            fragmentList.add(this.cellFragment3);
            fragmentList.add(this.cellFragment4);
        }

        return fragmentList;
    }

    /**
     * Return the id of the image to display for the given serie
     */

    private int getFitstImageIdToDisplay(ClinicalSerie serie) {
        // Picks the file just before the middle: 10 files give 10/2 = 5, then 4; 3 files give 1,
        // then 0; 1 file gives 0, which stays 0 since there is no earlier file.
        int idFileToDisplay = serie.fileList.size()/2;
        if(idFileToDisplay !=0 ){
            // if possible, display previous DICOMFile
            idFileToDisplay -= 1;
        }
        return idFileToDisplay;
    }

    /**
     * Applies a layout id: clears the file record, updates the adapter, clears active previews
     * outside MPR, attaches drop listeners, runs the matching layout method with the focused cell,
     * then restores a file record saved by a double tap and refreshes the cell titles. An id
     * matching no layout only runs the common steps.
     */
    public void setLayouts(int idLayout){

        // The strip is shown by default; one-cell layout hides it below when there is at most one
        // preview.
        this.recyclerViewCells.setVisibility(View.VISIBLE);

        // DICOM files won't make it, let's clean things up
        this.fileByFrag = new HashMap<Integer, DICOMFile>();

        // layout changed so we update the adapter with the new layout
        if(this.adapter != null) this.adapter.setIdLayout(idLayout);

        // Stored before the preview reset and the layout dispatch so getDisplayedFragments and
        // onChangeLayoutOrCell see the new layout. Outside MPR every preview is then cleared, to
        // be marked again through setListPreviewForFragment.
        this.idLayout = idLayout;

        // Reset all previews
        if(!mprMode) for(DICOMPreview dicomPreview: this.previews) dicomPreview.active = false;

        // Focus captured before the layout method runs, since a swap inside it moves
        // lastUsedFragmentId to cell 1.
        CellFragment fragmentFocus = getCellById(this.lastUsedFragmentId);

        // Drop listeners are attached only once all four cells have views, each bound to its own
        // cell; every call attaches new ones.
        if(cellFragmentViewsReady() && cellFragment1.getView() != null && cellFragment2.getView() != null && cellFragment3.getView() != null && cellFragment4.getView() != null){
            cellFragment1.getView().setOnDragListener(new DragEventListener(cellFragment1));
            cellFragment2.getView().setOnDragListener(new DragEventListener(cellFragment2));
            cellFragment3.getView().setOnDragListener(new DragEventListener(cellFragment3));
            cellFragment4.getView().setOnDragListener(new DragEventListener(cellFragment4));
        }

        // With no focused cell outside MPR, cell 1 decides the MPR button: fewer than
        // MINIMUM_MPR_SLICE_COUNT (25) files hides it.
        if(fragmentFocus == null && isMprMode() == false && cellFragment1.getSerie().fileList.size() < MINIMUM_MPR_SLICE_COUNT) this.viewerNavigationFragment.setVisibilityMPRButton(View.GONE);

        if(idLayout == LayoutSelection.LAYOUT_ONE.getLayoutId()) {
            if(this.previews.size()<=1){
                this.recyclerViewCells.setVisibility(View.GONE);
            }
            setLayoutOne(fragmentFocus);
        } else if(idLayout == LayoutSelection.LAYOUT_TWO_H.getLayoutId()) {
            setLayoutTwoH(fragmentFocus);
        } else if(idLayout == LayoutSelection.LAYOUT_TWO_V.getLayoutId()) {
            setLayoutTwoV(fragmentFocus);
        } else if(idLayout == LayoutSelection.LAYOUT_THREE_H.getLayoutId()) {
            setLayoutThreeH(fragmentFocus);
        } else if(idLayout == LayoutSelection.LAYOUT_THREE_V.getLayoutId()) {
            setLayoutThreeV(fragmentFocus);
        } else if(idLayout == LayoutSelection.LAYOUT_FOUR.getLayoutId()){
            setLayoutFour(fragmentFocus);
        }

        // A double tap into one-cell layout keeps the record in prevFileByFrag; when that map
        // holds entries it replaces the one just reset.
        if(this.prevFileByFrag != null && !this.prevFileByFrag.isEmpty()) this.fileByFrag = this.prevFileByFrag;
        // Highlights the cell that was focused when this method started, even when the layout
        // method moved the focus to cell 1.
        if(fragmentFocus != null) setPrimaryBorderCell(fragmentFocus);

        // Null arguments record nothing and only push the displayed files and the layout to every
        // cell.
        onChangeLayoutOrCell(null, null);
    }

    /**
     * Called when a double tap is called in the cell. In one cell layout, returns in previous display
     * In other layout, move the given cell in one cell layout with previous files and layout
     */

    public void doubleTapOnCell(CellFragment cellFragment) {
        // Toggles between the current grid and a one-cell view of the tapped cell. Going in saves
        // the layout, the file record and cell 1's data; coming back restores them. The tapped
        // cell is focused first in every case.
        if(cellFragment == null) return;

        this.lastUsedFragmentId = cellFragment.getId();
        setPrimaryBorderCell(cellFragment);

        // In MPR mode with a saved layout, that layout is restored directly without touching any
        // cell data.
        if(isMprMode()) {
            if(this.previousIdLayout != null){
                setLayouts(this.previousIdLayout);
                this.previousIdLayout = null;
                return;
            }
        }

        // If we're already displaying one cell layout, go back to the previous layout
        if(idLayout == LayoutSelection.LAYOUT_ONE.getLayoutId()) {
            // In one cell layout, we need to be an exam with more than 1 DICOM Serie to reset to a previous layout
            if(exam.size() > 1 && this.previousIdLayout != null) {
                // Reached only with more than one series and a saved layout; otherwise the single
                // cell stays as it is.
                setLayouts(this.previousIdLayout);
                this.prevFileByFrag = new HashMap<Integer, DICOMFile>();
                // Cell 1 gets back the data it had before the double tap moved another cell's
                // content into it.
                cellFragment1.setCellFragmentData(this.previousData);
                onChangeLayoutOrCell(cellFragment.getId(), null);
            }
            return;
        }

        // We save the previous layout to come back to it on a double click on the displayed cell in one cell layout
        this.previousIdLayout = idLayout;

        // layout one :
        setLayouts(LayoutSelection.LAYOUT_ONE.getLayoutId());
        this.recyclerViewCells.setVisibility(View.GONE);

        // Keeps the current file record so setLayouts can put it back when the grid returns;
        // setLayouts above already started a fresh fileByFrag.
        this.prevFileByFrag = this.fileByFrag;

        // Set the cell fragment 1 with the one that has been selected in grid with double tap
        this.previousData = this.cellFragment1.getCellFragmentData();
        // Cell 1's data is kept in previousData and replaced with the tapped cell's data, and the
        // return path puts it back.
        cellFragment1.setCellFragmentData(cellFragment.getCellFragmentData());
        onChangeLayoutOrCell(cellFragment.getId(), null);
    }

    public void setPatientName(String patientName){
        // Looks up the parent on each call rather than using the stored field, and does nothing
        // when there is none.
        ViewerNavigationFragment viewerNavigationFragment = (ViewerNavigationFragment) getParentFragment();
        if(viewerNavigationFragment == null) return;
        viewerNavigationFragment.setTitleToolbar(patientName);
    }

    /**
     * Applies the tool to every existing cell and, in MPR mode, to the data saved for leaving MPR,
     * so the tool is still active after that data is re-applied.
     */
    public void setUtil(int util){
        this.selectedUtil = util;
        if(this.cellFragment1 != null) {
            this.cellFragment1.setSelectedUtil(util);
            this.changeUtilInSavedData(this.cellFragment1, util);
        }
        if(this.cellFragment2 != null) {
            this.cellFragment2.setSelectedUtil(util);
            this.changeUtilInSavedData(this.cellFragment2, util);

        }
        if(this.cellFragment3 != null){
            this.cellFragment3.setSelectedUtil(util);
            this.changeUtilInSavedData(this.cellFragment3, util);

        }
        if(this.cellFragment4 != null){
            this.cellFragment4.setSelectedUtil(util);
            this.changeUtilInSavedData(this.cellFragment4, util);
        }
    }

    private void changeUtilInSavedData(CellFragment cellFragment, int util){
        // Saved data only exists while MPR is on, so outside it there is nothing to update.
        if(isMprMode() == false) return;
        if(this.dataByFragmentSave == null) return;
        CellFragmentData cellFragmentData = this.dataByFragmentSave.get(cellFragment);
        if(cellFragmentData == null) return;
        cellFragmentData.setSelectedUtil(util);
        this.dataByFragmentSave.put(cellFragment, cellFragmentData);
    }

    public int getSelectedUtil(){
        return this.selectedUtil;
    }

    public ViewerNavigationFragment getViewerNavigationFragment(){
        return this.viewerNavigationFragment;
    }

    /**
     * @return selected layout
     */

    public LayoutSelection getLayoutSelection(){
        // Converts the stored id back into its LayoutSelection value.
        return LayoutSelection.getLayoutFromId(idLayout);
    }

    /**
     * Cells report their newly shown file here; the file is recorded by cell id only when both
     * arguments are given. Every cell then receives the files of the displayed cells and the
     * current layout so it can update its position title.
     */
    public void onChangeLayoutOrCell(Integer idFragment, DICOMFile currentDICOMFile) {
        if(idFragment != null && currentDICOMFile != null) this.fileByFrag.put(idFragment, currentDICOMFile);

        List<DICOMFile> dicomFileList = getFilesFromDisplayedFragment();

        // Update each cell position title
        if(this.cellFragment1 != null) this.cellFragment1.onLayoutCellFragmentChanged(dicomFileList, LayoutSelection.getLayoutFromId(this.idLayout));
        if(this.cellFragment2 != null) this.cellFragment2.onLayoutCellFragmentChanged(dicomFileList, LayoutSelection.getLayoutFromId(this.idLayout));
        if(this.cellFragment3 != null) this.cellFragment3.onLayoutCellFragmentChanged(dicomFileList, LayoutSelection.getLayoutFromId(this.idLayout));
        if(this.cellFragment4 != null) this.cellFragment4.onLayoutCellFragmentChanged(dicomFileList, LayoutSelection.getLayoutFromId(this.idLayout));
    }

    /**
     * Retrieves the key by the value of a list of items
     */

    public static CellFragment getKeyByValue(Map<CellFragment, DICOMPreview> map, DICOMPreview value) {
        // Linear scan returning the first cell whose preview equals value, or null when none does;
        // value must not be null since equals is called on it.
        for (Map.Entry<CellFragment, DICOMPreview> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    public boolean isDisplayCrossRef(){
        return this.displayCrossRef;
    }

    public void manageInvert(boolean invert){
        // Linked cells all invert; otherwise only the focused cell does, or cell 1 without focus.
        // The flag is also written into each cell's data so re-applying that data later keeps the
        // inversion.
        this.invert = invert; // save the invert state
        List<CellFragment> selectFragment = new ArrayList<>();

        CellFragment displayedFragment = getCellById(lastUsedFragmentId);
        if(displayedFragment == null) displayedFragment = this.cellFragment1;
        if(displayedFragment == null) return;
        if(isLinkCell()){
            selectFragment.add(this.cellFragment1);
            selectFragment.add(this.cellFragment2);
            selectFragment.add(this.cellFragment3);
            selectFragment.add(this.cellFragment4);
        } else {
            selectFragment.add(displayedFragment);
        }

        for(CellFragment cellFragment: selectFragment){
            if(cellFragment == null) continue;
            CellFragmentData cellFragmentData = cellFragment.getCellFragmentData();
            if(cellFragmentData != null) cellFragmentData.setForceInvert(invert);
            cellFragment.manageInvert(invert);
        }
    }

    /**
     * Enable or disable cross reference
     */

    public void manageCrossRef(boolean crossRef){
        // Stored so that data built in setCellFragmentData carries the flag, then pushed to each
        // existing cell.
        this.displayCrossRef = crossRef;

        if(this.cellFragment1 != null) this.cellFragment1.manageCrossRef(crossRef);
        if(this.cellFragment2 != null) this.cellFragment2.manageCrossRef(crossRef);
        if(this.cellFragment3 != null) this.cellFragment3.manageCrossRef(crossRef);
        if(this.cellFragment4 != null) this.cellFragment4.manageCrossRef(crossRef);
    }

    /**
     * Enable or disable annotations
     */

    public void manageAnnot(boolean annot){
        // Stored so that data built in setCellFragmentData carries the flag, then pushed to each
        // existing cell.
        this.displayAnnot = annot;

        if(this.cellFragment1 != null) this.cellFragment1.displayAnnot(annot);
        if(this.cellFragment2 != null) this.cellFragment2.displayAnnot(annot);
        if(this.cellFragment3 != null) this.cellFragment3.displayAnnot(annot);
        if(this.cellFragment4 != null) this.cellFragment4.displayAnnot(annot);

    }

    /**
     * Force to resize image view to fit cell size
     */

    private void fitImageToCell() {
        if(this.cellFragment1 != null) this.cellFragment1.fitBitmapToImageView();
        if(this.cellFragment2 != null) this.cellFragment2.fitBitmapToImageView();
        if(this.cellFragment3 != null) this.cellFragment3.fitBitmapToImageView();
        if(this.cellFragment4 != null) this.cellFragment4.fitBitmapToImageView();
    }

    /**
     * Return the magnify view of the view
     */

    public MagnifyView getMagnifyView(){
        // The magnify view is held by the parent fragment and shared among the cells.
        return this.viewerNavigationFragment.getMagnifyView();
    }

    /**
     * Set the magnify view
     */

    public void setMagnifyView(MagnifyView magnifyView){
        this.viewerNavigationFragment.setMagnifyView(magnifyView);
    }

    /**
     * Display a magnify view in the given view and on a top of the given view
     * The given magnify view be be translate to correspond to the given view
     */

    public void displayMagnifyView(CellFragment cellFragment, ViewGroup.LayoutParams layoutParams){
        // Moves the shared magnify view to the cell's top-left screen corner and adds it through
        // the parent; nothing changes when there is no magnify view, no container or no cell view.
        MagnifyView magnifyView = this.viewerNavigationFragment.getMagnifyView();
        if(magnifyView == null) return;

        if(relativeLayoutCell == null) return;

        // move displayed magnify view
        View view = cellFragment.getView();
        if(view == null) return;
        int [] location = new int[2];
        view.getLocationOnScreen(location);

        int x = location[0];
        int y = location[1];

        // Get the actual orientation of the app
        int orientation = getResources().getConfiguration().orientation;

        // if orientation is landscape, remove bar size of the navigation bar
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //we need to manage size of navigation bar in landscape mode
            Resources resources = getResources();
            // In landscape the x position is moved left by the system navigation bar width, read
            // as an Android dimension resource; when that resource is absent its id is 0 and x is
            // unchanged. For example a cell at x 600 with a 48 px bar gives 552.
            int resourceId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
            if (resourceId > 0) {
                x = x - resources.getDimensionPixelSize(resourceId);
            }
        }

        magnifyView.translate(x, y);
        magnifyView.setLayoutParams(layoutParams);
        this.viewerNavigationFragment.addMagnifyView();
    }

    /**
     * Removes the magnify view of the view
     */

    public void removeMagnifyView(){
        // Clears the label, detaches the view and drops the parent's reference, so the next
        // displayMagnifyView finds none until setMagnifyView is called again.
        MagnifyView magnifyView = this.viewerNavigationFragment.getMagnifyView();
        if(magnifyView == null) return;
        magnifyView.setLabel(null);
        this.viewerNavigationFragment.removeMagnifyView();
        this.viewerNavigationFragment.setMagnifyView(null);
    }

    /**
     * Enable or disable cell link
     */

    public void manageLinkCell(boolean linkCell) {
        // Read by the gesture relays below; while false, a gesture only acts in the cell where it
        // was made.
        this.linkCell = linkCell;
    }

    /**
     * Return the list of series inside the exam
     */

    public List<ClinicalSerie> getExam(){
        return this.exam;
    }

    public boolean isSelectAnnotMode(){
        return this.selectAnnotMode;
    }

    public List<AnnotationView> getSelectedAnnotations(){
        return this.selectedAnnotations;
    }

    public boolean isLinkCell() {
        return linkCell;
    }

    public boolean isDisplayAnnot(){
        return this.displayAnnot;
    }

    /**
     * Called when a scale is made in a cell. If cells are linked, the other cells are scaled too
     */

    public void onScaleCellAction(Integer excludedCellId, ScaleGestureDetector scaleGestureDetector) {
        // The excluded id is the cell that already handled the gesture, so it is skipped and each
        // other cell applies the same detector; null cells and a null detector are skipped too.
        if(!this.linkCell) return;
        scaleImage(excludedCellId, cellFragment1, scaleGestureDetector);
        scaleImage(excludedCellId, cellFragment2, scaleGestureDetector);
        scaleImage(excludedCellId, cellFragment3, scaleGestureDetector);
        scaleImage(excludedCellId, cellFragment4, scaleGestureDetector);
    }

    private void scaleImage(Integer excludedCellId, CellFragment cellFragment, ScaleGestureDetector scaleGestureDetector) {
        if(cellFragment == null) return;
        if(cellFragment.getId() == excludedCellId) return;
        if(scaleGestureDetector == null) return;
        cellFragment.scaleImage(scaleGestureDetector);
    }

    /**
     * Called when a pan is made in a cell. If cells are linked, the other cells are panned too
     */

    public void onPanCellAction(Integer excludedCellId, float distanceX, float distanceY){
        if(!this.linkCell) return;
        panImage(excludedCellId, this.cellFragment1, distanceX, distanceY);
        panImage(excludedCellId, this.cellFragment2, distanceX, distanceY);
        panImage(excludedCellId, this.cellFragment3, distanceX, distanceY);
        panImage(excludedCellId, this.cellFragment4, distanceX, distanceY);
    }

    private void panImage(Integer excludedCellId, CellFragment cellFragment, float distanceX, float distanceY) {
        if(cellFragment.getId() == excludedCellId) return;
        // A pan is forwarded unless it does not move at all.
        if(distanceX == 0 && distanceY == 0) return;
        cellFragment.panImage(distanceX, distanceY);
    }

    /**
     * Called when a scroll is called in cell. We will activate scroll in all cell
     */

    public void onChangeImageCellAction(Integer excludedCellId, float distanceY, Integer indexFile){
        // Linked cells follow a scroll, or jump to the same file index when one is given.
        if(!this.linkCell) return;
        changeImage(excludedCellId, this.cellFragment1, distanceY, indexFile);
        changeImage(excludedCellId, this.cellFragment2, distanceY, indexFile);
        changeImage(excludedCellId, this.cellFragment3, distanceY, indexFile);
        changeImage(excludedCellId, this.cellFragment4, distanceY, indexFile);
    }

    private void changeImage(Integer excludedCellId, CellFragment cellFragment, float distanceY, Integer indexFile) {
        if(cellFragment.getId() == excludedCellId) return;
        // A file index takes precedence over the scroll distance; without an index, a zero
        // distance does nothing.
        if(indexFile != null) {
            cellFragment.changeImageNumber(indexFile);
            return;
        }
        if(distanceY == 0) return;
        cellFragment.scrollImage(distanceY);
    }

    /**
     * Called when a preset change is called in the viewer. Applies the original, dynamic or given WW and WC
     */

    public void onChangePresetAction(boolean original, boolean dynamic, Integer ww, Integer wc) {
        // Targets all four cells when linked, otherwise the focused cell. Original restores the
        // starting window, dynamic lets Utils compute one for each cell, and otherwise the given
        // ww and wc are applied as they are.
        List<CellFragment> fragmentList = new ArrayList<>();
        CellFragment lastUsedFragment = getCellById(lastUsedFragmentId);
        // The later fallbacks to cells 2, 3 and 4 only matter when cell 1 is null as well.
        if(lastUsedFragment == null) lastUsedFragment = this.cellFragment1;
        if(lastUsedFragment == null) lastUsedFragment = this.cellFragment2;
        if(lastUsedFragment == null) lastUsedFragment = this.cellFragment3;
        if(lastUsedFragment == null) lastUsedFragment = this.cellFragment4;
        if(lastUsedFragment == null) return;
        if(linkCell){
            fragmentList.add(this.cellFragment1);
            fragmentList.add(this.cellFragment2);
            fragmentList.add(this.cellFragment3);
            fragmentList.add(this.cellFragment4);
        } else fragmentList.add(lastUsedFragment);

        if (original) {
            // original preset :
            for (CellFragment cellFragment : fragmentList){
                if(cellFragment == null) continue;
                // In MPR mode the original window comes from the serie held by the shared
                // SerieController; outside it, each cell's current file provides its own original
                // values.
                if (isMprMode()) {
                    SerieController serieController = SerieController.getInstance();
                    if (serieController != null && serieController.serie != null) cellFragment.changeWWWC(serieController.serie.ww, serieController.serie.wc);
                    continue;
                }
                DICOMFile dicomFile = cellFragment.getCurrentFile();
                if (dicomFile != null) cellFragment.changeWWWC(dicomFile.originalww, dicomFile.originalwc);
            }
        } else {
            if(dynamic){
                // dynamic WW and WC
                for (CellFragment cellFragment : fragmentList){
                    if(cellFragment == null) continue;
                    Utils.setDynamicPresetFragment(cellFragment);
                }
            } else {
                // static WW and WC
                for (CellFragment cellFragment : fragmentList){
                    if(cellFragment == null) continue;
                    cellFragment.changeWWWC(ww, wc);
                }
            }
        }
    }

    /**
     * Called when WW / WL are changed in a cell. If cells are linked, the change is applied to the other cells
     */

    public void onChangeWWWLCellAction(Integer excludedCellId, float distanceX, float distanceY, Integer ww, Integer wc){
        // When we touch the screen, disable active preset :
        this.viewerNavigationFragment.disablePreset();

        // The preset is disabled before the link check, so touching a cell disables it even when
        // no other cell is updated.
        if(!this.linkCell) return;
        changeWWWC(excludedCellId, this.cellFragment1, distanceX, distanceY, ww, wc);
        changeWWWC(excludedCellId, this.cellFragment2, distanceX, distanceY, ww, wc);
        changeWWWC(excludedCellId, this.cellFragment3, distanceX, distanceY, ww, wc);
        changeWWWC(excludedCellId, this.cellFragment4, distanceX, distanceY, ww, wc);
    }

    private void changeWWWC(Integer excludedCellId, CellFragment cellFragment, float distanceX, float distanceY, Integer ww, Integer wc) {
        if(cellFragment.getId() == excludedCellId) return;
        // Explicit window values take precedence; a drag is only relayed when neither is given.
        if(ww != null || wc != null){
            cellFragment.changeWWWC(ww, wc);
            return;
        }
        // A drag is forwarded unless it does not move at all.
        if(distanceX == 0 && distanceY == 0) return;
        cellFragment.manageLuminosityAndContrast(distanceX, distanceY);
    }

    /**
     * Called when a double tap is made in a cell. If cells are linked, the scale of the other cells is reset
     */

    public void onDoubleTapCellAction(Integer excludedCellId){
        // Linked cells reset their zoom together when one of them is double tapped.
        if(!this.linkCell) return;
        doubleTap(excludedCellId, this.cellFragment1);
        doubleTap(excludedCellId, this.cellFragment2);
        doubleTap(excludedCellId, this.cellFragment3);
        doubleTap(excludedCellId, this.cellFragment4);
    }

    private void doubleTap(Integer excludedCellId, CellFragment cellFragment) {
        if(cellFragment.getId() == excludedCellId) return;
        cellFragment.resetScale();
    }

    /**
     * Sets cell data for the fragment given to display in the layout
     */

    public void setCellFragmentData(CellFragment cellFragment, int position, ColorBorderCell colorBorderCell) {

        // Builds new data for a cell from the series at this position in the exam and maps the
        // preview at the same position, so exam and previews are expected to share one order. A
        // position past the end of the exam is ignored.
        if(this.previews.size()<=1){
            this.recyclerViewCells.setVisibility(View.GONE);
        }

        if(position >= this.exam.size()) return;
        ClinicalSerie clinicalSerie = this.exam.get(position);
        int idToDisplay = getFitstImageIdToDisplay(clinicalSerie);
        // Display serie
        DICOMFile file = clinicalSerie.fileList.get(idToDisplay);

        // A given color is stored on the chosen file; a file left with no color or NONE falls back
        // to blue, so passing null for a file without a color gives blue.
        if(colorBorderCell != null) file.borderColorCell = colorBorderCell.getColorId();
        if(file.borderColorCell == null || file.borderColorCell == ColorBorderCell.NONE.getColorId()) file.borderColorCell = ColorBorderCell.BLUE.getColorId();

        // The new data takes the layout's current tool, cross reference, annotation and MPR flags,
        // so toggles set earlier also apply to the new series.
        cellFragment.setCellFragmentData(new CellFragmentData(this.selectedUtil, clinicalSerie, this.displayCrossRef, file.serieId, colorBorderCell, this.displayAnnot, this.mprMode));
        this.cellPreviewMap.put(cellFragment, this.previews.get(position)); // Active preview for the given cell fragment
    }

    /**
     * This method is called when the serie was loaded. Manage last used fragment and first loading of the view
     */

    public void onEndLoadingAction(){
        // Runs once per fresh view. Each of the first four series goes into the matching cell with
        // a blue, yellow, green or red border; series past the fourth are not placed. If a needed
        // cell is not loaded yet, nothing more happens and a later call tries again.
        if(!this.firstLoading) return;

        boolean canLoadFirstSerieAtOpening = true;
        for(int i=0; i < this.exam.size(); i++){
            if(i == 0 ){
                if (this.cellFragment1 != null && this.cellFragment1.isLoaded()) setCellFragmentData(this.cellFragment1, i, ColorBorderCell.BLUE);
                else canLoadFirstSerieAtOpening = false;
            }
            if(i == 1 ){
                if (this.cellFragment2 != null && this.cellFragment2.isLoaded()) setCellFragmentData(this.cellFragment2, i, ColorBorderCell.YELLOW);
                else canLoadFirstSerieAtOpening = false;
            }
            if(i == 2 ){
                if (this.cellFragment3 != null && this.cellFragment3.isLoaded()) setCellFragmentData(this.cellFragment3, i, ColorBorderCell.GREEN);
                else canLoadFirstSerieAtOpening = false;
            }
            if(i == 3 ){
                if (this.cellFragment4 != null && this.cellFragment4.isLoaded()) setCellFragmentData(this.cellFragment4, i, ColorBorderCell.RED);
                else canLoadFirstSerieAtOpening = false;
            }
        }

        // Once placed, the layout is applied, the host is told loading ended, and it receives the
        // modality of the first displayed file with the total file count; series of 30 and 12
        // files give 42.
        if(canLoadFirstSerieAtOpening){
            setLayouts(idLayout);
            this.viewerNavigationFragment.getViewerFragment().callback.onViewerEndLoading();

            List<DICOMFile> dicomFileList = getFilesFromDisplayedFragment();
            int totalDICOMFileLoaded = 0;
            for(ClinicalSerie clinicalSerie: this.exam){
                totalDICOMFileLoaded += clinicalSerie.fileList.size();
            }
            this.viewerNavigationFragment.getViewerFragment().callback.onExamOpened(dicomFileList.get(0).modality, totalDICOMFileLoaded);

            // Cleared only after success so later load events do not overwrite cells the user has
            // changed.
            this.firstLoading = false;
            onChangeLayoutOrCell(null, null);
        }
    }

    /**
     * This method is called when the user touches a cell
     */

    public void onTouchCellAction(int cellFragmentId) {
        // View.NO_ID leaves the focus as it is; either way, every loaded cell hides its layer
        // icon.
        if (cellFragmentId != View.NO_ID) {
            CellFragment oldCellSelected = getCellById(this.lastUsedFragmentId);
            if(oldCellSelected != null) setNormalBorderCell(oldCellSelected);

            this.lastUsedFragmentId = cellFragmentId; // Focus the last used fragment id
            CellFragment newCellSelected = getCellById(cellFragmentId);
            if(newCellSelected != null){
                setPrimaryBorderCell(newCellSelected);
                // Update inverse switch :
                boolean forceInverse = newCellSelected.getForceInvert() != null && newCellSelected.getForceInvert();
                // The invert switch follows the newly focused cell, with a missing flag counted as
                // off, and any active preset is disabled.
                this.viewerNavigationFragment.setInverSwitchState(forceInverse);
                this.viewerNavigationFragment.disablePreset();
            }
        }

        if ((this.cellFragment1 != null) && (this.cellFragment1.isLoaded())) this.cellFragment1.hideLayerIcon();
        if ((this.cellFragment2 != null) && (this.cellFragment2.isLoaded())) this.cellFragment2.hideLayerIcon();
        if ((this.cellFragment3 != null) && (this.cellFragment3.isLoaded())) this.cellFragment3.hideLayerIcon();
        if ((this.cellFragment4 != null) && (this.cellFragment4.isLoaded())) this.cellFragment4.hideLayerIcon();
    }

    /**
     * Set the primary border cell
     */

    private void setPrimaryBorderCell(CellFragment cellFragment){
        // The border color is read from the cell's current drawable and switched to its active
        // drawable; NONE keeps the background. Outside MPR this also decides the MPR button: a
        // cell without a series or with fewer than 25 files hides it, so 24 files hide it and 25
        // show it.
        if(cellFragment == null) return;

        View view = cellFragment.getView();
        if (view == null) return;

        ColorBorderCell colorBorderCell = ColorBorderCell.getFromDrawableId(cellFragment.getDrawableBorderId());

        if(colorBorderCell != ColorBorderCell.NONE) view.setBackground(getResources().getDrawable(colorBorderCell.getActiveDrawableId()));
        if(isMprMode()) return;
        ClinicalSerie clinicalSerie = cellFragment.getSerie();
        if(clinicalSerie == null) {
            this.viewerNavigationFragment.setVisibilityMPRButton(View.GONE);
            return;
        }
        if(clinicalSerie.fileList.size() < this.MINIMUM_MPR_SLICE_COUNT){
            this.viewerNavigationFragment.setVisibilityMPRButton(View.GONE);
            return;
        }
        this.viewerNavigationFragment.setVisibilityMPRButton(View.VISIBLE);
    }

    /**
     * Switches back to the inactive drawable of the same color.
     */
    private void setNormalBorderCell(CellFragment cellFragment){
        if(cellFragment == null) return;

        View view = cellFragment.getView();
        if (view == null) return;

        ColorBorderCell colorBorderCell = ColorBorderCell.getFromDrawableId(cellFragment.getDrawableBorderId());
        view.setBackground(getResources().getDrawable(colorBorderCell.getDrawableId()));
    }

    /**
     * @param cellFragmentId ID of the cell to be found
     * @return Returns cell fragment with the matching ID or null if 4 fragments defined don't have that ID
     */

    public CellFragment getCellById(int cellFragmentId) {
        // A fragment's id is the id of the container it was added to, so the cells carry
        // R.id.cellFragment1 to 4, the same ids the layout methods constrain; cells are checked
        // from 1 to 4.
        if ((this.cellFragment1 != null) && (this.cellFragment1.getId() == cellFragmentId)) return this.cellFragment1;
        if ((this.cellFragment2 != null) && (this.cellFragment2.getId() == cellFragmentId)) return this.cellFragment2;
        if ((this.cellFragment3 != null) && (this.cellFragment3.getId() == cellFragmentId)) return this.cellFragment3;
        if ((this.cellFragment4 != null) && (this.cellFragment4.getId() == cellFragmentId)) return this.cellFragment4;

        return null;
    }

    public int getHeight(){
        // Zero until the root view has been laid out.
        return this.view.getHeight();
    }

    public int getWidth(){
        return this.view.getWidth();
    }

    public void setPreviewVisibility(int visibility){
        if(this.constraintLayoutPreview == null) return;
        this.constraintLayoutPreview.setVisibility(visibility);
    }

    public boolean isMprMode() {
        return mprMode;
    }

    public void setMprMode(boolean mprMode) {
        // Requesting the current state does nothing. The switch needs the focused cell, or cell 1,
        // to hold data with a series; otherwise the mode stays as it was.
        if(mprMode == this.mprMode) return;
        CellFragment cellFragment = getCellById(this.lastUsedFragmentId);
        if(cellFragment == null) cellFragment = this.cellFragment1;
        CellFragmentData cellFragmentData = cellFragment.getCellFragmentData();
        if(cellFragmentData == null) return;
        ClinicalSerie serie = cellFragmentData.getSerie();
        if(serie == null) return;
        // Set before any cell is told, since setMprMode for a single cell passes this field on.
        this.mprMode = mprMode;

        SerieController serieController = SerieController.getInstance();

        // first check if we need to activate mpr mode for the given image :
        if(mprMode){
            // Save actual status :

            this.previousIdLayout = null;
            this.idLayoutBeforeMPR = this.idLayout;

            // All four cells' data, the preview map and the focus are saved here so leaving MPR
            // can put them back.
            this.dataByFragmentSave.put(this.cellFragment1, this.cellFragment1.getCellFragmentData());
            this.dataByFragmentSave.put(this.cellFragment2, this.cellFragment2.getCellFragmentData());
            this.dataByFragmentSave.put(this.cellFragment3, this.cellFragment3.getCellFragmentData());
            this.dataByFragmentSave.put(this.cellFragment4, this.cellFragment4.getCellFragmentData());
            // Save all images
            this.cellPreviewMapSave = this.cellPreviewMap;
            this.lastUsedFragmentIdSave = this.lastUsedFragmentId;

            // notify MPR loading progress :
            mprLoading(0);

            // Prepare the serie for MPR
            try {
                // Preparing the serie and writing its chunks can fail with ViewerException; the
                // mode is then turned back off and the error goes to the host callback.
                serie.prepareMpr(getContext(), this);
            } catch (ViewerException e) {
                this.mprMode = false;
                throwException(e);
                return;
            }

            File tempDir = null;
            try {
                Activity activity = getActivity();
                if(activity == null) { this.mprMode = false; return; }
                // Chunks go to the app cache dir, falling back to the external cache dir; with
                // neither, MPR is abandoned without a callback.
                tempDir = activity.getCacheDir();
                if(tempDir == null) {
                    tempDir = getActivity().getExternalCacheDir();
                    if(tempDir == null) { this.mprMode = false; return; }
                }
                serie.createChunk(tempDir, getContext());
            } catch (ViewerException e) {
                this.mprMode = false;
                throwException(e);
                return;
            }

            // The shared controller holds the serie and then provides one MPRSerie per plane.
            serieController.setSerie(serie);

            // Initialize serie :
            serieController.initController(serie);
            List<MPRSerie> mprSerieList = new ArrayList<>();
            MPRSerie axialSerie = serieController.getMprSerie(MPRIndex.AXIAL);
            MPRSerie sagittalSerie = serieController.getMprSerie(MPRIndex.SAGITTAL);
            MPRSerie coronalSerie = serieController.getMprSerie(MPRIndex.CORONAL);
            mprSerieList.add(axialSerie);
            mprSerieList.add(sagittalSerie);
            mprSerieList.add(coronalSerie);

            // Index by axe :
            Map<MPRIndex, MPRSerie> mprSerieMap = new HashMap<>();
            // Planes are keyed by their own axis index, so cell 1 gets the axial plane, cell 2 the
            // sagittal and cell 3 the coronal whatever order the controller returned.
            for(MPRSerie mprSerie: mprSerieList) mprSerieMap.put(MPRIndex.getById(mprSerie.getAxeIndex()), mprSerie);

            // Build new previews

            this.previews = new ArrayList<>();
            // setPreviewFromMPRSerie appends to the list just replaced, so the strip ends up with
            // only the MPR thumbnails; a failed render leaves its cell without a preview.
            DICOMPreview dicomPreviewAxial = setPreviewFromMPRSerie(mprSerieMap.get(MPRIndex.AXIAL), serie, ColorBorderCell.AXIAL);
            DICOMPreview dicomPreviewSagittal = setPreviewFromMPRSerie(mprSerieMap.get(MPRIndex.SAGITTAL), serie, ColorBorderCell.SAGITTAL);
            DICOMPreview dicomPreviewCoronal = setPreviewFromMPRSerie(mprSerieMap.get(MPRIndex.CORONAL), serie, ColorBorderCell.CORONAL);

            // Activate the great ones :
            if(axialSerie != null && sagittalSerie != null && coronalSerie != null){
                // The three plane ids are marked active only when all three planes exist.
                this.adapter.setCellPositionActivated(Arrays.asList(axialSerie.getId(),sagittalSerie.getId(),coronalSerie.getId()));
            }

            this.cellPreviewMap = new HashMap<>();

            if(dicomPreviewAxial != null) this.cellPreviewMap.put(this.cellFragment1, dicomPreviewAxial);
            if(dicomPreviewSagittal != null) this.cellPreviewMap.put(this.cellFragment2, dicomPreviewSagittal);
            if(dicomPreviewCoronal != null) this.cellPreviewMap.put(this.cellFragment3, dicomPreviewCoronal);

            // Then activate MPR mode in cell fragment :
            setMprMode(this.cellFragment1, mprSerieMap.get(MPRIndex.AXIAL), serie);
            setMprMode(this.cellFragment2, mprSerieMap.get(MPRIndex.SAGITTAL), serie);
            setMprMode(this.cellFragment3, mprSerieMap.get(MPRIndex.CORONAL), serie);

            // The plane whose axis index equals its original plan index gets the focus: axial or
            // prone to cell 1, sagittal to cell 2, coronal to cell 3.
            for(MPRSerie mprSerie: mprSerieList){
                if(mprSerie.getAxeIndex() == mprSerie.getOriginalPlanIndex()){
                    MPRIndex mprIndex = MPRIndex.getById(mprSerie.getAxeIndex());
                    if(mprIndex == null) continue;
                    switch (mprIndex){
                        case AXIAL:
                        case PRONE:
                            this.lastUsedFragmentId = this.cellFragment1.getId();
                            break;
                        case SAGITTAL:
                            this.lastUsedFragmentId = this.cellFragment2.getId();
                            break;
                        case CORONAL:
                            this.lastUsedFragmentId = this.cellFragment3.getId();
                            break;
                    }
                }
            }

            // The strip now lists the MPR thumbnails instead of the exam previews.
            this.adapter.setDataSet(this.previews);

        } else {

            // delete chunks files :
            Context context = getContext();
            // Leaving MPR deletes the chunk files, puts back the exam previews, the mapping and
            // the focus, turns MPR off in cells 1 to 3, then re-applies the saved data of all four
            // cells.
            if(context != null) serieController.deleteChunks(context);

            // Load previews saved :
            this.cellPreviewMap = this.cellPreviewMapSave;
            this.previews = this.viewerNavigationFragment.getPreviews();
            this.adapter.setDataSet(this.previews);

            this.lastUsedFragmentId = this.lastUsedFragmentIdSave;

            // Then remove the MPR mode active :
            setMprMode(this.cellFragment1, null, null);
            setMprMode(this.cellFragment2, null, null);
            setMprMode(this.cellFragment3, null, null);

            // Sets last modifications of filters / scale / pan / invert
            this.cellFragment1.setCellFragmentData(this.dataByFragmentSave.get(this.cellFragment1));
            this.cellFragment2.setCellFragmentData(this.dataByFragmentSave.get(this.cellFragment2));
            this.cellFragment3.setCellFragmentData(this.dataByFragmentSave.get(this.cellFragment3));
            this.cellFragment4.setCellFragmentData(this.dataByFragmentSave.get(this.cellFragment4));

            // Saved state is dropped so the next entry into MPR starts from fresh saves.
            this.cellPreviewMapSave = null;
            this.dataByFragmentSave = new HashMap<>();

        }
    }

    private DICOMPreview setPreviewFromMPRSerie(MPRSerie mprSerie, ClinicalSerie clinicalSerie, ColorBorderCell colorBorderCell){
        // Builds the thumbnail for one plane from the first file's photometric interpretation and
        // the serie's saved window; a render failure goes to the host callback and yields null.
        DICOMFile dicomFile = clinicalSerie.fileList.get(0);
        if(dicomFile == null) return null;
        // MONOCHROME1 images are drawn inverted; a missing value counts as not inverted.
        boolean inverseMonochrome = (dicomFile.photometricInterpretation != null) ?  dicomFile.photometricInterpretation.toUpperCase().endsWith("MONOCHROME1") : false;
        Bitmap bitmapImage = null;
        SerieController serieController = SerieController.getInstance();
        try {
            bitmapImage = serieController.getImage(mprSerie, null, clinicalSerie.savedWC, clinicalSerie.savedWW, getContext(), inverseMonochrome);
        } catch (ViewerException e) {
            throwException(e);
        }
        if(bitmapImage == null) return null;
        // The thumbnail gets the plane's rotation and mirroring so it matches what the cell
        // displays.
        bitmapImage = Utils.manageIcon(getContext(), mprSerie.getRotationDegree(), mprSerie.getIsMirrored(), bitmapImage, mprSerie);
        DICOMPreview dicomPreview = new DICOMPreview(bitmapImage, mprSerie.getId(), dicomFile.seriesInstanceUID, colorBorderCell, mprSerie.getMaxIndex(), true);
        this.previews.add(dicomPreview);
        return dicomPreview;
    }

    public void mprLoading(int percent){
        // Forwards MPR progress in percent to the host; setMprMode sends 0 when it starts.
        getViewerNavigationFragment().getViewerFragment().callback.onMPRLoading(percent);
    }

    public void setMprMode(CellFragment cellFragment, MPRSerie mprSerie, ClinicalSerie clinicalSerie) {
        if(cellFragment == null) return;
        // Passes the layout's current mode along with the plane; leaving MPR passes null for both
        // plane and serie.
        cellFragment.setMprMode(this.mprMode, mprSerie, clinicalSerie);
    }

    private void throwException(ViewerException e) {
        // An error reaches the host callback only when the parent, its viewer fragment and the
        // callback all exist; otherwise it is dropped.
        if(this.viewerNavigationFragment == null) return;
        if(this.viewerNavigationFragment.getViewerFragment() == null) return;
        if(this.viewerNavigationFragment.getViewerFragment().callback == null) return;
        this.viewerNavigationFragment.getViewerFragment().callback.onError(e);
    }

    /**
     * setLayouts gives each cell one of these, bound to that cell, to handle thumbnails dropped
     * from the strip.
     */
    private class DragEventListener implements View.OnDragListener{

        private CellFragment cellFragment;
        public DragEventListener(CellFragment cellFragment){
            this.cellFragment = cellFragment;
        }
        @Override
        public boolean onDrag(View v, DragEvent event) {

            // Only drops are acted on; returning true for every event keeps the view receiving the
            // drag up to the drop.
            if (event.getAction() == DragEvent.ACTION_DROP) {

                // Retrieves the position of the dragged item
                int positionDraggedToCell = adapter.getPositionItemDragDropped();
                // fromPreview is what the target cell shows now, toPreview is the dragged
                // thumbnail, and fromFragment is the cell already showing that thumbnail, if any.
                CellFragment toFragment = this.cellFragment;
                if(toFragment == null) return true;
                DICOMPreview fromPreview = cellPreviewMap.get(toFragment);
                DICOMPreview toPreview = previews.get(positionDraggedToCell);
                CellFragment fromFragment = getKeyByValue(cellPreviewMap, toPreview);

                // Nothing happens when the thumbnail already sits in this cell or when the target
                // has no preview mapped.
                if(toPreview == fromPreview) return true;
                if(fromFragment == toFragment) return true;
                if(fromPreview == null) return true;

                // Need to swap borderColor
                if(fromFragment != null){
                    // When another cell shows the dragged thumbnail, the two cells trade contents:
                    // in MPR their planes, otherwise their data, with border colors staying with
                    // the cells so each series takes the color of the cell it moves into. The map
                    // entries are swapped as well.
                    if(isMprMode()){
                        MPRSerie toSerie = toFragment.getMprSerie();
                        MPRSerie fromSerie = fromFragment.getMprSerie();
                        toFragment.setMprSerie(fromSerie);
                        fromFragment.setMprSerie(toSerie);
                    } else {
                        ColorBorderCell fromPreviewColor = fromPreview.colorBorderCell;
                        ColorBorderCell toPreviewColor = toPreview.colorBorderCell;
                        fromPreview.colorBorderCell = toPreviewColor;
                        toPreview.colorBorderCell = fromPreviewColor;

                        CellFragmentData toData = toFragment.getCellFragmentData();
                        toData.setColorBorderCell(toPreviewColor);

                        CellFragmentData fromData = fromFragment.getCellFragmentData();
                        fromData.setColorBorderCell(fromPreviewColor);

                        toFragment.setCellFragmentData(fromData);
                        fromFragment.setCellFragmentData(toData);
                    }

                    // We simply swap all previews
                    cellPreviewMap.put(fromFragment, fromPreview);
                    cellPreviewMap.put(toFragment, toPreview);
                    fromFragment.resetScale();
                } else {
                    // We set new data for the cell fragment
                    setCellFragmentData(toFragment, positionDraggedToCell, fromPreview.colorBorderCell);
                    // A thumbnail shown nowhere loads its series into the target, and the newly
                    // mapped thumbnail takes the target's former border color, matching the data
                    // just built.
                    DICOMPreview sameDicomPreview = cellPreviewMap.get(toFragment);
                    if(sameDicomPreview != null) sameDicomPreview.colorBorderCell = fromPreview.colorBorderCell;
                }

                // Reset zoom
                toFragment.resetScale();
                // The target becomes the focused cell and the whole layout is applied again, which
                // marks the active previews afresh.
                lastUsedFragmentId = toFragment.getId(); // change active cell fragment
                setLayouts(idLayout); // set new layout
            }
            return true;
        }
    }
}
