/*
 * Shows a dialog with up to three buttons (OK, Cancel, No) and reports which one was pressed to
 * the host activity. It passes back the position given at creation, so the host can tell which
 * item or situation the dialog was about. The button labels come from the arguments, and an empty
 * Cancel or No label hides that button. A tag string picks the header icon and, for some tags, the
 * header colour. The host must implement DialogFragmentButtonPressed; onAttach checks this before
 * any click can occur. For the DISCONNECTED tag, cancelling the dialog also counts as OK.
 */
package com.ixrivan.qevlar.DialogFragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.R;

public class OptionDialogFragment extends DialogFragment {

    String title;
    String message;
    String okMessage;
    String cancelMessage;
    String noMessage;

    String tag;
    private DialogFragmentButtonPressed dialogFragmentButtonPressed;

    private int position;

    /**
     * Stores an empty No label, so dialogs built here never show the No button.
     */
    public static OptionDialogFragment newInstance(String title, String message, String okMessage, String cancelMessage, int position, String tag) {
        OptionDialogFragment f = new OptionDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("title", title);
        args.putString("okMessage", okMessage);
        args.putString("cancelMessage", cancelMessage);
        args.putInt("position", position);
        args.putString("tag", tag);
        args.putString("noMessage", "");
        f.setArguments(args);
        return f;
    }

    /**
     * Same as the other factory, but the No label is given. Passing "" hides the button; null
     * would throw NullPointerException in onCreateView's equals check.
     */
    public static OptionDialogFragment newInstance(String title, String message, String okMessage, String cancelMessage, int position, String tag, String noMessage) {
        OptionDialogFragment f = new OptionDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putString("title", title);
        args.putString("okMessage", okMessage);
        args.putString("cancelMessage", cancelMessage);
        args.putInt("position", position);
        args.putString("tag", tag);
        args.putString("noMessage", noMessage);
        f.setArguments(args);
        return f;
    }

    /**
     * Every callback receives the position passed to newInstance.
     */
    public interface DialogFragmentButtonPressed{

        void onOkPressed(int position);
        void onCancelPressed(int position);
        void onNoPressed(int position);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        message = getArguments().getString("message");
        title = getArguments().getString("title");
        okMessage = getArguments().getString("okMessage");
        cancelMessage = getArguments().getString("cancelMessage");
        position = getArguments().getInt("position");
        tag = getArguments().getString("tag");
        noMessage = getArguments().getString("noMessage");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A missing interface is reported to crash reporting and then thrown again as a
        // ClassCastException whose message names the context. Attaching fails at once instead of
        // at the first click.
        try{
            dialogFragmentButtonPressed = (DialogFragmentButtonPressed) context;
        }catch (ClassCastException e){
            ApplicationInstance.reportCrashlyticsEvent(e);
            throw new ClassCastException(context.toString() + " must implement TwoOptionDialogFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.option_dialog_fragment, container, false);
        final RelativeLayout relativeLayoutTitle = rootView.findViewById(R.id.relative_title);
        TextView titleTextView = rootView.findViewById(R.id.text_title_dialog);
        TextView messageTextView = rootView.findViewById(R.id.text_message_dialog);
        ImageView titleImage = rootView.findViewById(R.id.title_image);
        Button okButton = rootView.findViewById(R.id.button_ok);
        okButton.setText(okMessage);
        Button cancelButton = rootView.findViewById(R.id.button_cancel);
        Button noButton = rootView.findViewById(R.id.button_no);
        cancelButton.setText(cancelMessage);
        noButton.setText(noMessage);
        // cancelMessage and noMessage must not be null, because equals is called on them; only the
        // empty string hides a button.
        if (cancelMessage.equals(""))
            cancelButton.setVisibility(View.GONE);
        if (noMessage.equals(""))
            noButton.setVisibility(View.GONE);

        titleTextView.setText(title);
        messageTextView.setText(message);

        // Each button calls its callback before dismiss, so the host acts while the dialog is
        // still attached.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogFragmentButtonPressed.onOkPressed(position);
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogFragmentButtonPressed.onCancelPressed(position);
                dismiss();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogFragmentButtonPressed.onNoPressed(position);
                dismiss();
            }
        });
        // switch on tag
        switch (tag) {
            case "INTERNET_DISABLED":
                titleImage.setBackgroundResource(R.drawable.ic_signal_wifi_off_white_24dp);
                break;
            case "SESSION_COMPLETED":
                // getColor(int) on Resources is deprecated in newer APIs but still returns the
                // colour resource's value.
                relativeLayoutTitle.setBackgroundColor(getResources().getColor(R.color.colorGreen));
                titleImage.setBackgroundResource(R.drawable.ic_info_white_24dp);
                break;
            case "DISCONNECTED":
                relativeLayoutTitle.setBackgroundColor(getResources().getColor(R.color.colorOrange));
                titleImage.setBackgroundResource(R.drawable.ic_error_white_24dp);
                break;
            case "ERROR_OCCURRED":
                relativeLayoutTitle.setBackgroundColor(getResources().getColor(R.color.colorRed));
                titleImage.setBackgroundResource(R.drawable.ic_error_white_24dp);
                break;
            case "KILLED_APP":
                titleImage.setBackgroundResource(R.drawable.ic_info_white_24dp);
                break;
            case "SESSION_DELETE":
                relativeLayoutTitle.setBackgroundColor(getResources().getColor(R.color.colorOrange));
                titleImage.setBackgroundResource(R.drawable.ic_info_white_24dp);
                break;
            case "SESSION_TIMEOUT":
                relativeLayoutTitle.setBackgroundColor(getResources().getColor(R.color.colorOrange));
                titleImage.setBackgroundResource(R.drawable.ic_info_white_24dp);
                break;
            case "FINISH_SESSION":
                titleImage.setBackgroundResource(R.drawable.ic_info_white_24dp);
                break;
        }


        return rootView;
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        // For DISCONNECTED, onOkPressed also runs when the dialog is cancelled by back or an
        // outside touch. Button presses and view teardown do not pass through here.
        switch (tag) {
            case "DISCONNECTED":
                dialogFragmentButtonPressed.onOkPressed(position);
                break;
        }

        super.onCancel(dialog);
    }
}
