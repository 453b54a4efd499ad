package com.ixrivan.imaiosecaseviewerandroid.cell.listener;

import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.ixrivan.imaiosecaseviewerandroid.cell.CellFragment;
import com.ixrivan.imaiosecaseviewerandroid.cell.dialog.DialogImageNumber;

/**
 * Listener associated to image number textview, when clicked change active image
 *
 */
public class ImgNumberClickListener implements View.OnClickListener
{
        /**
         * May be null; clicks are then ignored.
         */
        private CellFragment cellFragment;

        /**
         * Sets the current cell fragment
         * @param cellFragment the cell fragment
         */
        public ImgNumberClickListener(CellFragment cellFragment)
        {
                this.cellFragment = cellFragment;
        }

        /**
         * Launch the dialog allowing to set the current image
         * @param v the current view
         */
        @Override
        public void onClick(View v)
        {
                if(cellFragment == null)
                        return;

                // Null while the fragment is detached; the click then does nothing instead of
                // showing the dialog.
                FragmentManager fm = cellFragment.getFragmentManager();
                if (fm == null)
                        return;

                DialogImageNumber dialogImageNumber = new DialogImageNumber();
                dialogImageNumber.setCellFragment(this.cellFragment);
                // The dialog receives the same cell fragment, which it needs before it is created.
                dialogImageNumber.show(fm, "DialogChangeImgNumber");
        }
}
