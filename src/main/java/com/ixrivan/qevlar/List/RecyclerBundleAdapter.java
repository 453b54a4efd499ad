/*
 * Lists the user's bundles as cards and decides what a tap does. The decision uses three checks:
 * whether the bundle's files exist locally, whether it still appears in the web-service list
 * bundlesWS, and whether its stored structure timestamp is older than that list's versionDate. A
 * tap either starts SessionActivity or shows an OptionDialogFragment under a tag, handing it the
 * row position. The host sends the dialog's answer back to onOkPressed or onNoPressed, which use
 * that tag to tell update from download. A delete mode widens a checkbox frame on rows whose files
 * exist. It collects checked bundle ids in deletedCells and reports each change through
 * RecyclerBundleCallbacks, which the hosting activity must implement.
 */
package com.ixrivan.qevlar.List;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrivan.qevlar.Activity.MainActivity;
import com.ixrivan.qevlar.Activity.SessionActivity;
import com.ixrivan.qevlar.ApplicationInstance;
import com.ixrivan.qevlar.DialogFragment.OptionDialogFragment;
import com.ixrivan.qevlar.Model.User.Bundle;
import com.ixrivan.qevlar.R;
import com.ixrivan.qevlar.Utilities.Utilities;

import java.util.ArrayList;
import java.util.HashSet;

public class RecyclerBundleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected static final String TAG = "RecyclerBundleAdapter";
    private final LayoutInflater mInflater;
    private final ArrayList<Bundle> bundles;
    private final FragmentActivity context;
    private final String userId;
    /**
     * May be null; then no bundle counts as expired or out of date.
     */
    private final ArrayList<Bundle> bundlesWS;
    private final int downloadingBundle = -1;
    /**
     * This is the activity itself, cast in the constructor. A host that does not implement the
     * interface makes construction throw ClassCastException.
     */
    private final RecyclerBundleCallbacks callbacks;
    private HashSet<Integer> expandedCells = new HashSet<>();
    /**
     * Holds bundle ids, not positions, so a selection follows its bundle across recycling. It is
     * emptied by each setDeletedMode call.
     */
    private final HashSet<Integer> deletedCells = new HashSet<>();
    private boolean isDeletedMode = false;


    public RecyclerBundleAdapter(FragmentActivity context, ArrayList<Bundle> bundles, String userId, ArrayList<Bundle> bundlesWS) {
        this.context = context;
        this.bundles = bundles;
        this.mInflater = LayoutInflater.from(context);
        this.userId = userId;
        this.bundlesWS = bundlesWS;
        this.callbacks = (RecyclerBundleCallbacks) context;
    }

    /**
     * Called after every user or programmatic checkbox change made while the listener is attached,
     * so the host can, for example, update a delete action.
     */
    public interface RecyclerBundleCallbacks {
        void bundleDeletedCheckedChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = mInflater.inflate(R.layout.list_bundle_row, parent, false);
        return new RecyclerBundleHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // position is captured at bind time. The dialogs hand it back to onOkPressed and
        // onNoPressed, which index bundles with it.

        final RecyclerBundleHolder bundleHolder = (RecyclerBundleHolder) holder;

        final Bundle bundle = bundles.get(position);

        // Looks up a drawable named "i" plus the objectId. getIdentifier returns 0 when no such
        // resource exists, and then the image is not set.
        int id = context.getResources().getIdentifier("i" + bundle.getObjectId(), "drawable", context.getPackageName());
        if (id != 0) {
            bundleHolder.bundleImage.setImageDrawable(ContextCompat.getDrawable(ApplicationInstance.getContext(), id));
        }

        boolean bundleQuizIsUpToDate = true;
        boolean bundleIsExpired = false;
        if (bundlesWS != null) {
            // contains relies on Bundle's equals, so it decides which bundles count as missing
            // from the server list.
            bundleIsExpired = !bundlesWS.contains(bundle);
            for (Bundle updateBundle : bundlesWS
            ) {
                // Compares int values because == on two Integer objects compares references, not
                // numbers.
                if (bundle.getId().intValue() == updateBundle.getId().intValue()) {
                    String storedVersion = ApplicationInstance.getDatabaseStructureTimestamp(bundle.getId());                // database version found
                    // Out of date only when a stored timestamp exists and parses to less than
                    // versionDate. For example, stored "100" against versionDate 200 means an
                    // update is needed. A missing timestamp counts as up to date, and a
                    // non-numeric one makes parseInt throw NumberFormatException.
                    if (storedVersion != null && Integer.parseInt(storedVersion) < updateBundle.getVersionDate()) {
                        // need update
                        bundleQuizIsUpToDate = false;
                    }
                    break;
                }
            }
        }
        // Computed once per bind and captured by the listeners below, so it reflects the files as
        // they were at bind time.
        final boolean bundleExist = bundle.filesExist(context);

        bundleHolder.tvBundleName.setText(bundle.getName());
        // A size of 0 leaves the size out. Otherwise formatFileSize appends a readable size after
        // the question count.
        if (bundle.getSize() == 0) {
            bundleHolder.tvBundleNbQuestions.setText(bundle.getNbQuestions() + " " + context.getString(R.string.questions));
        } else {
            bundleHolder.tvBundleNbQuestions.setText(bundle.getNbQuestions() + " " + context.getString(R.string.questions) + " - " + Formatter.formatFileSize(context, bundle.getSize()));
        }


        // Final copies of these locals so the anonymous click listener can capture them.
        final Boolean finalBundleQuizIsUpToDate = bundleQuizIsUpToDate;
        final Boolean finalBundleIsExpired = bundleIsExpired;

        // click listener on bundle
        bundleHolder.bundleCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In delete mode a tap only flips the checkbox. The change listener then updates
                // deletedCells and the host.
                if (isDeletedMode) {
                    // En mode suppression, si le bundle existe, inverser l'état du check box
                    if (bundleExist) {
                        bundleHolder.checkBoxDeletedBundle.setChecked(!bundleHolder.checkBoxDeletedBundle.isChecked());
                    }
                } else {
                    // Files present, current and subscribed: the session opens directly with the
                    // bundle id, object id and user id.
                    if (bundleExist && finalBundleQuizIsUpToDate && !finalBundleIsExpired) {
                        Intent intent = new Intent(context, SessionActivity.class);
                        intent.putExtra("bundleId", bundle.getId());
                        intent.putExtra("bundleObjectId", bundle.getObjectId());
                        intent.putExtra("userId", userId);
                        context.startActivity(intent);
                    } else if (!finalBundleQuizIsUpToDate && bundleExist && !finalBundleIsExpired) {
                        if (!Utilities.isNetworkAvailable()) {
                            Intent intent = new Intent(context, SessionActivity.class);
                            intent.putExtra("bundleId", bundle.getId());
                            intent.putExtra("bundleObjectId", bundle.getObjectId());
                            intent.putExtra("userId", userId);
                            context.startActivity(intent);
                        } else {
                            final String dialogTag = "UPDATE_DIALOG";
                            OptionDialogFragment optionDialogFragment = OptionDialogFragment.newInstance(context.getString(R.string.bundle_not_up_to_date),
                                    context.getString(R.string.question_update_bundle),
                                    context.getString(R.string.yes),
                                    context.getString(android.R.string.no),
                                    position,
                                    dialogTag,
                                    context.getString(R.string.no));
                            optionDialogFragment.show(context.getSupportFragmentManager(), dialogTag);        // answered in onOkPressed() / onNoPressed()
                        }
                    } else if (finalBundleIsExpired) {
                        final String TAG = "ERROR_OCCURRED";
                        OptionDialogFragment optionDialogFragment = OptionDialogFragment.newInstance(context.getString(R.string.subscriptions),
                                context.getString(R.string.subscription_invalid),
                                context.getString(android.R.string.ok),
                                "",
                                0,
                                TAG);
                        optionDialogFragment.show(context.getSupportFragmentManager(), TAG);
                    } else {
                        // Files missing: the download dialog needs both a network and a local auth
                        // token; without a token, a subscription notice is shown instead.
                        if (Utilities.isNetworkAvailable()) {
                            if (ApplicationInstance.getLocalAuthToken() != null) {
                                final String dialogTag = "DOWNLOAD_DIALOG";

                                OptionDialogFragment optionDialogFragment = OptionDialogFragment.newInstance(context.getString(R.string.message_bundle_missing),
                                        context.getString(R.string.message_bundle_required),
                                        context.getString(R.string.download),
                                        context.getString(R.string.cancel),
                                        position,
                                        dialogTag);
                                // returns to onOkPressed() below if posButton is pressed
                                optionDialogFragment.show(context.getSupportFragmentManager(), dialogTag);
                            } else {
                                final String TAG = "SESSION_COMPLETED";
                                OptionDialogFragment optionDialogFragment = OptionDialogFragment.newInstance(context.getString(R.string.information),
                                        context.getString(R.string.subscription_required),
                                        context.getString(android.R.string.ok),
                                        "",
                                        0,
                                        TAG);
                                optionDialogFragment.show(context.getSupportFragmentManager(), TAG);
                            }
                        } else {
                            // Offline with files missing: an error dialog is shown. Its tag is not
                            // one that onOkPressed acts on, so confirming does nothing.
                            final String dialogTag = "INTERNET_DISABLED";
                            OptionDialogFragment optionDialogFragment = OptionDialogFragment.newInstance(context.getString(R.string.error),
                                    context.getString(R.string.message_internet_access_for_bundle),
                                    context.getString(android.R.string.ok),
                                    "",
                                    position,
                                    dialogTag);
                            optionDialogFragment.show(context.getSupportFragmentManager(), dialogTag);
                        }


                    }

                }
            }
        });

        // Both branches show the button and hide the progress bar; only the icon differs, play
        // when files exist and download otherwise.
        if (bundleExist) {
            bundleHolder.imageDownloadButton.setVisibility(View.VISIBLE);
            bundleHolder.progressDownloadBundle.setVisibility(View.INVISIBLE);
            bundleHolder.imageDownloadButton.setImageResource(R.drawable.ic_play_arrow_blue_24dp);
        } else {
            bundleHolder.imageDownloadButton.setVisibility(View.VISIBLE);
            bundleHolder.progressDownloadBundle.setVisibility(View.INVISIBLE);
            bundleHolder.imageDownloadButton.setImageResource(R.drawable.ic_file_download_blue_24dp);

        }

        // A recycled row still carries the previous bundle's listener, so it is detached before the
        // checkbox is set from the selection.
        bundleHolder.checkBoxDeletedBundle.setOnCheckedChangeListener(null);
        // Set while no listener is attached, so restoring the state does not change deletedCells
        // or call the host.
        bundleHolder.checkBoxDeletedBundle.setChecked(deletedCells.contains(bundle.getId()));

        // The frame widens to 96 only when in delete mode and the bundle's files exist; every
        // other row collapses to 0. Widths are pixels, and getWidth is 0 before the first layout,
        // so a new row animates from 0.
        if (isDeletedMode && bundleExist) {
            int actualWidth = bundleHolder.frameDeletedBundle.getWidth();
            if (actualWidth != 96) {
                final ValueAnimator slideAnimator = ValueAnimator.ofInt(actualWidth, 96);
                slideAnimator.setDuration(200);
                slideAnimator.setInterpolator(new DecelerateInterpolator());
                // We use an update listener which listens to each tick
                // and manually updates the width of the view
                slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer value = (Integer) animation.getAnimatedValue();
                        // The frame is resized by writing its layout width on each animation tick
                        // and requesting layout.
                        bundleHolder.frameDeletedBundle.getLayoutParams().width = value.intValue();
                        bundleHolder.frameDeletedBundle.requestLayout();
                    }
                });
                slideAnimator.start();
            }

        } else {
            int actualWidth = bundleHolder.frameDeletedBundle.getWidth();
            if (actualWidth != 0) {
                final ValueAnimator slideAnimator = ValueAnimator.ofInt(actualWidth, 0);
                slideAnimator.setDuration(200);
                slideAnimator.setInterpolator(new DecelerateInterpolator());
                // We use an update listener which listens to each tick
                // and manually updates the width of the view
                slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer value = (Integer) animation.getAnimatedValue();
                        bundleHolder.frameDeletedBundle.getLayoutParams().width = value.intValue();
                        bundleHolder.frameDeletedBundle.requestLayout();
                    }
                });
                slideAnimator.start();
                // Runs while the listener is detached, so it clears only the visible check, not
                // deletedCells.
                bundleHolder.checkBoxDeletedBundle.setChecked(false);
            }
        }

        // Attached after every programmatic setChecked in this bind, so only later changes reach
        // deletedCells and the host.
        bundleHolder.checkBoxDeletedBundle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    deletedCells.add(bundle.getId());
                } else {
                    deletedCells.remove(bundle.getId());
                }
                callbacks.bundleDeletedCheckedChanged();
            }
        });
    }

    /**
     * Acts only while an update or download dialog is still found by tag. It then opens or creates
     * the structure database for the bundle at position and shows loading progress. Position must
     * still index the same bundle as when the dialog was shown.
     */
    public void onOkPressed(int position) {
        final String UPDATE_DIALOG = "UPDATE_DIALOG";
        final String DOWNLOAD_DIALOG = "DOWNLOAD_DIALOG";
        if (context.getSupportFragmentManager().findFragmentByTag(UPDATE_DIALOG) != null || context.getSupportFragmentManager().findFragmentByTag(DOWNLOAD_DIALOG) != null) {
            // download or update the bundle database
            ApplicationInstance.openOrCreateStructureDB(bundles.get(position).getName(), bundles.get(position).getId(), bundles.get(position).getObjectId());
            MainActivity.setLoadingProgress();
        }
    }

    /**
     * Only the update dialog's no does anything: it opens the session with the bundle's existing
     * data.
     */
    public void onNoPressed(int position) {
        if (context.getSupportFragmentManager().findFragmentByTag("UPDATE_DIALOG") != null) {
            Intent intent = new Intent(context, SessionActivity.class);
            intent.putExtra("bundleId", bundles.get(position).getId());
            intent.putExtra("bundleObjectId", bundles.get(position).getObjectId());
            intent.putExtra("userId", userId);
            context.startActivity(intent);
        }
    }

    public void onCancelPressed(int position) {
        // nothing to do on cancel
    }


    @Override
    public int getItemCount() {
        return this.bundles.size();
    }

    /**
     * Always empties the selection. Rows are rebound only when the mode actually changes, which
     * runs the width animations in onBindViewHolder.
     */
    public void setDeletedMode(boolean deletedmode) {
        this.deletedCells.clear();
        if (this.isDeletedMode != deletedmode) {
            this.isDeletedMode = deletedmode;
            notifyDataSetChanged();
        }

    }

    /**
     * Returns the live set, not a copy, so it changes as checkboxes change.
     */
    public HashSet<Integer> getDeletedCells() {
        return this.deletedCells;
    }


    public static class RecyclerBundleHolder extends RecyclerView.ViewHolder {

        public final View view;
        public final TextView tvBundleName;
        public final TextView tvBundleNbQuestions;
        public final CardView bundleCard;
        public final ImageView imageDownloadButton;
        public final ProgressBar progressDownloadBundle;
        public final CheckBox checkBoxDeletedBundle;
        public final FrameLayout frameDeletedBundle;
        public final ImageView bundleImage;

        public RecyclerBundleHolder(View view) {
            super(view);
            this.view = view;
            tvBundleName = view.findViewById(R.id.tv_bundle_name);
            tvBundleNbQuestions = view.findViewById(R.id.tv_bundle_nb_questions);
            bundleCard = view.findViewById(R.id.bundle_card);
            imageDownloadButton = view.findViewById(R.id.imageDownloadButton);
            progressDownloadBundle = view.findViewById(R.id.progressDownloadBundle);
            checkBoxDeletedBundle = view.findViewById(R.id.checkbox_deleted_bundle);
            frameDeletedBundle = view.findViewById(R.id.frame_deleted_bundle);
            bundleImage = view.findViewById(R.id.bundle_image);
        }
    }
}
