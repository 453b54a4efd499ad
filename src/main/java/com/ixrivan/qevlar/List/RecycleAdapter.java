/*
 * The outer RecyclerView adapter for question pages, with one row per element of
 * `groupsQuestions`. Each element is either an `ArrayList<Question>` for a page of grouped
 * questions or a single `Question`, which is wrapped in a one-item list. Binding a row gives it a
 * vertical nested RecyclerView backed by a new `RecycleSinglePageAdapter`, and keeps that inner
 * adapter in `adapter`. The `notifySingle*` methods forward to it. On screens narrower or shorter
 * than the tablet dimension, an inner scroll listener tells the host through
 * `AdapterScrollRecycler` whether the list is at an edge.
 */
package com.ixrivan.qevlar.List;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.qevlar.Model.Structure.Question;
import com.ixrivan.qevlar.R;

import java.util.ArrayList;
import java.util.HashSet;

public class RecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "RecycleAdapter";

    private final LayoutInflater mInflater;
    private final FragmentActivity activity;
    private final ArrayList groupsQuestions;
    /**
     * Inner adapter of the most recently bound row; it is null until the first bind, so the
     * `notifySingle*` methods need a bind first.
     */
    private RecycleSinglePageAdapter adapter;
    private final int sessionId;
    private final int nbQuestions;
    private final AdapterScrollRecycler callbacks;
    private final ArrayList listGroupAndQuestionForAdapter;
    private final HashSet<Integer> questionIdsAnswered;
    private final ArrayList<Integer> questionIdsShowAnswer;
    private final String userId;
    private int scroll;

    public RecycleAdapter(FragmentActivity context, ArrayList groupsQuestionsParam, int sessionId, int nbQuestions, ArrayList listGroupAndQuestionForAdapter, HashSet<Integer> questionIdsAnswered,
                          ArrayList<Integer> questionIdsShowAnswer, String userId) {
        mInflater = LayoutInflater.from(context);
        activity = context;
        groupsQuestions = groupsQuestionsParam;
        this.sessionId = sessionId;
        this.nbQuestions = nbQuestions;
        // The activity must implement `AdapterScrollRecycler`, or construction throws a
        // ClassCastException.
        callbacks = (AdapterScrollRecycler) context;
        this.listGroupAndQuestionForAdapter = listGroupAndQuestionForAdapter;
        this.questionIdsAnswered = questionIdsAnswered;
        this.questionIdsShowAnswer = questionIdsShowAnswer;
        this.userId = userId;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        view = mInflater.inflate(R.layout.list_recycler_row, parent, false);
        return new SinglePageHolder(view);
    }


    /**
     * Targets the last bound page, which under recycling need not be the one on screen.
     */
    public void notifySingleItemInserted(int position) {
        adapter.notifyItemInserted(position);
    }

    public void notifySingleItemChanged(int position) {
        adapter.notifyItemChanged(position);
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Always true, since `getItemViewType` returns 0 for every position.
        if (holder.getItemViewType() == 0) {
            scroll = 0;
            SinglePageHolder recyclerViewHolder = (SinglePageHolder) holder;

            // Every bind gets a fresh layout manager, so a recycled holder does not keep the old
            // page's layout state.
            LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
            recyclerViewHolder.recyclerViewSinglePage.setLayoutManager(layoutManager);
            // A list element becomes the page as is; a lone `Question` is wrapped, e.g. element Q7
            // becomes the page [Q7].
            if (groupsQuestions.get(position) instanceof ArrayList) {
                adapter = new RecycleSinglePageAdapter(activity, (ArrayList<Question>) groupsQuestions.get(position), sessionId, questionIdsShowAnswer, userId);
            } else {
                ArrayList<Question> questionAlone = new ArrayList<Question>();
                questionAlone.add((Question) groupsQuestions.get(position));
                adapter = new RecycleSinglePageAdapter(activity, questionAlone, sessionId, questionIdsShowAnswer, userId);
            }

            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // Scroll position is reported only on screens smaller than a tablet
            if (metrics.widthPixels < activity.getResources().getDimension(R.dimen.screentablet) || metrics.heightPixels < activity.getResources().getDimension(R.dimen.screentablet)) {
                // Old listeners are cleared first so a recycled holder does not pile up listeners
                // that report twice.
                recyclerViewHolder.recyclerViewSinglePage.clearOnScrollListeners();
                recyclerViewHolder.recyclerViewSinglePage.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // Reports false only when the list can scroll both up and down (mid-list),
                        // and true at either edge or when it cannot scroll at all.
                        if (recyclerView.canScrollVertically(-1) && recyclerView.canScrollVertically(1)) {
                            callbacks.scrollChanged(false);
                        } else
                            callbacks.scrollChanged(true);
                    }
                });
            }
            recyclerViewHolder.recyclerViewSinglePage.setAdapter(adapter);

        }

    }


    @Override
    public int getItemCount() {
        // One page per element, so the page count equals the number of groups and lone questions.
        return groupsQuestions.size();
    }

    @Override
    public int getItemViewType(int postion) {
        return 0;
    }

    public static class SinglePageHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final RecyclerView recyclerViewSinglePage;

        public SinglePageHolder(View view_) {
            super(view_);
            view = view_;
            recyclerViewSinglePage = (RecyclerView) view_.findViewById(R.id.recycler_view_single_page);
        }
    }

    /**
     * Implemented by the host activity, which gets `isScrollAtEnd` true whenever the inner page is
     * at an edge or cannot scroll.
     */
    public interface AdapterScrollRecycler {
        void scrollChanged(boolean isScrollAtEnd);
    }




}
