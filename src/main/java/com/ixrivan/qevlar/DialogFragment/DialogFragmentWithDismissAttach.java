/*
 * Base dialog for several of these dialogs; it records in a flag that dismissAllowingStateLoss has
 * been called.
 */
package com.ixrivan.qevlar.DialogFragment;

import android.content.Context;

import androidx.fragment.app.DialogFragment;

public class DialogFragmentWithDismissAttach extends DialogFragment {

    private boolean shouldDismiss = false;

    public DialogFragmentWithDismissAttach() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void dismissAllowingStateLoss() {
        super.dismissAllowingStateLoss();
        shouldDismiss = true;
    }
}
