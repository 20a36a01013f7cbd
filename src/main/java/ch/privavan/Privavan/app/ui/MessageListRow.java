/*
 * A message list row that inflates message_list_row and, in update, shows the new-message dot for
 * NEW messages, the title, the body, the relative date and a picture. The picture comes from the
 * message's image URL when there is one. The two title checks run afterwards and switch it to a
 * built-in like or comment icon when the title equals the localized liked or commented title; the
 * later Picasso load into the same view replaces the earlier one.
 */
package ch.privavan.Privavan.app.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.helper.DateHelper;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.Message;

public class MessageListRow extends RelativeLayout {

    /**
     * Request code declared for other classes to use; this class never reads it.
     */
    public static final int MESSAGE_DETAIL_REQUEST = 1;
    private RelativeLayout containerLayout;
    private Context context;
    private View newCircle;
    private ImageView image;
    private TextView title;
    private TextView date;
    private TextView messageBody;

    public MessageListRow(Context context) {
        super(context);
        this.context = context;
        this.containerLayout = (RelativeLayout) View.inflate(context,
                R.layout.message_list_row, this);
        this.newCircle = containerLayout.findViewById(R.id.new_circle);
        this.image = (ImageView) containerLayout.findViewById(R.id.image);
        this.title = (TextView) containerLayout.findViewById(R.id.title);
        this.messageBody = (TextView) containerLayout
                .findViewById(R.id.message_body);
        this.date = (TextView) containerLayout.findViewById(R.id.date);
    }

    public void update(Message message) {
        // Visibility is set both ways, so a reused row loses the dot once the message is no longer
        // NEW.
        if (message.getMessageStatus() == Message.MessageStatus.NEW) {
            newCircle.setVisibility(View.VISIBLE);
        } else {
            newCircle.setVisibility(View.GONE);
        }
        this.title.setText(message.getTitle());
        this.messageBody.setText(message.getMessageBody());
        this.date.setText(DateHelper.relativeTimeStringFromCalendar(message
                .getTimestamp()));
        if (message.hasImage()) {
            Manager.picasso.load(message.getImageUrl())
                    .placeholder(R.drawable.progress_animation).into(this.image);
        } else {
            // A recycled row drops the previous message's picture and any load still pending for it.
            Manager.picasso.cancelRequest(this.image);
            this.image.setImageDrawable(null);
        }
        // Compared against the localized string, so only a title with exactly the current
        // language's wording switches the icon.
        if(message.getTitle().equals(this.getResources().getString(R.string.msg_title_liked))){
            Manager.picasso.load(R.drawable.like_selftag_active)
                    .placeholder(R.drawable.progress_animation).into(this.image);
        }
        if(message.getTitle().equals(this.getResources().getString(R.string.msg_title_commented))){
            Manager.picasso.load(R.drawable.comment_active)
                    .placeholder(R.drawable.progress_animation).into(this.image);
        }
    }

}
