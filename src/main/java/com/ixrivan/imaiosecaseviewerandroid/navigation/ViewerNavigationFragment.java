/*
 * Builds and runs the viewer screen: a toolbar, a right-side drawer of switches, tool and layout
 * pickers, window presets, an MPR toggle and a child LayoutCellFragment that shows the series. On
 * normal creation, entries from the arguments go through DICOMHelper.prepareFiles into the exam
 * list, then into previews. The child fragment is created only after the first layout pass,
 * because the grid layout depends on the measured orientation. With the load factory, the fragment
 * stops early and waits for setViewerData or setSeriesDisplay to supply data. Errors go to the
 * parent ECaseViewerFragment's callback, and fields such as exam, mprMode, selectedUtil and
 * displayPresenter are shared by the listeners and the public methods.
 */
package com.ixrivan.imaiosecaseviewerandroid.navigation;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.ixrivan.imaiosecaseviewerandroid.ECaseViewerFragment;
import com.ixrivan.imaiosecaseviewerandroid.R;
import com.ixrivan.imaiosecaseviewerandroid.ViewerData;
import com.ixrivan.imaiosecaseviewerandroid.ViewerEntry;
import com.ixrivan.imaiosecaseviewerandroid.annotation.MagnifyView;
import com.ixrivan.imaiosecaseviewerandroid.cell.LayoutCellFragment;
import com.ixrivan.imaiosecaseviewerandroid.cell.LayoutSelection;
import com.ixrivan.imaiosecaseviewerandroid.dicom.ClinicalSerie;
import com.ixrivan.imaiosecaseviewerandroid.dicom.DICOMHelper;
import com.ixrivan.imaiosecaseviewerandroid.dicom.DICOMPreview;
import com.ixrivan.imaiosecaseviewerandroid.mpr.SerieController;
import com.ixrivan.imaiosecaseviewerandroid.utils.EndDrawerToggle;
import com.ixrivan.imaiosecaseviewerandroid.utils.ViewerException;

import fr.ixrivan.imaiospresenterandroid.PresenterFragment;
import fr.ixrivan.imaiospresenterandroid.paint.ColorPaintTool;
import fr.ixrivan.imaiospresenterandroid.paint.PaintTool;
import fr.ixrivan.imaiospresenterandroid.paint.ThicknessPaintTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the drawer's item listener. Every selected item toggles the right-side drawer rather
 * than opening a specific screen.
 */
public class ViewerNavigationFragment extends Fragment implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawer;
    private SwitchCompat switchCrossRef,switchAnnotation, switchLinkCell;
    private View view;
    private LayoutCellFragment layoutCellFragment;
    /**
     * The current series list, replaced by prepareFiles, setViewerData or setSeriesDisplay.
     * getPresetFromExam reads exam.get(0), so this list must not be empty when presets are
     * computed from it.
     */
    private List<ClinicalSerie> exam =new ArrayList<>();
    /**
     * Tag used when the child LayoutCellFragment is placed in layoutCellFragmentContainer.
     */
    private static String lCellFragTag="LayoutCellFragmentTag";
    private LinearLayout layoutSelectionLayout;
    private SwitchElementsAdapter layoutSwitchElementsAdapter,utilSwitchElementsAdapter;
    private ECaseViewerFragment viewerFragment;
    /**
     * Starts at the base tool. It is passed to every new LayoutCellFragment, so a rebuilt grid
     * keeps the tool last chosen through setSelectedUtil.
     */
    private int selectedUtil=SwitchUtilsElements.getBaseUtil().getId();
    private Toolbar toolbar;
    /**
     * Mirrors exam once data has been installed. The default layout is always chosen from its size
     * together with the measured orientation.
     */
    private List<ClinicalSerie> examList=new ArrayList<>();
    private List<DICOMPreview> previews=new ArrayList<>();
    private List<ViewerEntry> entries=new ArrayList<>();
    /**
     * False means the layout follows the series count. When the retained view is reused, the
     * layout is recomputed only while this is false; prepareMPR and user picks set it to true.
     */
    public boolean userChangeLayout=false;
    /**
     * Flags read when cell fragments are rebuilt or reset. showAnnot starts true to match
     * switchAnnotation being checked during setup.
     */
    private boolean displayCrossRef=false, invert=false, linkCell =false,showAnnot=true,displayPresenter=false, mprMode=false;
    private LinearLayout linearLayoutPresentation, linearLayoutPreselect;
    private FrameLayout frameLayoutPresenter;
    private static String presenterFragmentTag="PresenterFragmentTag";
    private String titleCase, annotJsonString;
    private PresenterFragment presenterFragment;
    /**
     * Kept in a field so that choosing another tool can cancel a fade that is still running.
     */
    private Animation fadeInPreselect =null;
    /**
     * The tool order shown in the utils picker. The annotation switch toggles the adapter entries
     * at positions 2 and 3, which in this array are RULER and PROTRACTOR.
     */
    private SwitchUtilsElements[] utilsSet={SwitchUtilsElements.LIST, SwitchUtilsElements.CONTRAST_LUMINOSITY, SwitchUtilsElements.RULER, SwitchUtilsElements.PROTRACTOR};
    private RecyclerView recyclerPreset;
    private PresetAdapter presetAdapter;
    private Button buttonMPR;
    private SwitchCompat switchInvert;
    /**
     * Supplied from outside through setMagnifyView. It must be set before addMagnifyView attaches
     * it to the root layout.
     */
    private MagnifyView magnifyView;
    private RelativeLayout relativeRootLayout;

    /**
     * Builds a fragment that loads the given entries immediately. The list is cast to
     * Serializable, so a List implementation that is not Serializable fails here with
     * ClassCastException; ArrayList works.
     */
    public static ViewerNavigationFragment newInstance(List<ViewerEntry> entries, boolean hideMenu, boolean hideArrow, String titleCase) {
        ViewerNavigationFragment fragment = new ViewerNavigationFragment();
        Bundle b = new Bundle();
        b.putBoolean("hideMenu",hideMenu);
        b.putBoolean("hideArrow",hideArrow);
        b.putSerializable("viewerEntries", (Serializable) entries);
        // Stored with putSerializable but read back with getString in onCreateView. This works
        // because a String is Serializable.
        b.putSerializable("titleCase",titleCase);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Builds a fragment with no entries and the "load" flag set. onCreateView then only calls
     * onPreLoad, and the series must arrive later through setViewerData or setSeriesDisplay.
     */
    public static ViewerNavigationFragment load(boolean hideMenu, boolean hideArrow, String titleCase) {
        ViewerNavigationFragment fragment = new ViewerNavigationFragment();
        Bundle b = new Bundle();
        b.putBoolean("hideMenu",hideMenu);
        b.putBoolean("hideArrow",hideArrow);
        b.putBoolean("load",true);
        b.putSerializable("titleCase",titleCase);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (savedInstanceState!=null && view!=null){
            displayPresenter=savedInstanceState.getBoolean("displayPresenter");
            // The presenter is reopened after the next layout pass. Its click handler needs the
            // measured sizes of the cell grid and the app bar.
            if (displayPresenter){
                //Lorsque le menu est masqué, on affichage le pr
                getActivity().getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {

                                // removeOnGlobalLayoutListener exists from JELLY_BEAN onward;
                                // older systems only have the deprecated
                                // removeGlobalOnLayoutListener. The listener removes itself first
                                // so the click runs once.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } else {
                                    getActivity().getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }

                                linearLayoutPresentation.performClick();



                            }
                        }
                );
            }
            // A layout the user picked is kept. Otherwise, after rotation, the default for the
            // series count is chosen again from the new measured shape.
            if (!userChangeLayout) {
                RelativeLayout rootLayout = (RelativeLayout) view.findViewById(R.id.relativeRootLayout);
                rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // container and rootLayout are attached to the same window, so they share
                        // one ViewTreeObserver. Removing the listener here stops it from firing
                        // after its first run.
                        container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        int orientation = getOrientation();

                        LayoutSelection layout = LayoutSelection.getLayoutFromSeriesCount(examList.size(), orientation);
                        int id = layout.getLayoutId();

                        // Still null when the view came from the load factory and no data was ever
                        // installed, because only the data path creates the layout adapter.
                        if (layoutSwitchElementsAdapter == null) {
                            return;
                        }
                        layoutSwitchElementsAdapter.setSelectedId(id);

                        // Passing false keeps userChangeLayout false, so the next recreation
                        // recomputes the layout again.
                        setSelectedUtil(id, SwitchLayoutsElements.identifier,false);
                    }
                });
            }
            return view;
        }

        view = inflater.inflate(R.layout.navigation_fragment, null);
        final FragmentManager fm = getChildFragmentManager();

        //Chaine les composantes du composant
        viewerFragment=(ECaseViewerFragment)getParentFragment();

        toolbar=(Toolbar)view.findViewById(R.id.toolbar);
        layoutSelectionLayout=(LinearLayout)view.findViewById(R.id.layoutSelectionLayout);
        switchCrossRef=(SwitchCompat) view.findViewById(R.id.switchCrossRef);
        switchLinkCell =(SwitchCompat) view.findViewById(R.id.switchLinkCell);
        switchAnnotation =(SwitchCompat) view.findViewById(R.id.switchAnnotation);
        Button buttonReset=(Button)view.findViewById(R.id.buttonReset);
        linearLayoutPresentation=(LinearLayout)view.findViewById(R.id.linearLayoutPresentation);
        frameLayoutPresenter=(FrameLayout)view.findViewById(R.id.frameLayoutPresenter);
        recyclerPreset = (RecyclerView)view.findViewById(R.id.recyclerViewPreset);
        linearLayoutPreselect=(LinearLayout)view.findViewById(R.id.linearLayoutPreselect);
        buttonMPR=(Button)view.findViewById(R.id.buttonMPR);
        switchInvert=(SwitchCompat)view.findViewById(R.id.switchInvert);

        //Ajout des listeners
        switchCrossRef.setOnCheckedChangeListener(new SwitchCrossRefListener());

        switchLinkCell.setOnCheckedChangeListener(new SwitchLinkCellListener());

        switchAnnotation.setOnCheckedChangeListener(new SwitchAnnotationListener());

        switchInvert.setOnCheckedChangeListener(new SwitchInvertListener());

        buttonMPR.setOnClickListener(new MPRButtonListener());

        //On mmet en plce un adaptateur par défaut
        presetAdapter = new PresetAdapter(this, PresetCT.getDefaultsPreset(false));

        recyclerPreset.setAdapter(presetAdapter);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());

        recyclerPreset.setLayoutManager(mLayoutManager);

        relativeRootLayout = (RelativeLayout) view.findViewById(R.id.relativeRootLayout);


        //Vérifie qu'il y a des arguments (Intent avec les données à afficher)
        Bundle args=getArguments();
        // Without arguments, "no series" is reported and the bare view is returned. No back arrow,
        // drawer toggle or pickers are set up.
        if (args==null){
            throwNoSerieException();
            return view;
        }

        //Pas de flèche de retour si on a ce paramètre à true
        if (!getArguments().getBoolean("hideArrow")) {
            //Instencie une flèche de retour
            toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_action_back));
            toolbar.setNavigationOnClickListener(new BackArrowListener());

        }

        titleCase=args.getString("titleCase");

        boolean hideMenu=getArguments().getBoolean("hideMenu");
        drawer = (DrawerLayout) view.findViewById(R.id.drawer_layout);

        // Hiding the menu removes the app bar, stretches the drawer layout over the whole parent
        // and locks the drawer closed so it cannot be swiped open.
        if (hideMenu){
            View appBarView=view.findViewById(R.id.appBarView);
            appBarView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams relativeParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            drawer.setLayoutParams(relativeParams);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        }

        NavigationView navigationView = (NavigationView) view.findViewById(R.id.nav_view);

        EndDrawerToggle toggle = new EndDrawerToggle(
                getActivity(), drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // syncState aligns the toggle icon with the drawer's current open state before the toggle
        // starts listening to drawer events.
        toggle.syncState();
        drawer.addDrawerListener(toggle);
        navigationView.setNavigationItemSelectedListener(this);

        //Instencie la recycler view en exploitant le fichier d'item
        RecyclerView recyclerSwitchUtils=(RecyclerView)view.findViewById(R.id.recyclerViewSwitchUtils);

        buttonReset.setOnClickListener(new ButtonResetListener());

        linearLayoutPresentation.setOnClickListener(new PresentationClickListener());

        // Same deferred presenter reopening as in the reused-view path, for when the flag is
        // already set on creation.
        if (displayPresenter){
            //Lorsque le menu est masqué, on affichage le pr
            getActivity().getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                getActivity().getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                            linearLayoutPresentation.performClick();



                        }
                    }
            );
        }

        // The load path returns before the utils picker is prepared, so utilSwitchElementsAdapter
        // stays null until setViewerData creates it.
        if (args.getBoolean("load",false)){
            //On echange avec la vue pour indiquer à quel point on en est
            viewerFragment.callback.onPreLoad();
            return view;
        }else{
            entries=(List<ViewerEntry>) getArguments().getSerializable("viewerEntries");
            annotJsonString=getArguments().getString("annotJsonString",null);
        }
        // The tool picker is built before file preparation, so it exists even if preparation
        // fails.
        prepareRecyclerSwitch(recyclerSwitchUtils,utilsSet,selectedUtil,SwitchUtilsElements.identifier);

        try {
            // If this throws, exam keeps its earlier value, which is empty on first creation, so
            // the emptiness check below also fires.
            exam=DICOMHelper.prepareFiles(getContext(),entries);
        } catch (final ViewerException e) {
            throwException(e);
        }
        if (exam.isEmpty()){
            throwNoSerieException();
            return view;
        }

        // exam is known to be non-empty here, so presets can follow the modality of its first
        // file.
        presetAdapter.setDataSet(getPresetFromExam(false));

        //Conversion de serie en preview
        try {
            previews=DICOMHelper.createDicomPreview(getContext(),exam);
        } catch (final ViewerException e) {
            throwException(e);
        } catch (OutOfMemoryError m){
            //Lancer l'exception customisée
            ViewerException ex = new ViewerException(getResources().getString(R.string.error_memory));
            throwException(ex);
        }

        examList=exam;
        //Gestion affichage de la croix de réference
        displayCrossRef=DICOMHelper.displayCrossRef(examList);

        // setChecked calls a listener only when the state changes. layoutCellFragment is still
        // null here, so the listeners only update fields and the tool adapter.
        switchCrossRef.setChecked(displayCrossRef);
        switchLinkCell.setChecked(false);
        switchAnnotation.setChecked(true);

        RelativeLayout rootLayout=(RelativeLayout)view.findViewById(R.id.relativeRootLayout);
        // The cell fragment is created after the first layout pass, because getOrientation
        // compares measured height and width, which are zero before that.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                container.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                int orientation=getOrientation();

                FragmentTransaction ft=fm.beginTransaction();

                LayoutSelection layout=LayoutSelection.getLayoutFromSeriesCount(examList.size(),orientation);

                // The new grid receives the current tool, cross-reference and annotation flags, so
                // it starts in the same state as the switches.
                layoutCellFragment=LayoutCellFragment.newInstance(layout.getLayoutId(),selectedUtil,displayCrossRef, showAnnot);

                ft.replace(R.id.layoutCellFragmentContainer,layoutCellFragment,lCellFragTag);
                ft.commit();

                RecyclerView recyclerLayouts=(RecyclerView) view.findViewById(R.id.recyclerViewSwitchLayouts);

                int seriesNumber=exam.size();
                if (seriesNumber<=0){
                    throwNoSerieException();
                }
                // The layout choices offered depend on how many series there are.
                SwitchLayoutsElements[] set=SwitchLayoutsElements.listByNumberOfSeries(seriesNumber);

                //Garde-fou, pour ne pas afficher le menu si une seule serie
                if(exam.size()>1){
                    layoutSelectionLayout.setVisibility(View.VISIBLE);
                }else
                    layoutSelectionLayout.setVisibility(View.GONE);


                // On the first call this creates the layout adapter. Later calls reuse it and only
                // swap its choices and selection.
                prepareRecyclerSwitch(recyclerLayouts,set,layout.getLayoutId(),SwitchLayoutsElements.identifier);
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving this flag lets the reused-view path in onCreateView reopen the presenter after
        // recreation.
        outState.putBoolean("displayPresenter",displayPresenter);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Fait persister une fragment
        setRetainInstance(true);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // After a configuration change the presenter is reopened once the new layout is measured,
        // so it gets the new grid and bar sizes.
        if (displayPresenter){
            //Lorsque le menu est masqué, on affichage le pr
            getActivity().getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                getActivity().getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                            linearLayoutPresentation.performClick();



                        }
                    }
            );
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Lays the set out in a vertical grid whose span equals the set length, so every element sits
     * on one row. For example, the four tools of utilsSet become four columns.
     */
    private void prepareRecyclerSwitch(RecyclerView view,SwitchElements[] set,int selectedId, String identifier){
        Context context=getContext();
        // A detached fragment has no context. This is reported as an internal error and nothing is
        // built.
        if (context==null){
            String error = getResources().getString(R.string.error_internal);
            throwInternalException(error);
            return;
        }

        GridLayoutManager layoutManager= new GridLayoutManager(context,set.length,GridLayoutManager.VERTICAL,false);
        view.setHasFixedSize(true);
        view.setLayoutManager(layoutManager);

        //Un adapter pour les layouts et un autre pour les utils
        if (identifier.equals(SwitchLayoutsElements.identifier)) {

            // The existing layout adapter is updated in place and the method returns before
            // setAdapter. So the recycler passed in must be the one that already holds it; only
            // the layout manager is replaced.
            if (layoutSwitchElementsAdapter!=null){

                layoutSwitchElementsAdapter.setDataSet(set);
                layoutSwitchElementsAdapter.setSelectedId(selectedId);

                return;
            }
            layoutSwitchElementsAdapter=new SwitchElementsAdapter(set,selectedId,this,identifier);

            //Associe l'adapteur à mon view
            view.setAdapter(layoutSwitchElementsAdapter);
        }else{
            // The tool adapter, unlike the layout adapter, is recreated on every call.
            utilSwitchElementsAdapter=new SwitchElementsAdapter(set,selectedId,this,identifier);

            //Associe l'adapteur à mon view
            view.setAdapter(utilSwitchElementsAdapter);
        }

    }

    /**
     * Each of the three error helpers silently drops the error when the parent fragment or its
     * callback is missing.
     */
    private void throwNoSerieException(){
        //Callback from viewer
        if (viewerFragment==null){
            return;
        }
        if (viewerFragment.callback==null){
            return;
        }

        String message=getResources().getString(R.string.error_no_series);
        viewerFragment.callback.onError(new ViewerException(message));
    }

    private void throwInternalException(String message){
        //Callback from viewer
        if (viewerFragment==null){
            return;
        }
        if (viewerFragment.callback==null){
            return;
        }

        viewerFragment.callback.onError(new ViewerException(message, ViewerException.ViewerExceptionTag.HIDE));
    }

    private void throwException(ViewerException e){
        //Callback from viewer
        if (viewerFragment==null){
            return;
        }
        if (viewerFragment.callback==null){
            return;
        }

        viewerFragment.callback.onError(e);
    }

    public Toolbar getToolbar(){
        return toolbar;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Any menu item toggles the drawer on the right edge: it closes the drawer if open and
        // opens it otherwise.
        if (drawer.isDrawerOpen(Gravity.RIGHT))
            drawer.closeDrawer(Gravity.RIGHT);
        else
            drawer.openDrawer(Gravity.RIGHT);

        return true;
    }

    /**
     * The first non-null title sticks. For example, with titleCase "A" from the arguments, a call
     * with "B" still shows "A".
     */
    public void setTitleToolbar(String title){
        if (titleCase!=null){
            toolbar.setTitle(titleCase);
        } else {
            titleCase = title;
            toolbar.setTitle(title);
        }
    }

    /**
     * Dispatches on identifier to either the tool or the layout switch. Both branches need
     * layoutCellFragment to exist, and the tool branch also needs viewerFragment.callback.
     */
    public void setSelectedUtil(int id,String identifier,boolean userChoice){
        //Change the state of the utils fragment
        userChangeLayout=userChoice;

        if (identifier.equals(SwitchUtilsElements.identifier)){
            // Cancelling stops a fade that started for the contrast tool from continuing after
            // another tool is picked.
            if(fadeInPreselect!=null)
                fadeInPreselect.cancel();

            selectedUtil=id;
            layoutCellFragment.setUtil(id);
            SwitchUtilsElements elem = SwitchUtilsElements.getById(id);

            viewerFragment.callback.onToolSelected(elem, "tool menu");

            //Contraste/Luminosité => on décide d ouvrir le recycler pour choisir les préselections
            //TODO : si MPR
            if (elem != SwitchUtilsElements.CONTRAST_LUMINOSITY){
                // Any tool other than contrast/luminosity hides the preset panel.
                if (linearLayoutPreselect.getVisibility() != View.GONE){
                    linearLayoutPreselect.setVisibility(View.GONE);
                }
            } else {
                // For contrast/luminosity, the preset panel fades from alpha 0 to 1 over 1000 ms,
                // decelerating, and its presets are refreshed for the current MPR mode.
                fadeInPreselect = new AlphaAnimation(0.0f,1.0f);
                fadeInPreselect.setInterpolator(new DecelerateInterpolator());
                fadeInPreselect.setDuration(1000);
                linearLayoutPreselect.startAnimation(fadeInPreselect);
                linearLayoutPreselect.setVisibility(View.VISIBLE);

                presetAdapter.setDataSet(getPresetFromExam(mprMode));
            }

        }else if(identifier.equals(SwitchLayoutsElements.identifier)){
            LayoutSelection[] selections=LayoutSelection.values();
            // The id is treated as a 1-based index into LayoutSelection.values(), so id 1 picks
            // the first constant. An id of 0 or one above the count throws
            // ArrayIndexOutOfBoundsException.
            LayoutSelection layout=selections[id-1];

            layoutCellFragment.setLayouts(layout.getLayoutId());
        }
    }

    /**
     * Installs prepared series and previews, then rebuilds the grid fragment for them. This is the
     * entry point for data supplied after the load factory.
     */
    public void setViewerData(ViewerData data){
        if (data == null){
            String message=getResources().getString(R.string.error_internal);
            throwInternalException(message);
            return;
        }
        exam=data.exam;
        previews=data.previews;

        if (exam.size()>1)
            layoutSelectionLayout.setVisibility(View.VISIBLE);
        else
            layoutSelectionLayout.setVisibility(View.GONE);

        displayCrossRef=DICOMHelper.displayCrossRef(exam);
        switchCrossRef.setChecked(displayCrossRef);
        // The link-cell switch is re-applied from the stored flag rather than reset.
        switchLinkCell.setChecked(linkCell);

        examList=exam;

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft=fm.beginTransaction();

        // The old grid is removed in the same transaction that adds the new one, so both changes
        // are committed together.
        if (layoutCellFragment!=null){
            ft.remove(layoutCellFragment);
        }

        int orientation=getOrientation();

        LayoutSelection layout=LayoutSelection.getLayoutFromSeriesCount(examList.size(),orientation);

        // Reached when data first arrives after the load factory, since only the normal creation
        // path builds this adapter.
        if (layoutSwitchElementsAdapter==null) {

            int seriesNumber=exam.size();
            if (seriesNumber<=0){
                throwNoSerieException();
            }
            //Adapter de la RecyclerView des layouts
            SwitchLayoutsElements[] set = SwitchLayoutsElements.listByNumberOfSeries(seriesNumber);

            RecyclerView recyclerLayouts = (RecyclerView) view.findViewById(R.id.recyclerViewSwitchLayouts);
            prepareRecyclerSwitch(recyclerLayouts, set, layout.getLayoutId(), SwitchLayoutsElements.identifier);
        }
        // The layout highlight is moved to the default layout for the new series count.
        layoutSwitchElementsAdapter.setSelectedId(layout.getLayoutId());

        //Adapter de la Recycler View des utilitaires
        if (utilSwitchElementsAdapter ==null) {

            RecyclerView recyclerUtils =(RecyclerView) view.findViewById(R.id.recyclerViewSwitchUtils);
            prepareRecyclerSwitch(recyclerUtils,utilsSet,selectedUtil,SwitchUtilsElements.identifier);
        }
        // The tool highlight goes back to the base tool whenever data is installed.
        utilSwitchElementsAdapter.setSelectedId(SwitchUtilsElements.getBaseUtil().getId());

        layoutCellFragment=LayoutCellFragment.newInstance(layout.getLayoutId(),selectedUtil,displayCrossRef,showAnnot);

        ft.replace(R.id.layoutCellFragmentContainer,layoutCellFragment,lCellFragTag);
        ft.commit();
    }

    /**
     * Reloads series from entries and hands them to setViewerData. If either step throws, the
     * fields keep whatever was last assigned, and setViewerData still runs with them.
     */
    public void setSeriesDisplay(List<ViewerEntry> entries, String annotJsonString) {
        this.entries = entries;
        this.annotJsonString=annotJsonString;
        try {
            exam=DICOMHelper.prepareFiles(getContext(),entries);
            previews= DICOMHelper.createDicomPreview(getContext(),exam);
        } catch (ViewerException e) {
            throwException(e);
        } catch (OutOfMemoryError m){
            //Lancer l'exception customisée
            ViewerException ex = new ViewerException(getResources().getString(R.string.error_memory));
            throwException(ex);
        }
        setViewerData(new ViewerData(exam,previews));
    }

    /**
     * Only stores the entries. They are used later by the reset button and by cancelMPRLoading to
     * reload the series.
     */
    public void setEntries(List<ViewerEntry> entries){
        this.entries=entries;
    }

    /**
     * Hides the app bar and stretches the drawer layout over the whole parent.
     */
    public void hideMenu(){

        View view=this.view.findViewById(R.id.appBarView);
        RelativeLayout.LayoutParams relativeParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        drawer.setLayoutParams(relativeParams);
        view.setVisibility(View.GONE);
    }

    /**
     * Shows the app bar again and places the drawer layout below it, down to the bottom of the
     * parent.
     */
    public void showMenu(){

        View view=this.view.findViewById(R.id.appBarView);
        RelativeLayout.LayoutParams relativeParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeParams.addRule(RelativeLayout.BELOW,R.id.appBarView);
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        drawer.setLayoutParams(relativeParams);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes PresentationClickListener: the previews and app bar are shown again, and the
     * presenter is removed from the same fragment manager it was added to.
     */
    public void onExitPresenter() {

        layoutCellFragment.setPreviewVisibility(View.VISIBLE);
        displayPresenter=false;
        view.findViewById(R.id.appBarView).setVisibility(View.VISIBLE);

        FragmentManager fm=getFragmentManager();

        if (fm==null){
            return;
        }

        if (presenterFragment==null)
            return;
        fm.beginTransaction().remove(presenterFragment).commit();
        presenterFragment=null;
    }

    public ECaseViewerFragment getViewerFragment() {
        return viewerFragment;
    }

    public List<ClinicalSerie> getExamList() {
        return examList;
    }

    //setters et getters
    public List<DICOMPreview> getPreviews() {
        return previews;
    }

    public class SwitchAnnotationListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            showAnnot=isChecked;
            if (utilSwitchElementsAdapter!=null){
                // Annotation visibility also enables or disables the ruler and protractor entries
                // in the tool picker.
                utilSwitchElementsAdapter.modifyElementState(2,isChecked);
                utilSwitchElementsAdapter.modifyElementState(3,isChecked);
            }

            if (layoutCellFragment!=null){
                layoutCellFragment.manageAnnot(showAnnot);
            }
        }
    }

    public class SwitchLinkCellListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            linkCell =isChecked;
            if (layoutCellFragment!=null){
                layoutCellFragment.manageLinkCell(linkCell);
            }
        }
    }



    public class SwitchCrossRefListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            //Pour savoir si la croix dot s'afficher par défaut dans les cellules
            displayCrossRef=isChecked;

            if (layoutCellFragment!=null){
                layoutCellFragment.manageCrossRef(displayCrossRef);
            }

        }
    }

    /**
     * In MPR mode the arrow goes back to 2D by clicking the MPR button, then restores the patient
     * name from the first cell's current file. Outside MPR it is forwarded to the parent as a back
     * action.
     */
    public class BackArrowListener implements View.OnClickListener {

        @Override
        public void onClick(View viewArrow) {

            //Clique sur retour si on est en mode MPR (revient en mode 2D)
            if (layoutCellFragment!=null && layoutCellFragment.isMprMode()){
                buttonMPR.performClick();
                if (layoutCellFragment.cellFragment1 != null && layoutCellFragment.cellFragment1.getCurrentFile() != null) {
                    layoutCellFragment.setPatientName(layoutCellFragment.cellFragment1.getCurrentFile().patientName);
                }
            } else {
                //On a indiqué dans le parent que le bouton est cliqué
                viewerFragment.callback.onBackArrow();
            }


        }
    }

    public class SwitchInvertListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            invert=isChecked;

            // Inversion is forwarded only when a grid exists. The flag itself is always stored.
            if (layoutCellFragment!=null){
                layoutCellFragment.manageInvert(invert);
            }

        }
    }

    public class PresentationClickListener implements View.OnClickListener {

        /**
         * Opens the drawing presenter over the grid. It bails out without a fragment manager,
         * context or grid, since it needs the grid's measured size.
         */
        @Override
        public void onClick(View v) {
            final FragmentManager fm=getFragmentManager();

            if (fm==null){
                return;
            }

            if (getContext()==null)
                return;

            if (layoutCellFragment==null)
                return;

            layoutCellFragment.setPreviewVisibility(View.INVISIBLE);
            displayPresenter=true;

            //Cacher le menu latéral
            drawer.closeDrawer(Gravity.RIGHT);

            //La frame layout à cacher
            final View view=ViewerNavigationFragment.this.view.findViewById(R.id.appBarView);

            // INVISIBLE rather than GONE keeps the bar's measured size, so view.getHeight() below
            // still returns the real bar height.
            view.setVisibility(View.INVISIBLE);

            // An existing presenter is found by tag and only receives new parameters; otherwise a
            // new one is created and placed in frameLayoutPresenter.
            presenterFragment = (PresenterFragment) getFragmentManager().findFragmentByTag("presenterFragmentTag");

            // Paint settings persist in shared preferences. They default to pencil, red and
            // thickness T2 when nothing has been stored.
            SharedPreferences preferences = getContext().getSharedPreferences(getString(R.string.shared_presenter), Context.MODE_PRIVATE);
            int toolId = preferences.getInt("selectedPaintTool", PaintTool.PENCIL.getId());
            int colorId = preferences.getInt("selectedColor", ColorPaintTool.RED.getId());
            int thicknessId = preferences.getInt("selectedThickness", ThicknessPaintTool.T2.getId());

            PaintTool selectedTool = PaintTool.getById(toolId);
            ColorPaintTool selectedColor = ColorPaintTool.getById(colorId);
            ThicknessPaintTool selectedThickness = ThicknessPaintTool.getById(thicknessId);

            if (presenterFragment != null){
                // The presenter receives half the grid's width and height. newInstance takes the
                // bar height before these halves, while setParametersPaintView takes it after
                // them.
                presenterFragment.setParametersPaintView("#000000", layoutCellFragment.getWidth() / 2.0f, layoutCellFragment.getHeight() / 2.0f,view.getHeight(), selectedTool, selectedColor, selectedThickness);
            } else {
                //Instencie un fragment de presentateur
                presenterFragment=PresenterFragment.newInstance("#000000",view.getHeight(),layoutCellFragment.getWidth()/2.0f,layoutCellFragment.getHeight()/2.0f, selectedTool, selectedColor, selectedThickness);
                FragmentTransaction ft=fm.beginTransaction();
                ft.replace(R.id.frameLayoutPresenter,presenterFragment,"presenterFragmentTag");//Le layout sur lequel je copie
                ft.commit();
            }

        }
    }

    /**
     * Restores the default state: closes the drawer, drops MPR chunks if in MPR, resets presets
     * and inversion, returns to the list tool, reloads the series and re-selects the default
     * layout.
     */
    public class ButtonResetListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            drawer.closeDrawer(Gravity.RIGHT);
            invert = false;

            if (mprMode) {
                SerieController controller = SerieController.getInstance();
                if (getContext() != null)
                    controller.deleteChunks(getContext());
            }

            //On reinitialise le presetadapter
            presetAdapter.setDataSet(getPresetFromExam(false));
            recyclerPreset.setAdapter(presetAdapter);

            mprMode = false;
            buttonMPR.setText(getResources().getString(R.string.navigation_mpr));
            // The listener is detached so that unchecking does not call manageInvert on the grid,
            // which the reload below replaces anyway.
            switchInvert.setOnCheckedChangeListener(null);
            switchInvert.setChecked(false);
            switchInvert.setOnCheckedChangeListener(new SwitchInvertListener());

            presetAdapter.disablePresets();

            // This runs before setSeriesDisplay, so selectedUtil is already the list tool when the
            // new grid fragment is created with it.
            setSelectedUtil(SwitchUtilsElements.LIST.getId(), SwitchUtilsElements.identifier, false);
            if (entries!=null && !entries.isEmpty()) {
                setSeriesDisplay(entries,annotJsonString);
            }

            //Remet le layout par défaut
            int orientation=getOrientation();

            // The layout choices use exam after the reload above, so they match the newly prepared
            // series.
            SwitchLayoutsElements[] set=SwitchLayoutsElements.listByNumberOfSeries(exam.size());
            RecyclerView recyclerLayouts=(RecyclerView) ViewerNavigationFragment.this.view.findViewById(R.id.recyclerViewSwitchLayouts);

            LayoutSelection layout=LayoutSelection.getLayoutFromSeriesCount(examList.size(),orientation);
            prepareRecyclerSwitch(recyclerLayouts,set,layout.getLayoutId(),SwitchLayoutsElements.identifier);
        }
    }

    /**
     * Sets the switch without calling the invert listener, so an outside state change is shown
     * without being sent back to the grid.
     */
    public void setInverSwitchState(boolean state) {
        switchInvert.setOnCheckedChangeListener(null);
        switchInvert.setChecked(state);
        switchInvert.setOnCheckedChangeListener(new SwitchInvertListener());
    }

    /**
     * DEFAULT and DYNAMIC are passed as flags alongside the preset's window width and level. For
     * other presets both flags are false.
     */
    public void selectPreset(PresetCT preset) {
        boolean isDefault = preset == PresetCT.DEFAULT;
        boolean isDynamic = preset == PresetCT.DYNAMIC;

        if (layoutCellFragment != null)
            layoutCellFragment.onChangePresetAction(isDefault, isDynamic, preset.ww, preset.wl);

    }

    public void disablePreset() {
        presetAdapter.disablePresets();
    }

    public void addMagnifyView() {
        // magnifyView must have been set first. Adding it while it already has a parent throws
        // IllegalStateException.
        relativeRootLayout.addView(magnifyView);
    }

    public void removeMagnifyView() {
        relativeRootLayout.removeView(magnifyView);
    }

    public MagnifyView getMagnifyView() {
        return magnifyView;
    }

    public void setMagnifyView(MagnifyView magnifyView) {
        this.magnifyView = magnifyView;
    }

    public void setVisibilityMPRButton(int visibility) {
        buttonMPR.setVisibility(visibility);
    }

    /**
     * Toggles between 2D and MPR display based on mprMode.
     */
    public class MPRButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int orientation=getOrientation();

            if (mprMode) {
                // Leaving MPR restores CT presets, layout picker visibility and the button label,
                // then picks the layout to go back to.
                mprMode = false;

                //Remet les préselection par défaut du CT
                presetAdapter.setDataSet(getPresetFromExam(false));
                recyclerPreset.setAdapter(presetAdapter);

                //Résultat des choix des layouts
                if (exam.size() > 1)
                    layoutSelectionLayout.setVisibility(View.VISIBLE);
                else
                    layoutSelectionLayout.setVisibility(View.GONE);

                buttonMPR.setText(getResources().getString(R.string.navigation_mpr));

                layoutCellFragment.setMprMode(false);
                //Remettre une meilleur solution
                int idLayout=LayoutSelection.getLayoutFromSeriesCount(examList.size(),orientation).getLayoutId();

                // A layout saved before entering MPR wins over the computed default. It is cleared
                // after use so it only applies once.
                if (layoutCellFragment.idLayoutBeforeMPR != null && !mprMode) {
                    idLayout = layoutCellFragment.idLayoutBeforeMPR;
                    layoutCellFragment.idLayoutBeforeMPR = null;
                }

                layoutCellFragment.setLayouts(idLayout);

                //Récupération du bon switch layout
                RecyclerView recyclerLayouts=(RecyclerView) view.findViewById(R.id.recyclerViewSwitchLayouts);

                SwitchLayoutsElements[] set=SwitchLayoutsElements.listByNumberOfSeries(exam.size());

                LayoutSelection layout = LayoutSelection.getLayoutFromId(idLayout);

                // getLayoutFromId can return null; the picker is then not refreshed.
                if (layout != null) {
                    prepareRecyclerSwitch(recyclerLayouts, set, layout.getLayoutId(), SwitchLayoutsElements.identifier);
                }

                if (layoutCellFragment.cellFragment1 != null && layoutCellFragment.cellFragment1.getCurrentFile() != null) {
                    layoutCellFragment.setPatientName(layoutCellFragment.cellFragment1.getCurrentFile().patientName);
                }

            } else {

                // Entering MPR does not set mprMode here; prepareMPR does that. This branch
                // switches presets to the MPR set and notifies the parent.
                presetAdapter.setDataSet(getPresetFromExam(true));
                recyclerPreset.setAdapter(presetAdapter);

                viewerFragment.callback.onMPRModeActivated();
                layoutSelectionLayout.setVisibility(View.VISIBLE); // Resultat des choix des layouts

                //Récupération du bon switch layout
                RecyclerView recyclerLayouts=(RecyclerView) view.findViewById(R.id.recyclerViewSwitchLayouts);

                // The layout picker always offers the choices for three series while in MPR,
                // whatever the real series count.
                SwitchLayoutsElements[] set=SwitchLayoutsElements.listByNumberOfSeries(3);

                LayoutSelection layout=LayoutSelection.getLayoutFromSeriesCount(3,orientation);
                prepareRecyclerSwitch(recyclerLayouts,set,layout.getLayoutId(),SwitchLayoutsElements.identifier);

                toolbar.setTitle(getResources().getString(R.string.navigation_mpr));
            }
        }
    }

    /**
     * Marks MPR as active. userChangeLayout is set so that a reused view does not replace the MPR
     * layout with the series-count default.
     */
    public void prepareMPR() {
        mprMode = true;
        userChangeLayout=true;
        layoutCellFragment.setMprMode(true);
    }

    /**
     * Leaves MPR after loading is cancelled. It deletes the controller's chunks, resets inversion
     * and the tool, reloads the series and restores presets and the default layout.
     */
    public void cancelMPRLoading() {
        mprMode = false;
        layoutCellFragment.setMprMode(false);

        SerieController controller = SerieController.getInstance();

        if (getContext() != null)
            controller.deleteChunks(getContext());

        invert = false;

        buttonMPR.setText(getResources().getString(R.string.navigation_mpr));

        // The listener is detached so that clearing the switch does not reach manageInvert.
        switchInvert.setOnCheckedChangeListener(null);
        switchInvert.setChecked(false);
        switchInvert.setOnCheckedChangeListener(new SwitchInvertListener());

        setSelectedUtil(SwitchUtilsElements.LIST.getId(), SwitchUtilsElements.identifier, false);

        //Recherche des fichiers depuis les entries de l'activity
        if (this.entries!= null && !this.entries.isEmpty()) {
            setSeriesDisplay(this.entries,annotJsonString);
        }

        int orientation=getOrientation();

        //Remet les préselection par défaut du CT
        presetAdapter.setDataSet(getPresetFromExam(false));
        recyclerPreset.setAdapter(presetAdapter);
        // Presets are reset to the non-MPR list and then disabled, as on reset.
        presetAdapter.disablePresets();


        SwitchLayoutsElements[] set=SwitchLayoutsElements.listByNumberOfSeries(exam.size());
        RecyclerView recyclerLayouts=(RecyclerView) view.findViewById(R.id.recyclerViewSwitchLayouts);

        LayoutSelection layout=LayoutSelection.getLayoutFromSeriesCount(examList.size(),orientation);
        prepareRecyclerSwitch(recyclerLayouts,set,layout.getLayoutId(),SwitchLayoutsElements.identifier);
    }

    /**
     * Shows the MPR result: the button now offers a return to 2D, and the grid uses the layout for
     * three series.
     */
    public void displayMPR() {
        buttonMPR.setText(getResources().getString(R.string.navigation_2d));
        LayoutSelection layout = LayoutSelection.getLayoutFromSeriesCount(3,getOrientation());
        layoutCellFragment.setLayouts(layout.getLayoutId());
    }

    /**
     * Portrait when height is at least width. An unmeasured view has both at 0 and so counts as
     * portrait.
     */
    private int getOrientation() {
        int orientation=0;
        if (view.getMeasuredHeight()>=view.getMeasuredWidth())
            orientation= Configuration.ORIENTATION_PORTRAIT;
        else
            orientation=Configuration.ORIENTATION_LANDSCAPE;
        return orientation;
    }

    /**
     * Returns the generic defaults unless the first file of the first series has a modality that,
     * lowercased, equals the preset_ct string, in which case the CT presets are used. exam must
     * not be empty, or exam.get(0) throws.
     */
    private List<PresetCT> getPresetFromExam(boolean mprMode) {
        List<PresetCT> preset = PresetCT.getDefaultsPreset(mprMode);

        //Regarder le modality de la premiere serie de l'exam
        if (exam.get(0).fileList != null && !exam.get(0).fileList.isEmpty()) {
            String modality = exam.get(0).fileList.get(0).modality;
            if (modality != null) {
                //Générer les preset CT
                if (modality.toLowerCase().equals(getResources().getString(R.string.preset_ct))) {
                    preset = PresetCT.getCTPreset(mprMode);
                }
            }
        }

        return preset;
    }
}
