/*
 * Shows a one-button message dialog whose button action is set by a status code. Title, message
 * and status go through the fragment arguments and are read back in onCreate. Status 0 closes the
 * whole task, status 1 finishes the host activity, and any other value only closes the dialog.
 */
package com.ixrivan.qevlar.DialogFragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixrivan.qevlar.R;

import java.util.Objects;

public class ErrorDialogFragment extends DialogFragmentWithDismissAttach {

    String title;
    String message;
    /**
     * Chooses the OK action: 0 closes the task, 1 finishes the host activity, any other value
     * dismisses the dialog.
     */
    int buttonStatus;

    public static ErrorDialogFragment newInstance(String title, String message, int buttonStatus) {
        ErrorDialogFragment f = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("title", title);
        args.putInt("buttonStatus", buttonStatus);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = getArguments().getString("message");
        title = getArguments().getString("title");
        buttonStatus = getArguments().getInt("buttonStatus");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.error_dialog_fragment, container, false);
        TextView titleTextView = rootView.findViewById(R.id.text_title_dialog);
        TextView messageTextView = rootView.findViewById(R.id.text_message_dialog);
        Button okButton = rootView.findViewById(R.id.button_ok);

        titleTextView.setText(title);
        messageTextView.setText(message);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switch (buttonStatus) {
                    case 0:
                        // finishAffinity needs API 16 (JELLY_BEAN); on older devices
                        // System.exit(0) ends the whole process instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // requireNonNull throws NullPointerException when the fragment is no
                            // longer attached to an activity.
                            Objects.requireNonNull(getActivity()).finishAffinity();

                        } else {
                            System.exit(0);
                        }
                        break;
                    case 1:
                        Objects.requireNonNull(getActivity()).finish();
                        break;
                    default:
                        // With status 2, for example, the activity stays open and only this dialog
                        // closes.
                        dismiss();
                }
            }
        });

        return rootView;
    }
}
