/*
 * Lists the targets the user has favourited, reloading them from the Privavan server on every
 * resume, and opens a detail screen for the tapped one. onResume starts the request with this
 * fragment as callback. The response replaces the adapter's contents and resizes the list, or
 * hides the spinner and reports the error. onDestroy cancels the request still held. openDetailTag
 * sends headlines with three or more underscore-separated parts to the Smartvote detail screen,
 * and all other targets to the general one.
 */
package ch.privavan.Privavan.app.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.activities.SmartvoteTargetDetailActivity;
import ch.privavan.Privavan.app.activities.TargetDetailActivity;
import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.api.target.PrivavanGetTargetsTask;
import ch.privavan.Privavan.app.helper.ListViewHelper;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.Target;
import ch.privavan.Privavan.app.ui.TargetsAdapter;

import java.util.List;

/**
 * This class loads the tags liked by the user from the Privavan server and displays them in a list.
 * Displaying liked tags by implementing the Callback interface and using api.PrivavanApi class to connect to Privavan server.
 */
public class MeTagLikesFragment extends Fragment implements PrivavanGetTargetsTask.Callback {

    private ProgressBar progress;
    private ListView targetsList;
    private TargetsAdapter targetsAdapter;

    public static final String TAG = "TAGLIKES_FRAGMENT";

    /**
     * Read only in onCreateView, so it must be set before the view is created to change the up
     * arrow.
     */
    private boolean backButtonEnabled = false;
    private Target selectedTarget;

    public void setBackButtonEnabled(final boolean enabled) {
        backButtonEnabled = enabled;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_metaglikes, container, false);
        getActivity().getActionBar().setTitle(getString(R.string.my_liked_tags));
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(backButtonEnabled);

        progress = (ProgressBar) view.findViewById(R.id.progress);
        targetsList = (ListView) view.findViewById(R.id.targets_list);
        // The spinner stays until the response hides it, on success or failure alike.
        progress.setVisibility(View.VISIBLE);
        targetsAdapter = new TargetsAdapter(getActivity());
        targetsList.setAdapter(targetsAdapter);
        targetsList.setChoiceMode(ListView.CHOICE_MODE_NONE);
        targetsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // selectedTarget and the passed target are the same object here; openDetailTag
                // reads the headline from one and the id from the other.
                selectedTarget = targetsAdapter.getItem(position);
                openDetailTag(selectedTarget);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onPrivavanGetTargetsResponse(final boolean success, final PrivavanError error, final List<Target> targets) {
        if (success) {
            progress.setVisibility(View.GONE);
            // Each resume reloads the list, so clearing first keeps earlier results from being
            // shown twice.
            targetsAdapter.clear();
            targetsAdapter.addAll(targets);
            targetsAdapter.notifyDataSetChanged();

            // Recomputes the list height from its current items after the content changes.
            ListViewHelper.setListViewHeightBasedOnChildren(targetsList);
        } else {
            // A failure hides the spinner and shows both a toast and, if the fragment is still
            // attached, the error dialog. The toast's text comes from the application context,
            // because the fragment may already be detached.
            progress.setVisibility(View.GONE);
            Toast.makeText(Manager.getContext(), Manager.getContext().getString(R.string.err_tags_load) + error.getTitle(), Toast.LENGTH_SHORT).show();
            if (getActivity() != null) {
                error.displayError(getActivity());
            }
        }
    }

    //Open the detail activity for the corresponding tag liked by the user
    private void openDetailTag(Target openTarget) {  // Open Target Detail Activity if visible to user
        // isVisible is true only while the fragment is added, not hidden, and has a view attached;
        // otherwise the tap does nothing.
        if (isVisible()) {
            if (selectedTarget.getHeadline() != null && !selectedTarget.getHeadline().isEmpty()) {
                // For example, "a_b_42_name" splits into four parts: candidateId is the
                // second-to-last part, "42", and electionId joins parts 0 to length-3, giving
                // "a_b". The last part is dropped.
                String[] idNameArray = openTarget.getHeadline().split("_");
                // One or two parts, with at most one underscore, fall through to the general
                // detail screen.
                if (idNameArray.length > 2) {   //Smart Vote Tags
                    String candidateId = idNameArray[idNameArray.length - 2];
                    String electionId = idNameArray[0];
                    // Re-joins the middle parts with "_", since election ids can themselves
                    // contain underscores.
                    for (int i = 1; i <= idNameArray.length - 3; i++) {
                        electionId += ("_" + idNameArray[i]);
                    }
                    Intent intent = new Intent(getActivity(), SmartvoteTargetDetailActivity.class);
                    intent.putExtra(Target.jsonExt("Id"), openTarget.getId());
                    intent.putExtra(Target.jsonExt("ElectionId"), electionId);
                    intent.putExtra(Target.jsonExt("CandidateId"), candidateId);
                    getActivity().startActivity(intent);
                } else {    //Other tags
                    Intent intent = new Intent(getActivity(), TargetDetailActivity.class);
                    intent.putExtra(Target.jsonExt("Id"), openTarget.getId());
                    getActivity().startActivity(intent);
                }
            } else {    //Other tags
                Intent intent = new Intent(getActivity(), TargetDetailActivity.class);
                intent.putExtra(Target.jsonExt("Id"), openTarget.getId());
                getActivity().startActivity(intent);
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new request starts on each resume and overwrites the reference, so onDestroy cancels
        // only the latest one.
        getFavorizedUserTargetsTask = PrivavanApi.INSTANCE.getFavorizedUserTargets(this);
    }

    @Override
    public void onDestroy() {
        if (getFavorizedUserTargetsTask != null) {
            getFavorizedUserTargetsTask.cancel(true);
        }
        super.onDestroy();
    }
    /**
     * Holds the most recent favourites request, assigned in onResume.
     */
    PrivavanGetTargetsTask getFavorizedUserTargetsTask = null;
}
