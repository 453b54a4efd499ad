/*
 * Dialog fragment that reads a typed window level and window width and applies them to one cell.
 * setCellFragment must be called before the dialog is shown; if it is never set, confirming does
 * nothing. onCreateDialog builds the view and both button handlers, and onStart tints the buttons
 * afterwards. On confirmation the pair is applied to this cell first and then passed, with the
 * cell's id, to the layout fragment so the change can reach the other cells.
 */
package com.ixrivan.imaiosecaseviewerandroid.cell.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ixrivan.imaiosecaseviewerandroid.R;
import com.ixrivan.imaiosecaseviewerandroid.cell.CellFragment;

/**
 * Display change WL WW window
 *
 */
public class DialogChangeWLWW extends DialogFragment
{
        /**
         * Target cell; it stays null until setCellFragment is called, and the positive handler
         * then skips all work.
         */
        private CellFragment cellFragment;

        /**
         * Set cell fragment
         * @param cf the cell fragment
         */
        public void setCellFragment(CellFragment cf)
        {
                this.cellFragment = cf;
        }

        /**
         * Method call when DialogFragment is setup
         */
        @Override
        public void onStart()
        {
                super.onStart();
                AlertDialog dialog = (AlertDialog) this.getDialog();
                // Buttons are looked up here rather than in onCreateDialog because AlertDialog
                // only creates them once the dialog is shown; the cast holds because
                // onCreateDialog returns an AlertDialog.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        }

        /**
         * Method to create the dialog
         * @param savedInstanceState the saved instance state
         * @return the create dialog
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater =   requireActivity().getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog_wlww, null);
                final EditText editTextWL = view.findViewById(R.id.editTextWL);
                final EditText editTextWW = view.findViewById(R.id.editTextWW);

                // Applies to the activity window, so the soft keyboard does not resize or pan the
                // activity layout while the fields take input.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

                // Set the listner positive button
                builder.setView(view)
                        .setPositiveButton(R.string.dialog_valid, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                        String wlText = editTextWL.getText().toString();
                                        String wwText = editTextWW.getText().toString();

                                        // Fallbacks differ: an empty or non-numeric width leaves
                                        // ww at -1, while a bad level becomes 0. For example, a
                                        // level of "40" with a width of "abc" yields wl 40 and ww
                                        // -1.
                                        Integer wl = 0;
                                        Integer ww = -1;

                                        try {
                                                ww = Integer.parseInt(wwText);
                                        }
                                        catch(NumberFormatException ex)
                                        {

                                        }

                                        try {
                                                wl = Integer.parseInt(wlText);
                                        }
                                        catch(NumberFormatException ex)
                                        {
                                                wl = 0;
                                        }

                                        // Both calls take width before level, although the fields
                                        // are read level first; swapping the arguments would
                                        // exchange the two values.
                                        if(cellFragment != null) {
                                                // Change the window center / window with
                                                cellFragment.changeWWWC(ww, wl);

                                                // Synchronize the change
                                                cellFragment.getLayoutCellFragment().onChangeWWWLCellAction(cellFragment.getId(), 0.0f, 0.0f, ww, wl);
                                        }
                                }
                        })
                        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                        // Cancelling closes the dialog without touching the cell.
                                        DialogChangeWLWW.this.getDialog().cancel();
                                }
                        });

                // Create the AlertDialog object and return it
                return builder.create();
        }
}
