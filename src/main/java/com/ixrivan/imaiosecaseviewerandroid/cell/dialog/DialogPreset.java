/*
 * Dialog fragment that lists window presets for one cell in a RecyclerView and applies the one
 * picked. setCellFragment must be called before the dialog is created, since onCreateDialog reads
 * the cell's MPR mode and file to choose between the default list and the CT list. The
 * PresetAdapter is given this fragment, through which selectPreset can be reached. selectPreset
 * applies the choice, disables the preset state in the navigation fragment and closes the dialog.
 * disablePreset relays to the adapter and only works after onCreateDialog has built it.
 */
package com.ixrivan.imaiosecaseviewerandroid.cell.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.imaiosecaseviewerandroid.R;
import com.ixrivan.imaiosecaseviewerandroid.cell.CellFragment;
import com.ixrivan.imaiosecaseviewerandroid.dicom.ClinicalSerie;
import com.ixrivan.imaiosecaseviewerandroid.dicom.DICOMFile;
import com.ixrivan.imaiosecaseviewerandroid.navigation.PresetAdapter;
import com.ixrivan.imaiosecaseviewerandroid.navigation.PresetCT;
import com.ixrivan.imaiosecaseviewerandroid.utils.Utils;

import java.util.List;

/**
 * Create the dialog to change presets
 *
 */
public class DialogPreset extends DialogFragment
{
        private CellFragment cellFragment;
        /**
         * Built in onCreateDialog and null before that, so disablePreset must not run earlier.
         */
        private PresetAdapter presetAdapter;

        public DialogPreset()
        {

        }

        /**
         * Sets the current cell fragment
         * @param cellFragment the cell fragment
         */
        public void setCellFragment(CellFragment cellFragment)
        {
                this.cellFragment = cellFragment;
        }

        /**
         * Called when the dialog fragment is started
         */
        @Override
        public void onStart() {
                super.onStart();
        }

        /**
         * Create the dialog when the dialog fragment is launched
         * @param savedInstanceState the save instance state
         * @return the create dialog
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
                // Use the Builder class for convenient dialog construction
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                final LayoutInflater inflater = requireActivity().getLayoutInflater();

                final View view = inflater.inflate(R.layout.dialog_preset, null);
                final RecyclerView recyclerView = view.findViewById(R.id.recyclerViewDialogPreset);

                // The default list depends on whether the cell is in MPR mode; it is replaced
                // below for CT exams.
                final List<PresetCT> presets = PresetCT.getDefaultsPreset(cellFragment.isMprMode());
                this.presetAdapter = new PresetAdapter(this, presets);

                // Use the CT presets for CT series
                if(cellFragment.getFile() != null)
                {
                        // Modality is read from the exam's first series, not from the cell's own
                        // file, and compared in lower case against the preset_ct string resource.
                        ClinicalSerie serie = cellFragment.getLayoutCellFragment().getExam().get(0);
                        if(serie.modality.toLowerCase().equals(getResources().getString(R.string.preset_ct)))
                        {
                                // Display CT presets
                                List<PresetCT> presetCTS = PresetCT.getCTPreset(cellFragment.isMprMode());
                                // Swaps the data set on the existing adapter instead of building a
                                // second one.
                                this.presetAdapter.setDataSet(presetCTS);
                        }
                }

                recyclerView.setAdapter(this.presetAdapter);
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

                // No buttons are added, so the dialog is closed by selectPreset's cancel call.
                builder.setView(view);
                return builder.create();
        }

        /**
         * Launch a preset on the current cell fragment
         * @param preset the preset to launch
         */
        public void selectPreset(PresetCT preset)
        {
                // DEFAULT and DYNAMIC are matched by identity; every other preset supplies its own
                // ww and wl values.
                boolean isDefaultPreset = (preset == PresetCT.DEFAULT);
                boolean isDynamicPreset = (preset == PresetCT.DYNAMIC);

                if(cellFragment != null)
                {
                        if(isDefaultPreset)
                        {
                                // DEFAULT restores the width and center stored on the current
                                // file. With no file, nothing is applied, but the navigation
                                // preset state is still disabled below.
                                DICOMFile file = cellFragment.getCurrentFile();
                                if(file != null)
                                        cellFragment.changeWWWC(file.originalww, file.originalwc);
                        }
                        else if(isDynamicPreset)
                        {
                                Utils.setDynamicPresetFragment(cellFragment);
                        }
                        else
                        {
                                cellFragment.changeWWWC(preset.ww, preset.wl);
                        }

                        // Runs for every choice whenever a cell is set.
                        cellFragment.getLayoutCellFragment().getViewerNavigationFragment().disablePreset();
                }

                // Closes the dialog even when no cell is set.
                this.getDialog().cancel();
        }

        /**
         * Disable all enabled presets
         */
        public void disablePreset()
        {
                this.presetAdapter.disablePresets();
        }
}
