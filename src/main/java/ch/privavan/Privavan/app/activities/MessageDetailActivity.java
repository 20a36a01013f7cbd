/*
 * Shows one message passed in as JSON text under the MESSAGE_JSON extra: its title, localized
 * date, body and an optional image that opens fullscreen when tapped. onCreate parses the JSON
 * into a Message, fills the views through fillMessageFields and wires the reply button, which
 * opens SendMessageActivity for the sender. JSON that cannot be parsed ends the screen with
 * RESULT_CANCELED after a toast.
 */
package ch.privavan.Privavan.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.helper.DateHelper;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.Message;
import ch.privavan.Privavan.app.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows detailed message properties.
 */
public class MessageDetailActivity extends Activity {

    /**
     * Null until the extra is parsed. The reply listener reads it, so the reply button is enabled
     * only when it is set.
     */
    private Message message;
    private TextView title;
    private TextView messageBody;
    private TextView date;

    private ImageView image;
    private Button reply;

    /**
     * Extra key under which callers pass the message's JSON text.
     */
    public static final String MESSAGE_JSON = "MessageJSON";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message_detail);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        image = (ImageView) findViewById(R.id.image);
        title = (TextView) findViewById(R.id.title);
        messageBody = (TextView) findViewById(R.id.message_body);
        date = (TextView) findViewById(R.id.date);
        reply = (Button) findViewById(R.id.reply_message);

        // Fonts
        Typeface tfLight = Typeface.createFromAsset(Manager.getContext().getAssets(), "fonts/AntartidaRounded-Light.otf");
        Typeface tfMedium = Typeface.createFromAsset(Manager.getContext().getAssets(), "fonts/AntartidaRounded-Medium.otf");

        title.setTypeface(tfMedium);
        date.setTypeface(tfLight);
        messageBody.setTypeface(tfLight);

        Bundle bundle = getIntent().getExtras();

        // With no extras at all, message stays null, the fields keep their layout defaults and
        // there is no sender to reply to.
        if (bundle != null) {

            String json = bundle.getString(MessageDetailActivity.MESSAGE_JSON);

            try {

                message = new Message(new JSONObject(json));

                fillMessageFields();
            }
            catch (JSONException e) {

                e.printStackTrace();

                Toast.makeText(this, getString(R.string.msg_load_error), Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_CANCELED);
                finish();
                // return stops onCreate before the reply button is set up.
                return;
            }
        }

        // Disabled when no extras were given, because message is then still null.
        reply.setEnabled(message != null);
        reply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent intent = new Intent(MessageDetailActivity.this, SendMessageActivity.class);
                // The sender id is passed under the key User.jsonExt("Id").
                intent.putExtra(User.jsonExt("Id"), message.getSenderId());
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    // Fill the members of the passed message into the GUI widgets
    private void fillMessageFields() {

        // Without an image, the ImageView keeps its layout default and gets no click listener.
        if (message.hasImage()) {

            // Picasso shows the progress animation until the image has loaded.
            Manager.picasso.load(message.getImageUrl()).placeholder(R.drawable.progress_animation).into(image);
            image.setClickable(true);

            image.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(MessageDetailActivity.this, ImageFullscreenActivity.class);
                    intent.putExtra("BUNDLE_IMAGE_URL", message.getImageUrl());
                    startActivity(intent);
                }
            });
        }

        // The timestamp is turned into text for the device locale by DateHelper.
        date.setText(DateHelper.stringFromCalendarLocalized(message.getTimestamp()));
        title.setText(message.getTitle());
        messageBody.setText(message.getMessageBody());
    }
}
