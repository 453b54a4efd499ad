/*
 * Shows a confirmation dialog with a title and a message and hands the user's choice to the host
 * activity. The factory stores an id, title, table name and message in the arguments, and onCreate
 * copies them into fields. The host, which must implement DeleteDialogFragmentListener, gets the
 * same id back from either button, and the dialog then dismisses itself.
 */
package com.ixrivan.qevlar.DialogFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixrivan.qevlar.R;

public class DeleteDialogFragment extends DialogFragmentWithDismissAttach {

    String title;
    String message;
    String tableName;
    int id;

    public static DeleteDialogFragment newInstance(int id, String title, String tableName, String message) {
        DeleteDialogFragment f = new DeleteDialogFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("tableName", tableName);
        args.putString("message", message);
        args.putString("title", title);
        f.setArguments(args);
        return f;
    }

    DeleteDialogFragmentListener deleteDialogFragmentListener;

    /**
     * Both callbacks receive the id given to newInstance, so the host can tell which record the
     * answer is about.
     */
    public interface DeleteDialogFragmentListener{

        void okSelected(int id);
        void cancelSelected(int id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        id = getArguments().getInt("id");
        tableName = getArguments().getString("tableName");
        message = getArguments().getString("message");
        title = getArguments().getString("title");
        // The cast throws ClassCastException if the host activity does not implement the listener.
        // It is done in onCreate, before any button can be clicked.
        deleteDialogFragmentListener = (DeleteDialogFragmentListener) getActivity();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.delete_dialog_fragment, container, false);
        TextView titleTextView = rootView.findViewById(R.id.text_title_dialog);
        TextView messageTextView = rootView.findViewById(R.id.text_message_dialog);
        Button okButton = rootView.findViewById(R.id.button_ok);
        Button cancelButton = rootView.findViewById(R.id.button_cancel);

        titleTextView.setText(title);
        messageTextView.setText(message);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The listener is called before dismiss, so the host handles the choice while the
                // dialog is still attached.
                deleteDialogFragmentListener.okSelected(id);
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                deleteDialogFragmentListener.cancelSelected(id);
                dismiss();
            }
        });

        return rootView;
    }


}
