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
import ch.privavan.Privavan.app.activities.MessageDetailActivity;
import ch.privavan.Privavan.app.activities.TargetDetailActivity;
import ch.privavan.Privavan.app.activities.WelcomeActivity;
import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.api.message.PrivavanDeleteMultipleMessagesTask;
import ch.privavan.Privavan.app.api.message.PrivavanGetMessagesTask;
import ch.privavan.Privavan.app.api.message.PrivavanUpdateMessageTask;
import ch.privavan.Privavan.app.helper.ListViewHelper;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.Message;
import ch.privavan.Privavan.app.model.Target;
import ch.privavan.Privavan.app.ui.MessagesAdapter;

import java.util.ArrayList;
import java.util.Set;

public class MessagesFragment extends Fragment implements PrivavanGetMessagesTask.Callback,
        PrivavanDeleteMultipleMessagesTask.Callback, PrivavanUpdateMessageTask.Callback {
    public static final String TAG = "MESSAGES_FRAGMENT";
    private ProgressBar progress;
    private ListView messagesList;
    private ScrollView scrollView;
    private Button editMitteilungen, deleteMitteilungen;
    /**
     * This holds the message last tapped. The read-status response updates and opens this message.
     */
    private Message selectedMessage;
    private boolean backButtonEnabled = false;

    PrivavanGetMessagesTask getUserMessagesTask = null;
    PrivavanDeleteMultipleMessagesTask deleteMultipleMessagesTask = null;
    PrivavanUpdateMessageTask updateMessageTask = null;
    private MessagesAdapter messagesAdapter;
    private ActionMode actionMode;


    /**
     * This must be set before onCreateView, because the value is read only there.
     */
    public void setBackButtonEnabled(boolean backButtonEnabled) {
        this.backButtonEnabled = backButtonEnabled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_messages, container, false);

        //init the toolbar icons
        getActivity().getActionBar().setTitle(getString(R.string.messages_title));
        getActivity().getActionBar().setDisplayHomeAsUpEnabled(backButtonEnabled);

        progress = (ProgressBar) view.findViewById(R.id.progress);
        messagesList = (ListView) view.findViewById(R.id.messages_list);

        editMitteilungen = (Button) view.findViewById(R.id.edit_mitteilungen);
        deleteMitteilungen = (Button) view.findViewById(R.id.delete_mitteilungen);


        scrollView = (ScrollView) view.findViewById(R.id.messages_scroll_view);

        progress.setVisibility(View.VISIBLE);

        setHasOptionsMenu(true);

        editMitteilungen.setOnClickListener(onEditMitteilungenClick);

        deleteMitteilungen.setOnClickListener(onDeleteMitteilungenClick);

        // In this mode a long press starts selection through the listener below.
        messagesList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        messagesList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {


            // This counts the rows currently checked. It drives the delete button state and the
            // action mode title, and it is reset when the mode ends.
            private int nSelected = 0;

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                                  boolean checked) {
                messagesAdapter.setSelected(position, checked);
                // Keep track of the number of checked items
                if (checked) {
                    nSelected++;
                } else {
                    nSelected--;
                }

                // Set the CAB title according to total checked items
                mode.setTitle(nSelected + " " + "ausgewählt");
                // The delete button is enabled and shown white only while at least one row is
                // checked.
                if (nSelected > 0) {
                    deleteMitteilungen.setEnabled(true);
                    deleteMitteilungen.setTextColor(
                            getResources().
                                    getColor(R.color.white));
                } else {
                    deleteMitteilungen.setEnabled(false);
                    deleteMitteilungen.setTextColor(
                            getResources().
                                    getColor(R.color.purple_finds_circle));
                }
                actionMode = mode;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // No action items are handled, so returning false leaves clicks unconsumed.
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                actionMode = mode;
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                messagesAdapter.clearSelection();
                nSelected = 0;
                // Once the Edit button reads Edit again, clearing this lets taps open messages.
                // While it still reads Cancel, taps keep checking rows.
                actionMode = editMitteilungen.getText().toString().equalsIgnoreCase(getResources().getString(R.string.edit)) ? null : mode;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                actionMode = mode;
                // Returning false signals that the menu was not changed.
                return false;
            }
        });
        messagesAdapter = new MessagesAdapter(getActivity());
        messagesList.setAdapter(messagesAdapter);
        messagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // A null actionMode means edit mode is off, so a tap opens the message. While
                // selecting, a tap checks the row instead.
                if (actionMode == null) {
                    selectedMessage = messagesAdapter.getItem(position);
                    // Unread messages are first marked read on the server. The detail screen opens
                    // only from onPrivavanUpdateMessageResponse, and only if that call succeeds.
                    if (selectedMessage.getMessageStatus() == Message.MessageStatus.NEW)
                        sendReadMessageToServer(selectedMessage);
                    else
                        openDetailMessage(selectedMessage);
                } else {
                    messagesList.setItemChecked(position, true);
                }
            }
        });

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // logic is implemented in the onResume().

    }


    private ActionMode.Callback modeCallBack = new ActionMode.Callback() {


        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing this lets taps open messages again.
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


    View.OnClickListener onEditMitteilungenClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The button's own label holds the mode. Showing R.string.edit means edit mode is off,
            // and clicking it starts selection.
            if (editMitteilungen.getText().toString().equalsIgnoreCase(getResources().getString(R.string.edit))) {
                editMitteilungen.setText(getResources().getString(R.string.cancel));

                actionMode = messagesList.startActionMode(modeCallBack);

            } else {
                editMitteilungen.setText(getResources().getString(R.string.edit));

                deleteMitteilungen.setEnabled(false);
                deleteMitteilungen.setTextColor(getResources().getColor(R.color.purple_finds_circle));
                // Ending the action mode also resets the list's checked state.
                if (actionMode != null)
                    actionMode.finish();
                actionMode = null;
                messagesAdapter.clearSelection();
            }
        }
    };

    View.OnClickListener onDeleteMitteilungenClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The server delete is started before the local list is changed. The rows are removed
            // locally whether or not the server call later succeeds.
            deleteMessages(messagesAdapter.getSelectedItems());
            messagesAdapter.deleteSelectedItems();
            messagesAdapter.clearSelection();
            deleteMitteilungen.setEnabled(false);
            deleteMitteilungen.setTextColor(getResources().getColor(R.color.purple_finds_circle));
            messagesAdapter.notifyDataSetChanged();

            // The badge is recounted from the rows left in the adapter, not from the server.
            int numNewMessages = 0;
            for (int j = 0; j < messagesAdapter.getCount(); j++) {
                if (messagesAdapter.getItem(j).getMessageStatus() == Message.MessageStatus.NEW) {
                    numNewMessages++;
                }
            }
            if (actionMode != null)
                actionMode.finish();

            // The badge count is stored as a string, for example "3".
            Manager.getPreferences().putString("BADGE_NUMBER", numNewMessages + "");
            ((WelcomeActivity) getActivity()).updateBadgeNumber();
        }
    };


    /**
     * Deletes the selected messages on the Privavan server.
     */
    private void deleteMessages(Set<Message> messages) {
        // An empty selection only shows a warning and sends no request.
        if (messages.size() == 0) {
            Toast.makeText(getActivity(), getResources().getString(R.string.warn_select_message), Toast.LENGTH_SHORT).show();
        } else {

            deleteMultipleMessagesTask = PrivavanApi.INSTANCE.deleteMessages(messages, this);

            Toast.makeText(getActivity(), getResources().getString(R.string.toast_delete) +
                    messages.size() + getResources().getString(R.string.toast_message), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Handles the callback from the PrivavanGetMessagesTask.
     *
     * @param success  The success of the request.
     * @param error    The error message if there was an error.
     * @param messages The result of the request.
     */
    @Override
    public void onPrivavanGetMessagesResponse(boolean success, PrivavanError error, ArrayList<Message> messages) {
        if (success) {
            progress.setVisibility(View.GONE);
            // The adapter is cleared first, so each reload replaces the list instead of appending
            // to it.
            messagesAdapter.clear();
            for (int i = 0; i < messages.size(); i++) {
                // Server titles are matched by German keywords and rewritten to localized strings.
                // The body is cut at the first word "hat" and a localized ending is appended. For
                // example, "X hat dein Bild geliked" keeps "X " plus msg_body_liked.
                if (messages.get(i).getTitle().matches("(.*)geliked(.*)")) {
                    messages.get(i).setTitle(getString(R.string.msg_title_liked));
                    String[] parts = messages.get(i).getMessageBody().split("(?<= )hat ");
                    messages.get(i).setMessageBody(parts[0].concat(getString(R.string.msg_body_liked)));
                }

                // This check runs on the title left by the step above, so it sees the rewritten
                // title when the liked rule matched.
                if (messages.get(i).getTitle().matches("(.*)kommentiert(.*)")) {
                    messages.get(i).setTitle(getString(R.string.msg_title_commented));
                    String[] parts = messages.get(i).getMessageBody().split("(?<= )hat ");
                    messages.get(i).setMessageBody(parts[0].concat(getString(R.string.msg_body_commented)));
                }

                // Only the second space-separated word of the title is kept. For example, "A B C"
                // becomes msg_title_message + " B" and "C" is dropped. A title without a second
                // word becomes msg_title_message alone.
                if (messages.get(i).getTitle().matches("(.*)Nachricht(.*)")) {
                    String[] parts = messages.get(i).getTitle().split(" ");
                    messages.get(i).setTitle(getString(R.string.msg_title_message) + (parts.length > 1 ? " " + parts[1] : ""));
                }

            }

            messagesAdapter.addAll(messages);
            messagesAdapter.notifyDataSetChanged();

            // The list height is recomputed after the data changes so that every row is laid out.
            ListViewHelper.setListViewHeightBasedOnChildren(messagesList);

            int numNewMessages = 0;
            for (int j = 0; j < messages.size(); j++) {
                if (messages.get(j).getMessageStatus() == Message.MessageStatus.NEW) {
                    numNewMessages++;
                }
            }

            Manager.getPreferences().putString("BADGE_NUMBER", numNewMessages + "");
            ((WelcomeActivity) getActivity()).updateBadgeNumber();

        } else {
            // The application context is used because the fragment may already be detached when
            // the response arrives. The error dialog is shown only while an activity is attached.
            Toast.makeText(Manager.getContext(), getResources().getString(R.string.msg_receive_err) + error.getTitle(),
                    Toast.LENGTH_SHORT).show();
            if (getActivity() != null) {
                error.displayError(getActivity());
            }
        }
    }

    @Override
    public void onPrivavanDeleteMultipleMessageResponse(boolean success, PrivavanError error) {
        if (success)
            Toast.makeText(Manager.getContext(), getResources().getString(R.string.msg_del_success),
                    Toast.LENGTH_SHORT).show();
        else {
            Toast.makeText(Manager.getContext(), getResources().getString(R.string.msg_del_fail) + error.getTitle(),
                    Toast.LENGTH_SHORT).show();
            if (getActivity() != null) {
                error.displayError(getActivity());
            }
        }
    }

    @Override
    public void onPrivavanUpdateMessageResponse(boolean success, PrivavanError error) {
        if (success) {
            Toast.makeText(Manager.getContext(), getResources().getString(R.string.msg_mark_read),
                    Toast.LENGTH_SHORT).show();
            // The response can arrive after the fragment is hidden. In that case the local status
            // stays NEW and no detail screen opens.
            if (isVisible()) {
                // update status to read
                selectedMessage.setMessageStatus(Message.MessageStatus.READ);
                messagesAdapter.notifyDataSetChanged();
                //go to detail
                openDetailMessage(selectedMessage);
            }
        } else {
            if (getActivity() != null) {
                error.displayError(getActivity());
            }

        }
    }

    private void sendReadMessageToServer(Message readMessage) {
        updateMessageTask = PrivavanApi.INSTANCE.updateMessageStatusToRead(
                readMessage.getReceiverId(), readMessage.getId(), this);
    }

    private void openDetailMessage(Message openMessage) {
        if (isVisible()) {
            // This routing works only because the response handler replaced liked and commented
            // titles with these resource strings. A raw server title never matches here, so it
            // opens the generic message detail.
            if (openMessage.getTitle().equals(getResources().getString(R.string.msg_title_liked)) ||
                    openMessage.getTitle().equals(getResources().getString(R.string.msg_title_commented))) {

                Intent intent = new Intent(getActivity(), TargetDetailActivity.class);
                // For liked and commented messages, the message link is passed as the target id.
                intent.putExtra(Target.jsonExt("Id"), openMessage.getLink());
                getActivity().startActivity(intent);
            } else {
                Intent detailMessage = new Intent(getActivity(), MessageDetailActivity.class);
                detailMessage.putExtra("MessageJSON", openMessage.toJSON());
                getActivity().startActivity(detailMessage);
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
        // Messages are fetched again on every resume, so returning from a detail screen shows the
        // updated read states. A fetch still pending from an earlier resume is cancelled, so
        // onDestroy can cancel the one left.
        if (getUserMessagesTask != null) {
            getUserMessagesTask.cancel(true);
        }
        getUserMessagesTask = PrivavanApi.INSTANCE.getUserMessages(this);
    }


    /**
     * Any request still pending is cancelled when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        if (getUserMessagesTask != null) {
            // Cancel our request.
            getUserMessagesTask.cancel(true);
        }

        if (deleteMultipleMessagesTask != null) {
            deleteMultipleMessagesTask.cancel(true);
        }

        if (updateMessageTask != null) {
            updateMessageTask.cancel(true);
        }
        super.onDestroy();
    }
}
