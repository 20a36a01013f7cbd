/*
 * Exercises the messages screen, the message detail and send screens, and MessagesAdapter against
 * the backend. receiverWithTitledMessages registers a receiver and a sender, posts the messages as
 * the sender, then signs the receiver back in, so the order of sign-ins matters. openMessages
 * starts WelcomeActivity with the extras a message push uses and waits for a given row count.
 * backendMessages reads the signed-in user's messages straight from the API, so read marks and
 * deletions are checked apart from the UI. The tests also cover multi-delete in edit mode,
 * long-press selection, an answer that arrives after the screen was left, and recycled rows.
 */
package ch.privavan.Privavan.app.fragments;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.TagsTestData;
import ch.privavan.Privavan.app.TestSupport;
import ch.privavan.Privavan.app.activities.MessageDetailActivity;
import ch.privavan.Privavan.app.activities.SendMessageActivity;
import ch.privavan.Privavan.app.activities.WelcomeActivity;
import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.api.message.PrivavanGetMessagesTask;
import ch.privavan.Privavan.app.api.message.PrivavanPostMessageTask;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.Message;
import ch.privavan.Privavan.app.model.User;
import ch.privavan.Privavan.app.ui.MessagesAdapter;

import org.apache.http.client.methods.HttpDelete;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesFragmentTest {

    /** Registers a receiver, sends it the given texts from another user and signs the receiver in. */
    private static void receiverWithMessages(String... texts) {
        receiverWithTitledMessages("Hello", texts);
    }

    /** The same with the given title on every message. */
    private static void receiverWithTitledMessages(String title, String... texts) {
        // The receiver signs in first only so that myId can report its id.
        String receiver = TestSupport.newUser("rcv");
        TestSupport.signIn(receiver);
        String receiverId = TagsTestData.myId();
        TestSupport.signIn(TestSupport.newUser("snd"));
        String senderId = TagsTestData.myId();
        // A one-element array lets the anonymous callback increment the count.
        final int[] sent = {0};
        for (String text : texts) {
            Message message = new Message();
            message.setSenderId(senderId);
            message.setReceiverId(receiverId);
            message.setTitle(title);
            message.setMessageBody(text);
            message.setLink("");
            message.setDeliveryStatus(Message.DeliveryStatus.SENT);
            new PrivavanPostMessageTask(new PrivavanPostMessageTask.Callback() {
                @Override
                public void onPrivavanPostMessageResponse(boolean success, PrivavanError error) {
                    // Only successful posts are counted, so if any post fails the count never
                    // reaches texts.length.
                    if (success) sent[0]++;
                }
            }).execute(message);
        }
        // All posts run asynchronously, so the test waits until every one has reported success
        // before switching users.
        TestSupport.idleUntil(() -> sent[0] == texts.length);
        // Signs the receiver back in, so the screens opened afterwards show the receiver's inbox.
        TestSupport.signIn(receiver);
    }

    /** Opens the messages screen the way a message push does and waits for its rows. */
    private static ListView openMessages(WelcomeActivity[] holder, int rows) {
        Intent intent = new Intent(Manager.getContext(), WelcomeActivity.class);
        // The same extras a message push puts on the intent, so the screen opens straight on the
        // messages fragment.
        intent.putExtra(WelcomeActivity.OPEN_FRAGMENT_REQUEST, "MessageFragment");
        intent.putExtra("Source", "MeFragment");
        ActivityController<WelcomeActivity> controller =
                Robolectric.buildActivity(WelcomeActivity.class, intent).create().start().postCreate(null);
        // As on a device, the first frame (which builds the action bar menu and its badge) comes
        // before the server answers the list request that resuming starts.
        controller.visible();
        // Lets the first frame's work run before resume starts the list request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Resuming starts the list request, and holder passes the activity back to the caller.
        holder[0] = controller.resume().get();
        ListView list = (ListView) holder[0].findViewById(R.id.messages_list);
        // Waits for the exact row count, so the caller always sees the list after the server has
        // answered.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    private static ArrayList<Message> backendMessages() {
        // The reference stays null until the callback stores a list.
        final AtomicReference<ArrayList<Message>> result = new AtomicReference<>();
        PrivavanApi.INSTANCE.getUserMessages(new PrivavanGetMessagesTask.Callback() {
            @Override
            public void onPrivavanGetMessagesResponse(boolean success, PrivavanError error, ArrayList<Message> messages) {
                // The list is stored whatever success says, so the wait below ends as soon as a
                // non-null list arrives.
                result.set(messages);
            }
        });
        TestSupport.idleUntil(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void listsMessagesAndMarksATappedOneRead() {
        receiverWithMessages("first", "second");
        WelcomeActivity[] welcome = new WelcomeActivity[1];
        ListView list = openMessages(welcome, 2);
        // Both messages are new, and the stored badge is expected to read "2".
        assertEquals("2", Manager.getPreferences().getString("BADGE_NUMBER", ""));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The start of the detail screen is polled for, since it may come only after background
        // work.
        TestSupport.idleUntil(() -> shadowOf(welcome[0]).peekNextStartedActivity() != null);

        Intent detail = shadowOf(welcome[0]).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The opened message is rebuilt from the JSON extra to learn its id.
        Message opened = new Message(jsonOf(detail));
        // Only the tapped message should be READ on the backend, and every other one should still
        // be NEW.
        for (Message m : backendMessages()) {
            assertEquals(m.getId().equals(opened.getId()) ? Message.MessageStatus.READ : Message.MessageStatus.NEW,
                    m.getMessageStatus());
        }

        // The detail screen shows the message and replies to its sender.
        MessageDetailActivity shown = Robolectric.buildActivity(MessageDetailActivity.class, detail).setup().get();
        assertEquals(opened.getMessageBody(), ((TextView) shown.findViewById(R.id.message_body)).getText().toString());
        shown.findViewById(R.id.reply_message).performClick();
        Intent reply = shadowOf(shown).getNextStartedActivity();
        assertEquals(SendMessageActivity.class.getName(), reply.getComponent().getClassName());
        // The reply is addressed to the message's sender through the User id extra.
        assertEquals(opened.getSenderId(), reply.getStringExtra(User.jsonExt("Id")));
    }

    @Test
    public void detailOpenedWithoutAMessageOffersNoReply() {
        // Built with no extras at all, so there is no message to reply to.
        MessageDetailActivity shown = Robolectric.buildActivity(MessageDetailActivity.class).setup().get();

        assertFalse(shown.findViewById(R.id.reply_message).isEnabled());
    }

    @Test
    public void deletesSeveralMessagesAtOnce() throws InterruptedException {
        receiverWithMessages("one", "two", "three");
        WelcomeActivity[] welcome = new WelcomeActivity[1];
        ListView list = openMessages(welcome, 3);

        // Edit mode makes row taps check rows instead of opening them.
        welcome[0].findViewById(R.id.edit_mitteilungen).performClick();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The row to keep is captured before the delete, since positions shift once rows are
        // removed.
        Message kept = (Message) list.getAdapter().getItem(2);
        welcome[0].findViewById(R.id.delete_mitteilungen).performClick();

        // The list is expected to shrink at once, while the backend is checked below.
        assertEquals(1, list.getAdapter().getCount());
        // The badge is expected to match the single row left.
        assertEquals("1", Manager.getPreferences().getString("BADGE_NUMBER", ""));
        ArrayList<Message> left = backendMessages();
        // Polls up to 50 times, 100 ms apart (about 5 seconds), because the deletions may reach
        // the backend after the list has updated.
        for (int i = 0; i < 50 && left.size() != 1; i++) {
            Thread.sleep(100);
            left = backendMessages();
        }
        assertEquals(1, left.size());
        assertEquals(kept.getId(), left.get(0).getId());
    }

    @Test
    public void deletingAMessageAlreadyGoneReportsTheFailure() throws Exception {
        receiverWithMessages("one", "two");
        WelcomeActivity[] welcome = new WelcomeActivity[1];
        ListView list = openMessages(welcome, 2);
        // the first one is deleted elsewhere (another device) while the list shows it
        Message gone = (Message) list.getAdapter().getItem(0);
        // Deleted straight through the API, so the list still shows a message that no longer
        // exists.
        PrivavanApi.INSTANCE.executeAuthorizedRequest(
                new HttpDelete("https://api.example/messages/receivers/" + gone.getId() + "/" + gone.getReceiverId()));

        welcome[0].findViewById(R.id.edit_mitteilungen).performClick();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        welcome[0].findViewById(R.id.delete_mitteilungen).performClick();

        String failed = welcome[0].getString(R.string.msg_del_fail), done = welcome[0].getString(R.string.msg_del_success);
        // Waits for either the failure toast or the success toast, so the test does not hang if
        // the outcome differs from the one expected.
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith(failed)
                || ShadowToast.getTextOfLatestToast().equals(done));
        // The failure text with the MULTI_DELETE_ERROR title is expected even though the second
        // message was deleted, and the backend is expected to hold no messages.
        assertEquals(failed + PrivavanError.MULTI_DELETE_ERROR.getTitle(), ShadowToast.getTextOfLatestToast());
        assertEquals(0, backendMessages().size());
    }

    @Test
    public void messageSentByOneUserIsListedByTheOther() {
        String receiver = TestSupport.newUser("to");
        TestSupport.signIn(receiver);
        String receiverId = TagsTestData.myId();
        TestSupport.signIn(TestSupport.newUser("from"));

        Intent intent = new Intent(Manager.getContext(), SendMessageActivity.class);
        intent.putExtra(User.jsonExt("Id"), receiverId);
        SendMessageActivity send = Robolectric.buildActivity(SendMessageActivity.class, intent).setup().get();
        // Waits until the "from" field is filled, which shows the screen has finished loading
        // before the fields are typed into.
        TestSupport.idleUntil(() -> ((TextView) send.findViewById(R.id.from)).length() > 0);
        ((EditText) send.findViewById(R.id.title)).setText("Greetings");
        ((EditText) send.findViewById(R.id.message)).setText("See you at the lake");
        send.findViewById(R.id.send_message).performClick();
        // The screen finishing is taken as the sign that sending is done.
        TestSupport.idleUntil(send::isFinishing);

        TestSupport.signIn(receiver);
        // A throwaway holder, since only the list is needed here.
        ListView list = openMessages(new WelcomeActivity[1], 1);
        Message listed = (Message) list.getAdapter().getItem(0);
        assertEquals("Greetings", listed.getTitle());
        assertEquals("See you at the lake", listed.getMessageBody());
        assertEquals(Message.MessageStatus.NEW, listed.getMessageStatus());
    }

    @Test
    public void afterSelectingByLongPressAndBackATapOpensTheMessage() {
        receiverWithMessages("first", "second");
        WelcomeActivity[] welcome = new WelcomeActivity[1];
        ListView list = openMessages(welcome, 2);

        // A long press is expected to check exactly one row.
        longPress(list, 0);
        assertEquals(1, list.getCheckedItemCount());
        // Back is sent as a press and a release, which is expected to clear the selection.
        welcome[0].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        welcome[0].dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(0, list.getCheckedItemCount());

        // After leaving selection, a plain tap on row 1 is expected to open that message.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        TestSupport.idleUntil(() -> shadowOf(welcome[0]).peekNextStartedActivity() != null);
        Intent detail = shadowOf(welcome[0]).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(((Message) list.getAdapter().getItem(1)).getId(), new Message(jsonOf(detail)).getId());
    }

    @Test
    public void inEditModeATapAfterUncheckingTheLastRowChecksItsRow() {
        receiverWithMessages("one", "two", "three");
        WelcomeActivity[] welcome = new WelcomeActivity[1];
        ListView list = openMessages(welcome, 3);

        welcome[0].findViewById(R.id.edit_mitteilungen).performClick();
        // Checking and then unchecking row 0 leaves no row checked while edit mode stays on.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(0, list.getCheckedItemCount());
        // The next tap must check row 2, not open it.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);

        assertTrue(list.isItemChecked(2));
        assertTrue(welcome[0].findViewById(R.id.delete_mitteilungen).isEnabled());
        // a later request waits for any read mark that the tap sent, and for its answer
        for (Message m : backendMessages()) {
            // Every message still NEW shows that none of these taps marked a message read.
            assertEquals(Message.MessageStatus.NEW, m.getMessageStatus());
        }
        assertNull(shadowOf(welcome[0]).getNextStartedActivity());
    }

    /** Holds a finger on the row until the list takes it for a long press. */
    static void longPress(ListView list, int position) {
        // ListView children cover only the visible rows, so the child index is the position minus
        // the first visible position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // Touches the centre of the row.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idles past the long-press timeout plus the tap timeout and a 100 ms margin, so the long
        // press has fired before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100));
        long up = SystemClock.uptimeMillis();
        // The release reuses the down time, so both events belong to one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void titleOfTheKeywordAloneBecomesTheMessageTitle() {
        // A message titled with the keyword "Nachricht" is expected to show the msg_title_message
        // text as its title.
        receiverWithTitledMessages("Nachricht", "Just a word");
        ListView list = openMessages(new WelcomeActivity[1], 1);
        assertEquals(Manager.getContext().getString(R.string.msg_title_message), ((Message) list.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void listAnswerThatArrivesAfterTheScreenWasLeftIsDropped() {
        receiverWithMessages("late");
        MessagesFragment messages = new MessagesFragment();
        // the first list request answers after the screen was left
        assertTrue(TagsTestData.showResumeAgainAndLeave(messages, () -> messages.getUserMessagesTask).isCancelled());
    }

    @Test
    public void recycledRowOfAMessageWithoutPictureDropsThePreviousPicture() throws Exception {
        receiverWithMessages("plain");
        Message plain = backendMessages().get(0);
        // A copy of the plain message with JSON_HAS_IMAGE set to true, giving a second message
        // that has a picture.
        Message pictured = new Message(new org.json.JSONObject(plain.toJSON()).put(Message.JSON_HAS_IMAGE, true));
        MessagesAdapter adapter = new MessagesAdapter(Manager.getContext());
        adapter.add(pictured);
        adapter.add(plain);

        // With no row to reuse, the adapter builds a new one, and the pictured message is expected
        // to fill its image.
        View row = adapter.getView(0, null, null);
        ImageView image = (ImageView) row.findViewById(R.id.image);
        assertNotNull(image.getDrawable());
        // Reuses the same row for the plain message.
        adapter.getView(1, row, null);
        // Lets a second of app time pass so any deferred image work finishes before the drawable
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The image view is expected to be empty, with no picture left over from the earlier
        // message.
        assertNull(image.getDrawable());
    }

    private static org.json.JSONObject jsonOf(Intent detail) {
        try {
            // The detail intent carries the message as a JSON string extra.
            return new org.json.JSONObject(detail.getStringExtra(MessageDetailActivity.MESSAGE_JSON));
        } catch (org.json.JSONException e) {
            // Rethrown as an AssertionError, so callers need not handle a checked exception.
            throw new AssertionError(e);
        }
    }
}
