/*
 * Shows the targets the user created in a list and lets them be deleted in bulk through a
 * selection mode. onResume asks PrivavanApi for the targets, and onPrivavanGetTargetsResponse
 * refills the TargetsAdapter and resizes the list. The Edit button starts an action mode, and the
 * list's multi-choice listener records checked rows in the adapter and turns the Delete button on
 * or off. Delete sends the adapter's selected set to the API and removes those rows locally at
 * once; the delete callback only reports the outcome. The shared actionMode field decides whether
 * tapping a row opens TargetDetailActivity or checks that row.
 */
package ch.privavan.Privavan.app.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.activities.TargetDetailActivity;
import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.api.target.PrivavanDeleteMultipleTargetsTask;
import ch.privavan.Privavan.app.api.target.PrivavanGetTargetsTask;
import ch.privavan.Privavan.app.helper.ListViewHelper;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.Target;
import ch.privavan.Privavan.app.ui.TargetsAdapter;

import java.util.List;
import java.util.Set;

/*
 * Fragment listing the tags created by the user
 */

public class MyTagsFragment extends Fragment implements PrivavanGetTargetsTask.Callback,
		PrivavanDeleteMultipleTargetsTask.Callback {
	public static final String TAG = "FOUND_TAGS_FRAGMENT";

	/**
	 * Read only in onCreateView, so it must be set before the view is created; a later change does
	 * not update the action bar.
	 */
	private boolean backButtonEnabled = false;
	public void setBackButtonEnabled(boolean backButtonEnabled) {this.backButtonEnabled = backButtonEnabled;}

	/**
	 * Created in onCreateView; every listener and response callback dereferences it, so they
	 * assume the view already exists.
	 */
	private TargetsAdapter tagsAdapter;

	private ListView tagsList;
	private Button editTagsButton;
	private Button deleteTagsButton;
	private ScrollView scrollView;
    private ProgressBar progress;

    /**
     * Null means no selection mode is active and row taps open details; every action-mode callback
     * below overwrites it.
     */
    private ActionMode actionMode;

	/**
	 * Kept so onDestroy can cancel them; onResume replaces the get task each time, so only the
	 * latest one is cancelled.
	 */
	PrivavanGetTargetsTask getCreatedUserTargetsTask = null;
	PrivavanDeleteMultipleTargetsTask deleteMultipleTargetsTask = null;

	View.OnClickListener onEditTagsClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button's label is the edit state: while it matches R.string.edit (ignoring case)
			// the screen is in normal mode, otherwise it is in edit mode.
			if (editTagsButton.getText().toString().equalsIgnoreCase(getResources().getString(R.string.edit))){
				editTagsButton.setText(getString(R.string.cancel));
				// A non-null actionMode makes row taps in onItemClick check rows instead of
				// opening them.
				actionMode = tagsList.startActionMode(modeCallBack);
			} else {
				editTagsButton.setText(getResources().getString(R.string.edit));
				deleteTagsButton.setEnabled(false);
				deleteTagsButton.setTextColor(getResources().getColor(R.color.purple_finds_circle));
                // The mode may already be gone, because onDestroyActionMode sets the field to
                // null.
                if(actionMode != null) {
                    actionMode.finish();
                }
                actionMode = null;
                tagsAdapter.clearSelection();
			}
		}
	};


	View.OnClickListener onDeleteTagsClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Must run before clearSelection: reversed, deleteTags would get an empty set and only
			// show the warning toast.
			deleteTags(tagsAdapter.getSelectedItems());
            tagsAdapter.deleteSelectedItems();
            tagsAdapter.clearSelection();
			deleteTagsButton.setEnabled(false);
			deleteTagsButton.setTextColor(getResources().getColor(R.color.purple_finds_circle));
            tagsAdapter.notifyDataSetChanged();
            // The Edit button still reads Cancel afterwards, so the user stays in edit mode until
            // pressing it.
            if(actionMode != null) {
                actionMode.finish();
            }
		}
	};

	/**
	 * Used only for the mode started by the Edit button; it adds no menu items and only tracks the
	 * mode in actionMode, clearing it on destroy.
	 */
	private ActionMode.Callback modeCallBack = new ActionMode.Callback() {

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			actionMode = mode;
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			actionMode = null;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            actionMode = mode;
			return true;
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_found_tags, container, false);

		getActivity().getActionBar().setTitle(getString(R.string.my_tags_title));
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(backButtonEnabled);

		progress = (ProgressBar) view.findViewById(R.id.progress);
		tagsList = (ListView) view.findViewById(R.id.found_tags_list);
		editTagsButton = (Button) view.findViewById(R.id.edit_found_tags);
		deleteTagsButton = (Button) view.findViewById(R.id.delete_found_tags);
		scrollView = (ScrollView) view.findViewById(R.id.tags_scroll_view);

		progress.setVisibility(View.VISIBLE);

		setHasOptionsMenu(true);

		editTagsButton.setOnClickListener(onEditTagsClick);
		deleteTagsButton.setOnClickListener(onDeleteTagsClick);

		// In this mode, checking a row starts the list's own action mode, which the listener below
		// handles.
		tagsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		tagsList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            // Counts the checked rows since the mode began. Example: check rows 0 and 3, then
            // uncheck 0, and the count is 1, so the title shows 1 and Delete stays enabled.
            private int nSelected = 0;
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
				// The adapter's selection, not the list's checked state, is what the Delete button
				// reads.
				tagsAdapter.setSelected(position, checked);

                if(checked) nSelected++;
                else        nSelected--;

                mode.setTitle(nSelected + " ausgewählt");
				//decide whether delete button should be activated
				if (nSelected > 0) {
					deleteTagsButton.setEnabled(true);
					deleteTagsButton.setTextColor(getResources().getColor(R.color.white));
				} else {
					deleteTagsButton.setEnabled(false);
					deleteTagsButton.setTextColor(getResources().getColor(R.color.privavan_red_logo));
				}
                actionMode = mode;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                actionMode = mode;
                return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				tagsAdapter.clearSelection();
                nSelected = 0;
                // Null lets taps open tags once the Edit button reads Edit again. While it reads
                // Cancel, taps keep checking rows.
                actionMode = editTagsButton.getText().toString().equalsIgnoreCase(getResources().getString(R.string.edit)) ? null : mode;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                actionMode = mode;
				return false;
			}
		});

		tagsAdapter = new TargetsAdapter(getActivity());
		tagsList.setAdapter(tagsAdapter);
		tagsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Example: with no mode active, tapping row 2 opens its detail; in edit mode the
				// same tap checks row 2 and fires onItemCheckedStateChanged.
				if(actionMode == null) openDetailTarget(tagsAdapter.getItem(position));
				else	tagsList.setItemChecked(position, true);
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * An empty set shows a warning and sends nothing. Otherwise the count is shown as soon as the
	 * request starts, before any response; with 3 targets the toast reads toast_mark, a space,
	 * "3", then toast_del_tag.
	 */
	private void deleteTags(Set<Target> targetSet) {
		if (targetSet.size() == 0) {
			Toast.makeText(getActivity(), getString(R.string.warn_select_tag), Toast.LENGTH_SHORT).show();
		} else {
			deleteMultipleTargetsTask = PrivavanApi.INSTANCE.deleteTargets(targetSet, this);
			Toast.makeText(getActivity(), getString(R.string.toast_mark) + " " + targetSet.size() + getString(R.string.toast_del_tag),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onPrivavanGetTargetsResponse(boolean success, PrivavanError error, List<Target> targets) {
		// Success replaces the adapter contents entirely; on failure the progress bar stays
		// visible and the old rows stay.
		if (success) {
            progress.setVisibility(View.GONE);
            tagsAdapter.clear();
            tagsAdapter.addAll(targets);
            tagsAdapter.notifyDataSetChanged();

            // Called after the refill so the helper works from the new rows.
            ListViewHelper.setListViewHeightBasedOnChildren(tagsList);

        } else {
        	// The toast uses the app context so it can be shown while the fragment is detached;
        	// the error dialog needs an attached activity.
        	Toast.makeText(Manager.getContext(), Manager.getContext().getString(R.string.tag_load_err) + error.getTitle(), Toast.LENGTH_SHORT).show();
			if(getActivity() != null){
				error.displayError(getActivity());
			}
        }
	}

	@Override 
	public void onPrivavanDeleteMultipleTargetsResponse(boolean success, PrivavanError error) {
		// The rows were already removed locally, so neither branch touches the list; the next
		// onResume reload shows the server's state.
		if (success) {
			Toast.makeText(Manager.getContext(), getString(R.string.tag_del_success), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(Manager.getContext(), getString(R.string.tag_del_fail) + error.getTitle(), Toast.LENGTH_SHORT).show();
			if(getActivity() != null){
				error.displayError(getActivity());
			}
		}
	}

	private void openDetailTarget(Target openTarget) {
		// Open Detail Activity
		Intent intent = new Intent(getActivity(), TargetDetailActivity.class);
		// Only the target id is passed, under the key built by Target.jsonExt("Id").
		intent.putExtra(Target.jsonExt("Id"), openTarget.getId());
		getActivity().startActivity(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so coming back from a detail screen reloads the list.
		getCreatedUserTargetsTask = PrivavanApi.INSTANCE.getCreatedUserTargets(this);
	}

	//CANCEL RUNNING TASKS ON DESTROY
	@Override
	public void onDestroy() {
		// Either reference can still be null if the fragment never resumed or never deleted
		// anything.
		if (getCreatedUserTargetsTask != null) {
			getCreatedUserTargetsTask.cancel(true);
		}
		if (deleteMultipleTargetsTask != null) {
			deleteMultipleTargetsTask.cancel(true);
		}
		super.onDestroy();
	}
}
