/*
 * Opens the cell's window dialogs: a tap shows DialogChangeWLWW and a long press shows
 * DialogPreset, each bound to the cell fragment and shown through its fragment manager; with no
 * fragment or manager nothing opens.
 */
package com.ixrivan.imaiosecaseviewerandroid.cell.listener;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.ixrivan.imaiosecaseviewerandroid.cell.CellFragment;
import com.ixrivan.imaiosecaseviewerandroid.cell.dialog.DialogChangeWLWW;
import com.ixrivan.imaiosecaseviewerandroid.cell.dialog.DialogPreset;

public class WWWLClickListener implements View.OnClickListener, View.OnLongClickListener {

    private CellFragment cellFragment;

    public WWWLClickListener(CellFragment cellFragment){
        this.cellFragment = cellFragment;
    }

    @Override
    public void onClick(View v) {
        if(this.cellFragment == null)
            return;
        FragmentManager fm = this.cellFragment.getFragmentManager();
        if(fm == null)
            return;
        DialogChangeWLWW dialog = new DialogChangeWLWW();
        // The dialog gets its fragment before show, so it is bound when it first appears.
        dialog.setCellFragment(this.cellFragment);
        dialog.show(fm, "DialogChangeWLWW");
    }

    @Override
    public boolean onLongClick(View v) {
        if(this.cellFragment == null)
            return false;
        FragmentManager fm = this.cellFragment.getFragmentManager();
        if(fm == null)
            return false;
        DialogPreset dialog = new DialogPreset();
        dialog.setCellFragment(this.cellFragment);
        dialog.show(fm, "DialogPreset");
        // Returning true consumes the long press, so the tap handler does not also run for the
        // same touch.
        return true;
    }

}
