/*
 * An ArrayAdapter of messages that reuses MessageListRow views and tracks a set of selected
 * positions, from which it collects or removes the selected messages.
 */
package ch.privavan.Privavan.app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.model.Message;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MessagesAdapter  extends ArrayAdapter<Message> {
	
	private final Context context;
	/**
	 * Keys are list positions and only true values are stored, so the key set itself is the
	 * selection.
	 */
	private HashMap<Integer, Boolean> selection;

	public MessagesAdapter(Context context) {
		super(context, R.layout.message_list_row);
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
		
	public Set<Message> getSelectedItems() {
		Set<Message> selectedMessages = new HashSet<Message>();
		// Positions are resolved against the list at call time, so they must still match the
		// current items; the HashSet collapses any duplicate message.
		for (int pos:selection.keySet()) {
			selectedMessages.add(getItem(pos));
		}
		return selectedMessages;
	}
	
	/**
	 * The whole set is collected before removal and each message is removed by identity, so
	 * positions shifting during removal do not matter. The selection map is not cleared here.
	 */
	public void deleteSelectedItems() {
		for (Message m:getSelectedItems()) {
			remove(m);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Casting convertView to MessageListRow holds only while every recycled view came from
		// this adapter.
		MessageListRow messageListRow = convertView == null ? new MessageListRow(context) : (MessageListRow)convertView;
		messageListRow.update(getItem(position));
		
		return messageListRow;
	}
}
