/*
 * Loads the user's activities from PrivavanApi once the hosting activity is created and lists them
 * through a private ArrayAdapter that draws each Action as an ActionListRow. Tapping a row opens
 * that action's target. SmartvoteTargetDetailActivity is used when the target's headline splits
 * into at least three underscore-separated parts, and TargetDetailActivity in every other case.
 * The progress bar is hidden when any response arrives, and a pending request is cancelled in
 * onDestroy.
 */
package ch.privavan.Privavan.app.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.activities.SmartvoteTargetDetailActivity;
import ch.privavan.Privavan.app.activities.TargetDetailActivity;
import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.api.activity.PrivavanGetUserActivitiesTask;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.Action;
import ch.privavan.Privavan.app.model.Target;
import ch.privavan.Privavan.app.ui.ActionListRow;

import java.util.List;

public class TimelineFragment extends Fragment implements PrivavanGetUserActivitiesTask.Callback {

	/**
	 * Reassigned on each row tap and used only inside the click handler.
	 */
	private Target selectedTarget;
	private ListView list;
	private ProgressBar progressBar;

	public static final int TARGET_DETAIL_REQUEST = 1;


	private PrivavanGetUserActivitiesTask getUserActivitiesTask = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_timeline, container, false);

		// ActionBar
		getActivity().getActionBar().setTitle(getString(R.string.timeline_title));
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);

		list = (ListView) view.findViewById(R.id.list);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Sent once per activity creation rather than on resume, so returning from a detail screen
		// does not reload the list.
		getUserActivitiesTask = PrivavanApi.INSTANCE.getActivities("100", this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onPrivavanGetUserActivitiesResponse(boolean success, PrivavanError error, List<Action> actions) {
		// Hidden in both branches, so a failed load shows an empty list with no spinner.
		progressBar.setVisibility(View.GONE);
		if(success){

			//put all Action to adapter

			final ActionsAdapter adapter = new ActionsAdapter(getActivity(), actions.toArray(new Action[actions.size()]));
			list.setAdapter(adapter);

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					selectedTarget = adapter.getItem(position).getTarget();
                    // Distinguishes smartvote targets from regular targets.
					if (selectedTarget.getHeadline() != null && !selectedTarget.getHeadline().isEmpty()) {
						// Splitting the headline with "_" as the delimiter
						// < ELECTION ID > _ < CANDIDATE ID > _ < IMAGE ID >
						// Only the election id may contain "_"
						String[] headlineParts = selectedTarget.getHeadline().split("_");
						// Example: "E_1_C7_I3" splits into [E, 1, C7, I3]; candidateId is C7 and
						// electionId is "E_1", and the image id is not used. "A_B" has two parts
						// and opens the regular detail. split drops trailing empty parts, so
						// "E_C_" also falls back.
						if (headlineParts.length > 2) {
							String candidateId = headlineParts[headlineParts.length - 2];
							String electionId = headlineParts[0];
							// Joins the parts from index 1 through length-3 back onto part 0,
							// putting back underscores that belonged to the election id.
							for (int i = 1; i <= headlineParts.length-3; i++)
								electionId += "_"+headlineParts[i];

							Intent intent = new Intent(getActivity(), SmartvoteTargetDetailActivity.class);
							intent.putExtra(Target.jsonExt("Id"), selectedTarget.getId());
                            intent.putExtra(Target.jsonExt("ElectionId"), electionId);
                            intent.putExtra(Target.jsonExt("CandidateId"), candidateId);
							getActivity().startActivity(intent);
                        } else {
                            Intent intent = new Intent(getActivity(), TargetDetailActivity.class);
                            intent.putExtra(Target.jsonExt("Id"), selectedTarget.getId());
                            getActivity().startActivity(intent);
                        }
					} else {
                        Intent intent = new Intent(getActivity(), TargetDetailActivity.class);
                        intent.putExtra(Target.jsonExt("Id"), selectedTarget.getId());
                        getActivity().startActivity(intent);
                    }
				}
			});
		}

		else{
			Toast.makeText(Manager.getContext(), getString(R.string.target_load_error) + error.getTitle(), Toast.LENGTH_SHORT).show();

			if(getActivity() != null){
				error.displayError(getActivity());
			}
		}
	}

	/**
	 * Keeps its own reference to the array and indexes it directly in getView.
	 */
	private class ActionsAdapter extends ArrayAdapter<Action>{

		private final Context context;
		private final Action[] actions;

		public ActionsAdapter(Context context, Action[] actions){
			super(context, R.layout.action_list_row, actions);
			this.context = context;
			this.actions = actions;
		}

		@Override
		public View getView(int position, View convertView, android.view.ViewGroup parent){
			// Recycled rows are cast straight back, so every row in this list has to be an
			// ActionListRow.
			ActionListRow actionListRow = (ActionListRow) ((convertView == null) ? new ActionListRow(context) : convertView);

			actionListRow.update(actions[position]);
			return actionListRow;
		}

	}

	//CANCEL USER ACTIVITIES TASK ON DESTROY
	@Override
	public void onDestroy() {
		// Null if onActivityCreated never ran.
		if (getUserActivitiesTask != null) {
			getUserActivitiesTask.cancel(true);
		}
		super.onDestroy();
	}
}
