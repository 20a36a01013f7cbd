package ch.privavan.Privavan.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.api.account.PrivavanGetUserById;
import ch.privavan.Privavan.app.api.account.PrivavanGetUserTask;
import ch.privavan.Privavan.app.api.message.PrivavanPostMessageTask;
import ch.privavan.Privavan.app.helper.ActionSheet;
import ch.privavan.Privavan.app.model.Message;
import ch.privavan.Privavan.app.model.User;

/**
 * Writes a message to the user whose id the caller passes under User.jsonExt("Id"), with a title,
 * a text and an optional picture.
 */
public class SendMessageActivity extends Activity implements PrivavanPostMessageTask.Callback,
        PrivavanGetUserTask.Callback, PrivavanGetUserById.Callback {

    private String receiverId;
    private User sender;
    private Bitmap attachment;

    private TextView from;
    private TextView receiver;
    private EditText title;
    private EditText messageText;
    private View messageData;
    private ImageView messageAttachment;

    private PrivavanGetUserTask getUserTask = null;
    private PrivavanGetUserById getReceiverTask = null;
    private PrivavanPostMessageTask postMessageTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_message);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        from = (TextView) findViewById(R.id.from);
        receiver = (TextView) findViewById(R.id.receiver);
        title = (EditText) findViewById(R.id.title);
        messageText = (EditText) findViewById(R.id.message);
        messageData = findViewById(R.id.message_data);
        messageAttachment = (ImageView) findViewById(R.id.message_attachment);

        findViewById(R.id.add_message_attachment).setOnClickListener(onAddAttachmentClick);
        findViewById(R.id.message_data_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setAttachment(null);
            }
        });
        findViewById(R.id.send_message).setOnClickListener(onSendClick);

        receiverId = getIntent().getStringExtra(User.jsonExt("Id"));
        receiver.setText(receiverId);

        // The sender is the signed-in user; the message can go out only once it has loaded.
        getUserTask = new PrivavanGetUserTask(this);
        getUserTask.execute();
        getReceiverTask = PrivavanApi.INSTANCE.getUserById(receiverId, this);
    }

    private View.OnClickListener onAddAttachmentClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ActionSheet.showPhotoOrAlbum(SendMessageActivity.this, getString(R.string.attach_photo));
        }
    };

    private View.OnClickListener onSendClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String text = messageText.getText().toString();
            if (text.trim().length() == 0) {
                Toast.makeText(SendMessageActivity.this, getString(R.string.field_empty), Toast.LENGTH_SHORT).show();
                return;
            }
            if (sender == null) {
                Toast.makeText(SendMessageActivity.this, getString(R.string.sender_load_err), Toast.LENGTH_SHORT).show();
                return;
            }

            Message message = new Message();
            message.setSenderId(sender.getId());
            message.setReceiverId(receiverId);
            message.setTitle(title.getText().toString());
            message.setMessageBody(text);
            message.setLink("");
            message.setIsPush(true);
            message.setDeliveryStatus(Message.DeliveryStatus.SENT);
            message.setImage(attachment);

            postMessageTask = new PrivavanPostMessageTask(SendMessageActivity.this);
            postMessageTask.execute(message);
        }
    };

    private void setAttachment(Bitmap bitmap) {
        attachment = bitmap;
        messageAttachment.setImageBitmap(bitmap);
        messageData.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap bitmap = ActionSheet.pictureFromResult(this, requestCode, resultCode, data);
        if (bitmap != null) {
            setAttachment(bitmap);
        }
    }

    @Override
    public void onPrivavanGetUserResponse(boolean success, PrivavanError responseError, User user) {
        if (success) {
            sender = user;
            from.setText(user.getUserName());
        } else {
            Toast.makeText(this, getString(R.string.sender_load_err), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPrivavanGetUserByIdResponse(boolean success, PrivavanError error, User user) {
        if (success) {
            receiver.setText(user.getUserName());
        }
    }

    @Override
    public void onPrivavanPostMessageResponse(boolean success, PrivavanError error) {
        if (success) {
            Toast.makeText(this, getString(R.string.msg_sent), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            error.displayError(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        if (getUserTask != null)
            getUserTask.cancel(true);
        if (getReceiverTask != null)
            getReceiverTask.cancel(true);
        if (postMessageTask != null)
            postMessageTask.cancel(true);
        super.onDestroy();
    }
}
