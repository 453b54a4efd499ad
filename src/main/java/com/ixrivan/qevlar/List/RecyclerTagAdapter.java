/*
 * Inflates one session_tag_row for each Tag in the list it is given, so the row count follows the
 * list size. The list is held by reference. Each holder keeps only the row's root view.
 */
package com.ixrivan.qevlar.List;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.qevlar.Model.Structure.Tag;
import com.ixrivan.qevlar.R;

import java.util.ArrayList;

public class RecyclerTagAdapter extends RecyclerView.Adapter {

    private static final String TAG = "RecyclerTagAdapter";

    private final LayoutInflater mInflater;

    private final ArrayList<Tag> tags;

    private final Activity activity;

    public RecyclerTagAdapter(Activity activity , ArrayList<Tag> tags){
        this.activity = activity;
        this.tags = tags;
        this.mInflater = LayoutInflater.from(activity);
    }

    /**
     * Holds just the inflated root view, with no child lookups.
     */
    public static class TagHolder extends RecyclerView.ViewHolder{

        public final View view;

        public TagHolder(View itemView) {
            super(itemView);
            view = itemView;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent supplies layout params; RecyclerView attaches the row itself, so attachToRoot
        // is false.
        View mItemView = mInflater.inflate(R.layout.session_tag_row, parent, false);
        return new TagHolder(mItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        TagHolder tagHolder = (TagHolder) holder;

    }

    @Override
    public int getItemCount() {
        // An empty list gives no rows.
        return this.tags.size();
    }

}
