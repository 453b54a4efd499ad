/*
 * Shows a loading message in a fragment whose host activity must implement LoadingListener.
 * newInstance stores the text in the arguments. onCreateView reads it back and tells the host the
 * view is ready. The host can then show or hide the view with run and stop, and change the text
 * with setText. Those three methods use the view created in onCreateView, so they must not be
 * called before it.
 */
package com.ixrivan.imaiosecaseviewerandroid.utils;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixrivan.imaiosecaseviewerandroid.R;

public class LoadingFragment extends Fragment
{

    private TextView textViewLoading;
    private String loadingText;
    private LoadingListener callback;
    private View view;

    public static LoadingFragment newInstance(String loadingText){
        LoadingFragment loadingFragment = new LoadingFragment();

        Bundle bundle = new Bundle();
        bundle.putString("loadingText", loadingText);

        loadingFragment.setArguments(bundle);

        return loadingFragment;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        try{
            callback = (LoadingListener) context;
        }
        catch(ClassCastException e){
            // Rethrows with the host's description, so a host that does not implement
            // LoadingListener fails as soon as it attaches.
            throw new ClassCastException(context.toString() + " must implement LoadingListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's own layout parameters from XML are not applied.
        view = inflater.inflate(R.layout.loading_fragment, null);

        textViewLoading = view.findViewById(R.id.textViewLoading);

        // Falls back to the loading_label string when no text was supplied in the arguments.
        this.loadingText = getArguments().getString("loadingText", getResources().getString(R.string.loading_label));
        textViewLoading.setText(loadingText);

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Reports the touch as consumed only while the view is GONE; while it is visible,
                // the touch is not consumed.
                return v.getVisibility() == View.GONE;
            }
        });

        // Runs every time the view is created, including when it is recreated.
        callback.fragmentLoaded();

        return view;
    }

    public void setText(String text){
        this.loadingText = text;
        textViewLoading.setText(this.loadingText);
    }

    public void run(){
        if(view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public void stop(){
        if(view.getVisibility() != View.GONE) {
            view.setVisibility(View.GONE);
        }
    }

    public interface LoadingListener {
        void fragmentLoaded();
    }
}
