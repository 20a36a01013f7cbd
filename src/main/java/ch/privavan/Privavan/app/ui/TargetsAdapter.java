/*
 * An ArrayAdapter of targets that reuses TargetListRow views and tracks a set of selected
 * positions, from which it collects or removes the selected targets.
 */
package ch.privavan.Privavan.app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.model.Target;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class TargetsAdapter extends ArrayAdapter<Target> {
	
	private final Context context;
	/**
	 * Keys are list positions and only true values are stored, so the key set itself is the
	 * selection.
	 */
	private HashMap<Integer, Boolean> selection;

	public TargetsAdapter(Context context) {
		super(context, R.layout.target_list_row);
		this.context = context;
		selection = new HashMap<Integer, Boolean>();
	}
	
	public void setSelected(int position, boolean value) {
		if (value) {
			selection.put(position, value);
		} else {
			if (selection.get(position) != null) {
				selection.remove(position);
			}
		}
	}
	
	public void clearSelection() {
		selection = new HashMap<Integer, Boolean>();
	}
		
	public Set<Target> getSelectedItems() {
		Set<Target> selectedTargets = new HashSet<Target>();
		// Positions are resolved against the list at call time, so they must still match the
		// current items; the HashSet collapses any duplicate target.
		for (int pos:selection.keySet()) {
			selectedTargets.add(getItem(pos));
		}
		return selectedTargets;
	}
	
	/**
	 * The whole set is collected before removal and each target is removed by identity, so
	 * positions shifting during removal do not matter; the selection map is left unchanged.
	 */
	public void deleteSelectedItems() {
		for (Target t:getSelectedItems()) {
			remove(t);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Casting convertView to TargetListRow holds only while every recycled view came from this
		// adapter.
		TargetListRow targetListRow = convertView == null ? new TargetListRow(context) : (TargetListRow)convertView;
		targetListRow.update(getItem(position));
		
		return targetListRow;
	}
}
