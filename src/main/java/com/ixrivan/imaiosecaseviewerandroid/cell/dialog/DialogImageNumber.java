/*
 * Dialog fragment that lets the user jump one cell to a typed image number, shown one-based while
 * the cell works with zero-based indexes. setCellFragment must be called before the dialog is
 * created, because onCreateDialog reads the cell to prefill the hint with the current position,
 * taken from the MPR series index in MPR mode or otherwise from the current file id. The positive
 * handler turns the text back into a zero-based index, applies it to the cell, then hands it to
 * the layout fragment for the other cells. onStart tints the buttons once the dialog exists.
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
 * Create the dialog allowing to change the image number
 *
 */
public class DialogImageNumber extends DialogFragment
{
        /**
         * Cell whose image is changed; it must be set before onCreateDialog, which reads it with
         * no null check, while the click handler does check for null.
         */
        private CellFragment cellFragment;

        /**
         * Sets the current cell fragment
         * @param cf the cell fragment
         */
        public void setCellFragment(CellFragment cf)
        {
                this.cellFragment = cf;
        }

        /**
         * This method is called when the dialog fragment has started
         */
        @Override
        public void onStart()
        {
                super.onStart();
                AlertDialog dialog = (AlertDialog) this.getDialog();
                // Buttons exist only after the dialog is shown, so they are tinted here rather
                // than in onCreateDialog.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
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
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater =   requireActivity().getLayoutInflater();
                View view = inflater.inflate(R.layout.dialog_img_number, null);
                final EditText editTextImgNumber = view.findViewById(R.id.editTextImgNumber);

                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

                // One-based position for the hint: a current file id of 4 gives 5. In MPR mode
                // with no MPR series it stays 0.
                Integer num = 0;

                if(cellFragment.isMprMode())
                {
                        if(cellFragment.getMprSerie() != null)
                                num = cellFragment.getMprSerie().getCurrentIndex() + 1;
                }
                else
                {
                        num = cellFragment.getCurrentFileId().intValue() + 1;
                }

                // Set as a hint rather than as text, so a field left empty on confirm means no
                // change.
                editTextImgNumber.setHint(String.format("%d", num));

                // Set the listener positive button
                builder.setView(view)
                        .setPositiveButton(R.string.dialog_valid, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                        String imgNumText = editTextImgNumber.getText().toString();

                                        // null marks an empty field. Non-numeric text becomes 0,
                                        // which the decrement below turns into -1 before it is
                                        // sent on.
                                        Integer imgNum = null;

                                        if(!imgNumText.isEmpty())
                                        {
                                                try {
                                                        imgNum = Integer.parseInt(imgNumText);
                                                }
                                                catch (NumberFormatException ex)
                                                {
                                                        imgNum = 0;
                                                }
                                        }

                                        // Empty input closes the dialog without changing the cell
                                        // or the layout.
                                        if(imgNum == null)
                                        {
                                                DialogImageNumber.this.getDialog().cancel();
                                                return;
                                        }

                                        if(cellFragment != null)
                                        {
                                                // Converts the typed one-based number to a
                                                // zero-based index: typing 5 sends 4 both to the
                                                // cell and to the layout.
                                                imgNum--;

                                                // Change the logic image number
                                                cellFragment.changeImageNumber(imgNum);

                                                // Cascade the change to other cells
                                                cellFragment.getLayoutCellFragment().onChangeImageCellAction(cellFragment.getId(), 0.0f, imgNum);
                                        }
                                }
                        })
                        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                        // Cancelling closes the dialog and leaves the current
                                        // image unchanged.
                                        DialogImageNumber.this.getDialog().cancel();
                                }
                        });

                // Create the AlertDialog object and return it
                return builder.create();
        }
}
