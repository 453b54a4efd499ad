/*
 * Shows a dialog with only a title and a message and no buttons. It has no way to close itself, so
 * whoever shows it must dismiss it when the work is done. Both strings go through the arguments
 * and are read back in onCreate.
 */
package com.ixrivan.qevlar.DialogFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrivan.qevlar.R;

public class LoadingDialogFragment extends DialogFragmentWithDismissAttach {


    String title;
    String message;

    public static LoadingDialogFragment newInstance(String title, String message) {
        LoadingDialogFragment f = new LoadingDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("title", title);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = getArguments().getString("message");
        title = getArguments().getString("title");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout has no buttons, so onCreateView only fills in the two texts.
        View rootView = inflater.inflate(R.layout.loading_dialog_fragment, container, false);
        TextView titleTextView = rootView.findViewById(R.id.text_title_dialog);
        TextView messageTextView = rootView.findViewById(R.id.text_message_dialog);

        titleTextView.setText(title);
        messageTextView.setText(message);

        return rootView;
    }
}
