/*
 * Shows one card per Bundle, displaying only the bundle name, with no click handling or other
 * state. The list is stored as passed, and getItemCount reads its current size.
 */
package com.ixrivan.qevlar.List;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.qevlar.Model.User.Bundle;
import com.ixrivan.qevlar.R;

import java.util.ArrayList;

public class RecyclerBundleAvailableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected static final String TAG = "RecyclerBundleAvailableAdapter";
    private final LayoutInflater mInflater;
    private final ArrayList<Bundle> bundles;


    public RecyclerBundleAvailableAdapter(Activity context, ArrayList<Bundle> bundles) {
        this.mInflater = LayoutInflater.from(context);
        this.bundles = bundles;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = mInflater.inflate(R.layout.list_bundle_available_row, parent, false);
        // Every row uses the one layout, so viewType is ignored.
        return new RecyclerBundleHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        final RecyclerBundleHolder bundleHolder = (RecyclerBundleHolder) holder;

        // The name is the only field bound; bundleCard is looked up in the holder but never used
        // here.
        final Bundle bundle = bundles.get(position);

        bundleHolder.tvBundleName.setText(bundle.getName());


    }


    @Override
    public int getItemCount() {
        return this.bundles.size();
    }


    /**
     * Caches the name text and card views once per inflated row, so binds skip findViewById.
     */
    public static class RecyclerBundleHolder extends RecyclerView.ViewHolder {

        public final View view;
        public final TextView tvBundleName;
        public final CardView bundleCard;

        public RecyclerBundleHolder(View view) {
            super(view);
            this.view = view;
            tvBundleName = view.findViewById(R.id.tv_bundle_name);
            bundleCard = view.findViewById(R.id.bundle_card);
        }
    }
}
