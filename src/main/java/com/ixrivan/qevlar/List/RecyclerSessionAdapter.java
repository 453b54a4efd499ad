/*
 * Binds Session objects into cards laid out in spanCount columns, showing the name, a start-time
 * summary, tag filters, options, a progress ring and a score percentage. Two pieces of adapter
 * state survive view recycling: expandedCells (positions whose detail lines are open) and
 * deletedCells (ids of sessions ticked in delete mode), together with isDeletedMode, which
 * setDeletedMode switches. The hosting Context must implement RecyclerSessionCallbacks. A card tap
 * either opens the session or, in delete mode, toggles the row's checkbox, whose listener updates
 * deletedCells and calls checkedChanged. Each bind fetches the session's answers from
 * ApplicationInstance.getUserRequest() and tag names from getStructureRequest().
 */
package com.ixrivan.qevlar.List;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.Model.Structure.Tag;
import com.ixrivan.qevlar.Model.User.AbstractSessionStatus;
import com.ixrivan.qevlar.Model.User.Answer;
import com.ixrivan.qevlar.Model.User.Session;
import com.ixrivan.qevlar.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecyclerSessionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The hosting screen implements these; the constructor casts the Context to this interface.
     */
    public interface RecyclerSessionCallbacks {
        void startQuestionDisplay(int bundleId, String userId, int sessionId);
        void checkedChanged();
        void sessionIsTimeOut();
    }

    protected static final String TAG = "RecyclerSessionAdapter";

    /**
     * Keyed by adapter position, so an entry refers to a slot in the grid rather than to a
     * particular session.
     */
    private final HashSet<Integer> expandedCells = new HashSet<>();

    /**
     * Keyed by session id, so a selection stays with its session however the rows are recycled or
     * moved.
     */
    private final HashSet<Integer> deletedCells = new HashSet<>();

    private boolean isDeletedMode = false;

    private final LayoutInflater mInflater;

    private final RecyclerSessionCallbacks callbacks;

    private final Context context;

    private final ArrayList<Session> sessions;

    private final int bundleId;

    /**
     * The number of grid columns, used to find the cells that share a grid row; a value of 1
     * switches the cards to flat list styling.
     */
    private final int spanCount;

    private final String userId;

    public RecyclerSessionAdapter(Context context, ArrayList<Session> sessions, int bundleId, String userId, int spanCount) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.sessions = sessions;
        this.bundleId = bundleId;
        this.userId = userId;
        // The cast throws ClassCastException at construction if the Context does not implement
        // RecyclerSessionCallbacks.
        callbacks = (RecyclerSessionCallbacks) context;
        this.spanCount = spanCount;
    }

    public static class RecyclerSessionHolder extends RecyclerView.ViewHolder {

        public final View view;
        public final ImageView imageExpand;
        public final TextView tvNameSession;
        public final TextView tvSessionInfos;
        public final TextView tvSessionFilter;
        public final TextView tvShowAnswers;
        public final TextView tvShuffle;
        public final ProgressBar progressSession;
        public final CheckBox checkBoxDeletedSession;
        public final FrameLayout frameDeletedSession;
        public final CardView cardView;
        public final View dividerSession;
        public final TextView tvScorePercentage;
        public final RelativeLayout relativeScore;
        public final View dividerView;

        /**
         * Caches every child view once per holder, so binding does not repeat the lookups.
         */
        public RecyclerSessionHolder(View itemView) {
            super(itemView);
            view = itemView;
            imageExpand = (ImageView)view.findViewById(R.id.image_expand);
            tvNameSession = (TextView)view.findViewById(R.id.tv_name_session);
            tvSessionInfos = (TextView)view.findViewById(R.id.tv_session_infos);
            tvSessionFilter = (TextView)view.findViewById(R.id.tv_session_filters);
            tvShowAnswers = (TextView)view.findViewById(R.id.tv_show_answers);
            tvShuffle = (TextView)view.findViewById(R.id.tv_shuffle);
            progressSession = (ProgressBar)view.findViewById(R.id.progress_session);
            checkBoxDeletedSession = (CheckBox)view.findViewById(R.id.checkbox_deleted_session);
            frameDeletedSession = (FrameLayout)view.findViewById(R.id.frame_deleted_session);
            cardView = (CardView)view.findViewById(R.id.card_session);
            dividerSession = view.findViewById(R.id.divider_session);
            tvScorePercentage = (TextView)view.findViewById(R.id.tv_score_percentage);
            relativeScore = (RelativeLayout)view.findViewById(R.id.relative_score);
            dividerView = view.findViewById(R.id.divider_view);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View mItemView = mInflater.inflate(R.layout.list_session_row, parent, false);
        return new RecyclerSessionHolder(mItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        final RecyclerSessionHolder recyclerSessionHolder = (RecyclerSessionHolder) holder;

        final Session session = sessions.get(position);

        // The visibility of the filter line decides whether this tap collapses or expands. The
        // position captured at bind time is the key used in expandedCells.
        recyclerSessionHolder.imageExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recyclerSessionHolder.tvSessionFilter.getVisibility() != View.GONE) {

                    recyclerSessionHolder.tvSessionFilter.setVisibility(View.GONE);
                    recyclerSessionHolder.tvShowAnswers.setVisibility(View.GONE);
                    recyclerSessionHolder.tvShuffle.setVisibility(View.GONE);

                    Animation chevronRotation = AnimationUtils.loadAnimation(context, R.anim.chevron_rotate_bottom);
                    recyclerSessionHolder.imageExpand.startAnimation(chevronRotation);

                    expandedCells.remove(position);

                    // CHECK IF THE WHOLE ROW IS COLLAPSED AND NOTIFY THE CHANGE FOR THE ROW
                    int rowNumber = position / spanCount;
                    int firstRowCell = rowNumber * spanCount;
                    int lastRowCell = firstRowCell + spanCount - 1;
                    boolean rowNotExpanded = true;

                    for (int i = firstRowCell; i <= lastRowCell; i++) {
                        if (expandedCells.contains(i)) {
                            rowNotExpanded = false;
                            break;
                        }
                    }

                    if (rowNotExpanded) {
                        notifyItemRangeChanged(firstRowCell, spanCount);
                    }
                } else {
                    recyclerSessionHolder.tvSessionFilter.setVisibility(View.VISIBLE);
                    recyclerSessionHolder.tvShowAnswers.setVisibility(View.VISIBLE);
                    recyclerSessionHolder.tvShuffle.setVisibility(View.VISIBLE);

                    Animation chevronRotation = AnimationUtils.loadAnimation(context, R.anim.chevron_rotate);
                    recyclerSessionHolder.imageExpand.startAnimation(chevronRotation);

                    // Expanding needs no notify call, because the visibility changes already
                    // trigger a relayout of this cell.
                    expandedCells.add(position);
                }
            }
        });

        // In delete mode, toggling the checkbox fires the listener attached at the end of the
        // bind, which records the selection. Outside delete mode, every status opens the session
        // with the same arguments.
        View.OnClickListener openSessionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDeletedMode) {
                    recyclerSessionHolder.checkBoxDeletedSession.setChecked(!recyclerSessionHolder.checkBoxDeletedSession.isChecked());
                } else {
                    if (session.getStatus() == AbstractSessionStatus.STATUS_TIMEOUT) {
                        callbacks.startQuestionDisplay(bundleId, userId, session.getId());
                    } else {
                        callbacks.startQuestionDisplay(bundleId, userId, session.getId());
                    }
                }
            }
        };

        // The progress ring takes its own click listener, so taps on it also open the session
        // instead of being consumed by the ring.
        recyclerSessionHolder.cardView.setOnClickListener(openSessionListener);
        recyclerSessionHolder.progressSession.setOnClickListener(openSessionListener);

        // Holders are recycled, so the expanded state is restored from expandedCells on every
        // bind. The chevron rotation is set directly, without animation.
        if (expandedCells.contains(position)) {
            recyclerSessionHolder.tvSessionFilter.setVisibility(View.VISIBLE);
            recyclerSessionHolder.tvShowAnswers.setVisibility(View.VISIBLE);
            recyclerSessionHolder.tvShuffle.setVisibility(View.VISIBLE);
            recyclerSessionHolder.imageExpand.setRotation(90);
        } else {
            recyclerSessionHolder.tvSessionFilter.setVisibility(View.GONE);
            recyclerSessionHolder.tvShowAnswers.setVisibility(View.GONE);
            recyclerSessionHolder.tvShuffle.setVisibility(View.GONE);
            recyclerSessionHolder.imageExpand.setRotation(0);
        }

        // The previous binding's listener is removed first. Otherwise restoring the checked state
        // would add or remove another session's id and call checkedChanged.
        recyclerSessionHolder.checkBoxDeletedSession.setOnCheckedChangeListener(null);
        if (deletedCells.contains(session.getId())) {
            recyclerSessionHolder.checkBoxDeletedSession.setChecked(true);
        } else {
            recyclerSessionHolder.checkBoxDeletedSession.setChecked(false);
        }

        // SET INFOS
        recyclerSessionHolder.tvNameSession.setText(session.getName());
        // getStart is in seconds. It is already a long, so the millisecond value is not
        // computed in int.
        Date date = new Date(session.getStart() * 1000);
        // The branch order matters. Yesterday is checked first, so a start on Dec 31 seen on Jan 1
        // reads as yesterday rather than taking the other-year branch. Next come other years (day,
        // month, year and time), then today (time only, e.g. "09h05 - 12" plus the questions
        // string), and finally any other day of the current year (day and month).
        Calendar calendar = Calendar.getInstance();
        Calendar calendarYesterday = Calendar.getInstance();
        calendarYesterday.add(Calendar.DAY_OF_YEAR, -1);
        Calendar startTime = Calendar.getInstance();
        startTime.setTime(date);

        if (calendarYesterday.get(Calendar.YEAR) == startTime.get(Calendar.YEAR)
                && calendarYesterday.get(Calendar.DAY_OF_YEAR) == startTime.get(Calendar.DAY_OF_YEAR)) {
            recyclerSessionHolder.tvSessionInfos.setText(context.getResources().getString(R.string.yesterday) + " - " + session.getNbQuestions() + " " + context.getString(R.string.questions));
        } else if (startTime.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)) {
            // "MMM" gives the abbreviated month name in the default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM");
            String month = dateFormat.format(startTime.getTime());
            recyclerSessionHolder.tvSessionInfos.setText(startTime.get(Calendar.DATE) + " " + month + " " + startTime.get(Calendar.YEAR) + " - " + String.format("%02d", startTime.get(Calendar.HOUR_OF_DAY)) + "h" + String.format("%02d", startTime.get(Calendar.MINUTE)) + " - " + session.getNbQuestions() + " " + context.getString(R.string.questions));
        } else if (startTime.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && startTime.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
            recyclerSessionHolder.tvSessionInfos.setText(String.format("%02d", startTime.get(Calendar.HOUR_OF_DAY)) + "h" + String.format("%02d", startTime.get(Calendar.MINUTE)) + " - " + session.getNbQuestions() + " " + context.getString(R.string.questions));
        } else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM");
            String month = dateFormat.format(startTime.getTime());
            recyclerSessionHolder.tvSessionInfos.setText(startTime.get(Calendar.DATE) + " " + month + " - " + session.getNbQuestions() + " " + context.getString(R.string.questions));
        }

        // The text stays empty if the tags string is not valid JSON. If parsing fails partway, the
        // text built so far is kept.
        String filterText = "";

        try {
            // The tags string is an object whose keys are parent tag ids, each mapping to an array
            // of value tag ids. For example, {"3":[10,11]} gives "Filters : \n" + NAME3 + ":" +
            // name10 + ", " + name11. getInt turns the numeric string key into an int.
            JSONObject tags = new JSONObject(session.getTags());
            JSONArray arrayTagsId = tags.names();
            int selectedTagId;
            Tag currentTag;

            filterText = "Filters : \n";
            if (arrayTagsId != null) {
                for (int i = 0; i < arrayTagsId.length(); i++) {

                    selectedTagId = arrayTagsId.getInt(i);
                    currentTag = ApplicationInstance.getStructureRequest().getTagFromId(selectedTagId);

                    if (currentTag != null) {
                        // The newline depends on the index, not on how many headers were written.
                        // If the first tag id is unknown, the next header still starts with a
                        // newline.
                        if (i == 0) {
                            filterText = filterText + currentTag.getName().toUpperCase() + ":";
                        } else {
                            filterText = filterText + "\n" + currentTag.getName().toUpperCase() + ":";
                        }
                    }

                    // The values are read even when the parent tag was not found, so their names
                    // still appear, just without a header.
                    JSONArray tagsValuesId = tags.getJSONArray(arrayTagsId.getString(i));

                    for (int j = 0; j < tagsValuesId.length(); j++) {

                        selectedTagId = tagsValuesId.getInt(j);
                        currentTag = ApplicationInstance.getStructureRequest().getTagFromId(selectedTagId);

                        if (currentTag != null ) {
                            // No separator follows the last index, so values read "a, b, c".
                            if (j == tagsValuesId.length() - 1) {
                                filterText = filterText + currentTag.getName();
                            } else {
                                filterText = filterText + currentTag.getName() + ", ";
                            }
                        }
                    }
                }
            }
        } catch (JSONException e1) {
            // On a JSONException the partly built filterText is still shown below.
            e1.printStackTrace();
        }

        recyclerSessionHolder.tvSessionFilter.setText(filterText);

        if (session.isShowAnswersAfterEachQuestion()) {
            recyclerSessionHolder.tvShowAnswers.setText(String.format("%s %s", context.getString(R.string.show_answers), context.getResources().getString(R.string.yes)));
        } else {
            recyclerSessionHolder.tvShowAnswers.setText(String.format("%s %s", context.getString(R.string.show_answers), context.getResources().getString(R.string.no)));
        }
        if (session.isShuffle()) {
            recyclerSessionHolder.tvShuffle.setText(String.format("%s %s",context.getString(R.string.shuffle), context.getResources().getString(R.string.yes)));
        } else {
            recyclerSessionHolder.tvShuffle.setText(String.format("%s %s",context.getString(R.string.shuffle), context.getResources().getString(R.string.no)));
        }

        // SET PROGRESS
        ArrayList<Answer> currentAnswers = ApplicationInstance.getUserRequest().getAnswersForSessionId(session.getId());

        int scoreAcc= 0;
        int answerAcc = 0;
        int progress = 0;

        for (Answer currentAnswer : currentAnswers) {
            if (currentAnswer.isAnswered()) {
                ++answerAcc;
                scoreAcc += currentAnswer.getScore();
            }
        }
        // Integer division makes the second test fail when more answers than questions are
        // recorded, and progress then stays 0. For example, 20 questions with 5 answered gives 100
        // / (20 / 5.0) = 25.
        if (answerAcc != 0 && session.getNbQuestions() / answerAcc != 0) {
            progress = (int)(100 / ((double)session.getNbQuestions() / (double)answerAcc));
        }
        // This writes the computed score back into the Session object held in the list.
        session.setScore(scoreAcc);
        if (scoreAcc != 0) {
            // The percentage is 100 / (total / score); for example, a total of 40 and a score of
            // 10 gives 100 / 4 = 25.
            recyclerSessionHolder.tvScorePercentage.setText("" + (int)(100 / ((float)session.getTotalScore() / (float)session.getScore())));
        } else {
            recyclerSessionHolder.tvScorePercentage.setText("0");
        }

        if (ApplicationInstance.getLocalAuthToken() == null) {
            // Without a local auth token the percentage is always recomputed from scoreAcc. In
            // float arithmetic a zero score gives 100 / Infinity, which casts to 0.
            recyclerSessionHolder.tvScorePercentage.setText("" + (int)(100 / ((float)session.getTotalScore() / (float)scoreAcc)));
        }

        // Completed sessions, or sessions at full progress, are green; timed-out ones are red;
        // paused ones are orange; any other status uses the default drawable with an orange
        // divider. Each branch swaps the drawable, then sets progress to 1 before restoring the
        // value, so the final setProgress is a change and the new drawable is redrawn.
        recyclerSessionHolder.progressSession.setProgress(progress);
        if (progress == 100 || session.getStatus() == AbstractSessionStatus.STATUS_COMPLETED) {
            recyclerSessionHolder.progressSession.setProgressDrawable(ContextCompat.getDrawable(ApplicationInstance.getContext(), R.drawable.circular_progress_green));
            recyclerSessionHolder.progressSession.setProgress(1);
            recyclerSessionHolder.progressSession.setMax(100);
            recyclerSessionHolder.progressSession.setProgress(progress);
            recyclerSessionHolder.dividerView.setBackgroundColor(context.getResources().getColor(R.color.colorGreen));
        } else if (session.getStatus() == AbstractSessionStatus.STATUS_TIMEOUT) {
            recyclerSessionHolder.progressSession.setProgressDrawable(ContextCompat.getDrawable(ApplicationInstance.getContext(), R.drawable.circular_progress_red));
            recyclerSessionHolder.progressSession.setProgress(1);
            recyclerSessionHolder.progressSession.setMax(100);
            recyclerSessionHolder.progressSession.setProgress(progress);
            recyclerSessionHolder.dividerView.setBackgroundColor(context.getResources().getColor(R.color.colorRed));
        } else if (session.getStatus() == AbstractSessionStatus.STATUS_PAUSED) {
            recyclerSessionHolder.progressSession.setProgressDrawable(ContextCompat.getDrawable(ApplicationInstance.getContext(), R.drawable.circular_progress_orange));
            recyclerSessionHolder.progressSession.setProgress(1);
            recyclerSessionHolder.progressSession.setMax(100);
            recyclerSessionHolder.progressSession.setProgress(progress);
            recyclerSessionHolder.dividerView.setBackgroundColor(context.getResources().getColor(R.color.colorOrange));
        } else {
            recyclerSessionHolder.progressSession.setProgressDrawable(ContextCompat.getDrawable(ApplicationInstance.getContext(), R.drawable.circular_progress));
            recyclerSessionHolder.progressSession.setProgress(1);
            recyclerSessionHolder.progressSession.setMax(100);
            recyclerSessionHolder.progressSession.setProgress(progress);
            recyclerSessionHolder.dividerView.setBackgroundColor(context.getResources().getColor(R.color.colorOrange));
        }

        // DELETE ANIMATION
        if (isDeletedMode) {
            int currentWidth = recyclerSessionHolder.frameDeletedSession.getWidth();
            int targetWidth = 96;
            if (currentWidth != targetWidth) {
                ValueAnimator anim = ValueAnimator.ofInt(currentWidth, targetWidth);
                anim.setDuration(200);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int val = (Integer) valueAnimator.getAnimatedValue();
                        // Changing the layout params alone does not resize the frame;
                        // requestLayout applies the new width on every animation frame.
                        recyclerSessionHolder.frameDeletedSession.getLayoutParams().width = val;
                        recyclerSessionHolder.frameDeletedSession.requestLayout();
                    }
                });
                anim.start();
            }
        } else {
            int currentWidth = recyclerSessionHolder.frameDeletedSession.getWidth();
            int targetWidth = 0;
            if (currentWidth != targetWidth) {
                ValueAnimator anim = ValueAnimator.ofInt(currentWidth, targetWidth);
                anim.setDuration(200);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int val = (Integer) valueAnimator.getAnimatedValue();
                        recyclerSessionHolder.frameDeletedSession.getLayoutParams().width = val;
                        recyclerSessionHolder.frameDeletedSession.requestLayout();
                    }
                });
                anim.start();
                // The checked-change listener is still null here, so unticking does not touch
                // deletedCells; setDeletedMode has already cleared them.
                recyclerSessionHolder.checkBoxDeletedSession.setChecked(false);
            }
        }
        // The listener is attached only after every setChecked call in this bind, so only user
        // taps and openSessionListener toggles reach deletedCells and checkedChanged.
        recyclerSessionHolder.checkBoxDeletedSession.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    deletedCells.add(session.getId());
                } else {
                    deletedCells.remove(session.getId());
                }
                callbacks.checkedChanged();
            }
        });

        // spanCount is final, so every holder gets the same styling and no else branch is needed
        // to undo it.
        if (spanCount == 1) {
            recyclerSessionHolder.dividerSession.setVisibility(View.VISIBLE);
            recyclerSessionHolder.cardView.setCardBackgroundColor(Color.TRANSPARENT);
            recyclerSessionHolder.cardView.setCardElevation(0);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one view type, so any recycled holder can bind any session.
        return 1;
    }

    /**
     * The adapter's list is emptied and refilled in place, so the caller's original list changes
     * too. Passing that same list object here leaves it empty, because clear runs before addAll.
     */
    public void resetSessions(ArrayList<Session> newSessionArray) {
        sessions.clear();
        sessions.addAll(newSessionArray);
        notifyDataSetChanged();
    }

    /**
     * Returns the live set of selected session ids. A later call to setDeletedMode clears it.
     */
    public HashSet<Integer> getDeletedCells() {
        return deletedCells;
    }

    /**
     * The selection is cleared on every call. A rebind happens only when the mode actually
     * changes, and it starts each visible row's width animation.
     */
    public void setDeletedMode(boolean isDeleted) {
        deletedCells.clear();
        if (isDeletedMode != isDeleted) {
            isDeletedMode = isDeleted;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return sessions.size();
    }
}
