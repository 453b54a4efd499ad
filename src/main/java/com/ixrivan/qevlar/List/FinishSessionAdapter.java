/*
 * A RecyclerView adapter that always shows exactly one row: the finish-session screen. The row
 * holds a finish button, two text views and a ListView. Each bind builds a
 * `ListGroupQuestionAdapter` in non-drawer mode over the same header/question list and answered-id
 * set that this adapter was given. It then calls `updateCurrentQuestionId(0)`, which writes no
 * answer and only refreshes the list.
 */
package com.ixrivan.qevlar.List;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.Model.User.SessionQuestion;
import com.ixrivan.qevlar.R;

import java.util.ArrayList;
import java.util.HashSet;

public class FinishSessionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "FinishSessionAdapter";

    private final LayoutInflater mInflater;
    private final FragmentActivity activity;
    private final int sessionId;
    /**
     * A raw list mixing `QuestionGroup` headers and `Question` rows in display order, passed
     * unchanged to the inner list adapter.
     */
    private final ArrayList listGroupAndQuestionForAdapter;
    /**
     * Ids of questions already answered; the inner adapter uses them for checked and locked icons.
     */
    private final HashSet<Integer> questionIdsAnswered;
    private ArrayList<SessionQuestion> sessionQuestions;

    public FinishSessionAdapter(FragmentActivity context, int sessionId, ArrayList listGroupAndQuestionForAdapter, HashSet<Integer> questionIdsAnswered) {
        mInflater = LayoutInflater.from(context);
        activity = context;
        this.sessionId = sessionId;
        this.listGroupAndQuestionForAdapter = listGroupAndQuestionForAdapter;
        this.questionIdsAnswered = questionIdsAnswered;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        view = mInflater.inflate(R.layout.finish_session_adapter, parent, false);
        return new FinishSessionAdapterHolder(view);
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        FinishSessionAdapterHolder recyclerViewHolder = (FinishSessionAdapterHolder) holder;
        // Reloaded from the user request on every bind for this session and kept in a field.
        sessionQuestions = ApplicationInstance.getUserRequest().getSessionQuestionFromSessionId(sessionId);

        recyclerViewHolder.buttonFinishSession.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
            }
        });

        // `false` selects non-drawer mode, so no row is highlighted as the current question and
        // the current group is never looked up.
        ListGroupQuestionAdapter listGroupQuestionAdapter = new ListGroupQuestionAdapter(activity, listGroupAndQuestionForAdapter, questionIdsAnswered, sessionId, false);
        recyclerViewHolder.lvQuestionGroupFinishSession.setAdapter(listGroupQuestionAdapter);
        // With 0 the inner adapter skips writing an answer record, sets a current id that matches
        // no question, and redraws.
        listGroupQuestionAdapter.updateCurrentQuestionId(0);
    }


    @Override
    public int getItemCount() {
        // Always one row, so `onBindViewHolder` is only called for position 0.
        return 1;
    }

    @Override
    public int getItemViewType(int postion) {
        return 0;
    }

    /**
     * Caches the views of the single row so binding does not search the layout again.
     */
    public static class FinishSessionAdapterHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView textQuestionMissing;
        public final Button buttonFinishSession;
        public TextView textQuizFinished;
        public final ListView lvQuestionGroupFinishSession;

        public FinishSessionAdapterHolder(View view_) {
            super(view_);
            view = view_;
            textQuestionMissing = (TextView) view_.findViewById(R.id.text_question_missing);
            buttonFinishSession = (Button) view_.findViewById(R.id.button_finish_quiz);
            textQuizFinished = (TextView) view_.findViewById(R.id.text_quizz_finished);
            lvQuestionGroupFinishSession = (ListView) view_.findViewById(R.id.list_group_finish);
        }
    }
}
