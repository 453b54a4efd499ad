/*
 * Hosts the DICOM viewer. The factory methods store the entries and display flags in the argument
 * bundle, and onCreateView reads them back to build a ViewerNavigationFragment inside the child
 * fragment manager. The host context must implement ECaseViewerListener, which receives loading
 * notices and errors. The public methods below onCreateView forward their work to that navigation
 * fragment, so they rely on onCreateView having run first. prepareFiles also turns the entries
 * into series and previews through DICOMHelper. The instance is retained, so its inflated view and
 * navigation fragment survive configuration changes.
 */
package com.ixrivan.imaiosecaseviewerandroid;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixrivan.imaiosecaseviewerandroid.dicom.ClinicalSerie;
import com.ixrivan.imaiosecaseviewerandroid.dicom.DICOMHelper;
import com.ixrivan.imaiosecaseviewerandroid.dicom.DICOMPreview;
import com.ixrivan.imaiosecaseviewerandroid.navigation.SwitchUtilsElements;
import com.ixrivan.imaiosecaseviewerandroid.navigation.ViewerNavigationFragment;
import com.ixrivan.imaiosecaseviewerandroid.utils.ViewerException;

import java.io.Serializable;
import java.util.List;

/**
 * <p>
 *     Fragment contenant le viewer dicom
 * </p>
 */
public class ECaseViewerFragment extends Fragment {

    private View view;
    /**
     * Tag under which the navigation fragment is placed in the child fragment manager.
     */
    private String navFragTag = "NavigationFragmentTag";
    /**
     * Host context cast in onAttach; every error and loading notice from this fragment goes
     * through it.
     */
    public ECaseViewerListener callback;

    private FragmentManager fragmentManager;

    /**
     * Created in onCreateView and used by every forwarding method; it stays null until then, which
     * setViewerData and setSeriesDisplay check for.
     */
    private ViewerNavigationFragment viewerNavigationFragment;

    /**
     * Interface permettant de faire une remontée d'information à l'Activité mère
     */
    public interface ECaseViewerListener {
        void onExamOpened(String sha512Name, int nbActions);
        void onViewerStartLoading();
        void onViewerEndLoading();
        void onError(ViewerException viewerException);
        void onToolSelected(SwitchUtilsElements e, String value);
        void onPresentationToolSelected(String value);
        void onViewerDoubleTapEvent();
        void onPresentationModeActivated();
        void onMPRModeActivated();
        void onMPRLoading(int value);
        void onMPREndLoading();
        void onBackArrow();
        void onPreLoad();

    }

    /**
     * Méthode qui crée le viewer en mode préchargement, sans entrées
     */
    public static ECaseViewerFragment preLoadViewer(boolean hideMenu, boolean hideArrow, String titleCase) {
        // Preload mode stores no entries, so onCreateView reads a null list and builds the
        // navigation fragment with ViewerNavigationFragment.load instead.
        ECaseViewerFragment fragment = new ECaseViewerFragment();
        Bundle args = new Bundle();

        args.putBoolean("preLoad", true);
        args.putBoolean("hideMenu", hideMenu);
        args.putBoolean("hideArrow", hideArrow);
        args.putString("titleCase", titleCase);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Méthode à utiliser pour afficher le viewer
     */
    public static ECaseViewerFragment newInstance(List<ViewerEntry> viewerEntries) {

        ECaseViewerFragment fragment = new ECaseViewerFragment();
        Bundle args = new Bundle();

        // The cast throws ClassCastException if the given List implementation is not Serializable;
        // hideMenu and hideArrow are not stored and are read back as false.
        args.putSerializable("viewerEntries", (Serializable) viewerEntries);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Méthode à utiliser pour afficher le viewer
     */
    public static ECaseViewerFragment newInstance(List<ViewerEntry> viewerEntries, boolean hideMenu) {

        ECaseViewerFragment fragment = new ECaseViewerFragment();
        Bundle args = new Bundle();

        args.putBoolean("hideMenu", hideMenu);
        args.putSerializable("viewerEntries", (Serializable) viewerEntries);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adds a title to the previous overload; hideArrow is not stored and is read back as false.
     */
    public static ECaseViewerFragment newInstance(List<ViewerEntry> viewerEntries, boolean hideMenu, String titleCase) {

        ECaseViewerFragment fragment = new ECaseViewerFragment();
        Bundle args = new Bundle();

        args.putBoolean("hideMenu", hideMenu);
        args.putSerializable("viewerEntries", (Serializable) viewerEntries);
        args.putString("titleCase", titleCase);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets every argument except preLoad, which defaults to false, so the entries are displayed
     * directly.
     */
    public static ECaseViewerFragment newInstance(List<ViewerEntry> viewerEntries, boolean hideMenu, boolean hideArrow, String titleCase) {

        ECaseViewerFragment fragment = new ECaseViewerFragment();
        Bundle args = new Bundle();

        args.putBoolean("hideMenu", hideMenu);
        args.putBoolean("hideArrow", hideArrow);
        args.putSerializable("viewerEntries", (Serializable) viewerEntries);
        args.putString("titleCase", titleCase);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        try {
            // The host context must implement ECaseViewerListener; otherwise attaching fails with
            // a message naming the context.
            callback = (ECaseViewerListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ECaseViewerListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Because onCreate retains the instance, the view inflated earlier is still held after a
        // configuration change and is returned without building a second navigation fragment.
        if (savedInstanceState != null && view != null) {
            return view; // Instance retenue : la vue existante est réutilisée
        }

        // The start notice is sent before anything is built; this method never sends
        // onViewerEndLoading.
        callback.onViewerStartLoading();

        // Inflated with no parent, so the layout root gets no layout parameters from container.
        view = inflater.inflate(R.layout.viewer_fragment, null);

        // Child manager, so the navigation fragment is nested in and restored with this fragment.
        fragmentManager = getChildFragmentManager();

        // Missing keys fall back to false, and titleCase and viewerEntries fall back to null; this
        // is how the overloads that omit them are handled.
        boolean preLoad =  getArguments().getBoolean("preLoad", false);
        boolean hideMenu =  getArguments().getBoolean("hideMenu", false);
        boolean hideArrow =  getArguments().getBoolean("hideArrow", false);
        String titleCase =  getArguments().getString("titleCase");
        List<ViewerEntry> viewerEntries = (List<ViewerEntry>) getArguments().getSerializable("viewerEntries");

        // Example: preLoadViewer(true, false, "T") stores preLoad true, so load(true, false, "T")
        // is used and the null entry list is never passed on.
        if (preLoad) {
            viewerNavigationFragment = ViewerNavigationFragment.load(hideMenu, hideArrow, titleCase);
        } else {
            viewerNavigationFragment = ViewerNavigationFragment.newInstance(viewerEntries, hideMenu, hideArrow, titleCase);
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes any fragment already in the container, so a second pass through here
        // still leaves one navigation fragment under the tag.
        fragmentTransaction.replace(R.id.navigationFragmentContainer, viewerNavigationFragment, navFragTag);
        fragmentTransaction.commit();

        return view;
    }

    /**
     * Transmet la liste de ViewerEntry au fragment de navigation, puis transforme les fichiers dicom
     * en ClinicalSerie et crée les miniatures associées.<br/>
     * En cas d'erreur, celle-ci est remontée via onError et la méthode renvoie null.
     *
     * @return ViewerData contenant les séries et leurs miniatures
     */
    public ViewerData prepareFiles(List<ViewerEntry> preFetchedData) {

        // Relies on onCreateView having created the navigation fragment; the entries reach it even
        // if the conversion below then fails.
        viewerNavigationFragment.setEntries(preFetchedData);

        try {
            // Series are built first, then previews from those series; a failure in either step
            // skips the rest.
            List<ClinicalSerie> prepareFiles = DICOMHelper.prepareFiles(getContext(), preFetchedData);
            List<DICOMPreview> previews = DICOMHelper.createDicomPreview(getContext(), prepareFiles);
            return new ViewerData(prepareFiles, previews);
        } catch (ViewerException e) {
            callback.onError(e);
        } catch (OutOfMemoryError error) {
            ViewerException viewerException = new ViewerException(getResources().getString(R.string.error_memory));
            callback.onError(viewerException);
        }

        // Reached only after onError has been called, so callers must check for null.
        return null;
    }

    /**
     * Méthode permettant de préparer le MPR
     */
    public void prepareMPR() {
        viewerNavigationFragment.prepareMPR();
    }

    /**
     * Méthode qui affiche le MPR
     */
    public void displayMPR() {
        viewerNavigationFragment.displayMPR();
    }

    /**
     * Transmet les données du viewer au fragment de navigation, s'il existe
     */
    public void setViewerData(ViewerData viewerData) {
        // Calls made before onCreateView are dropped, not queued.
        if (null == viewerNavigationFragment) {
            return;
        }
        viewerNavigationFragment.setViewerData(viewerData);
    }

    /**
     * Transmet les séries à afficher au fragment de navigation, s'il existe
     */
    public void setSeriesDisplay (List<ViewerEntry> files, String type) {
        if (null == viewerNavigationFragment) {
            return;
        }
        viewerNavigationFragment.setSeriesDisplay(files, type);
    }

    /**
     * Like prepareMPR, displayMPR and onExitPresenter, this forwards without a check, so it needs
     * onCreateView to have run.
     */
    public void cancelMPRLoading() {
        viewerNavigationFragment.cancelMPRLoading();
    }

    public void onExitPresenter() {
        viewerNavigationFragment.onExitPresenter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps fields such as view and viewerNavigationFragment across configuration
        // changes, which the early return in onCreateView depends on.
        setRetainInstance(true);
    }

}
