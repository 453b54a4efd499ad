/*
 * Shows a one-button information dialog that reuses the error dialog's layout and OK behaviour,
 * but extends DialogFragment directly rather than the shared dismiss-tracking base. Title, message
 * and button status go through the arguments. On OK, status 0 closes the task, status 1 finishes
 * the host activity, and any other value dismisses the dialog.
 */
package com.ixrivan.qevlar.DialogFragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixrivan.qevlar.R;

public class InformationDialogFragment extends DialogFragment {

    String title;
    String message;
    int buttonStatus;

    public static InformationDialogFragment newInstance(String title, String message, int buttonStatus) {
        InformationDialogFragment f = new InformationDialogFragment();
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
        // Same layout as ErrorDialogFragment, so it needs the same view ids: title, message and OK
        // button.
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
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // getActivity() is called without a null check, so a click after
                            // detachment throws NullPointerException; on devices below API 16
                            // System.exit(0) ends the process.
                            getActivity().finishAffinity();
                        } else {
                            System.exit(0);
                        }
                        break;
                    case 1:
                        getActivity().finish();
                        break;
                    default:
                        dismiss();
                }
            }
        });

        return rootView;
    }
}
