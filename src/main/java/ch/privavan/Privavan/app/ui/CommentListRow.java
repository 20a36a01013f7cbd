/*
 * A comment row that inflates comment_list_row and, in update, fills the text, author, relative
 * time and avatar. It lays any attached picture out beside the text and decides the corner
 * button's icon and visibility from who wrote the comment. Tapping the avatar opens the author's
 * profile when logged in; otherwise a dialog offers login. Tapping the picture opens it
 * fullscreen. What the button does comes only from setOnDeleteClickListener, and the hosting
 * context must be an Activity because results are requested through it.
 */
package ch.privavan.Privavan.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.activities.ImageFullscreenActivity;
import ch.privavan.Privavan.app.activities.UserProfileViewActivity;
import ch.privavan.Privavan.app.activities.WelcomeActivity;
import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.helper.CustomDialogBuilder;
import ch.privavan.Privavan.app.helper.DateHelper;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.Comment;
import ch.privavan.Privavan.app.model.User;

public class CommentListRow extends RelativeLayout {

    /**
     * Request codes under which the activities started from this row report back to the hosting
     * Activity.
     */
    public static final int IMAGE_FULLSCREEN_REQUEST = 3;
    public static final int LOGIN_TO_PROFILEVIEW_REQUEST = 6;

    private RelativeLayout containerLayout;
    private ImageView image;
    private ImageView commentImage;
    private TextView usernameText;
    private TextView timeText;
    private TextView commentText;
    private LinearLayout infoBar;
    private ImageButton deleteButton;
    private Context context;

    public CommentListRow(Context context) {
        super(context);
        this.context = context;
        this.containerLayout = (RelativeLayout)View.inflate(context, R.layout.comment_list_row, this);
        this.infoBar = (LinearLayout)containerLayout.findViewById(R.id.info_bar);
        this.image = (ImageView)containerLayout.findViewById(R.id.user_image);
        this.commentText = (TextView)containerLayout.findViewById(R.id.comment);
        this.commentImage = (ImageView)containerLayout.findViewById(R.id.comment_image);
        this.usernameText = (TextView)containerLayout.findViewById(R.id.username);
        this.timeText = (TextView)containerLayout.findViewById(R.id.time);
        this.deleteButton = (ImageButton)containerLayout.findViewById(R.id.delete);

    }

    /**
     * A null commentingUser is treated as someone else's comment. Colors and button visibility are
     * set in every branch below, because a reused row still shows whatever the previous comment
     * set.
     */
    public void update(final Comment comment, User commentingUser) {

        // Null and empty text both clear the field, so a reused row never keeps the previous
        // comment's text.
        if (comment.getText() != null && comment.getText().length() != 0) {
            commentText.setText(comment.getText());
        } else {
            commentText.setText("");
        }

        usernameText.setText(comment.getUsername());
        timeText.setText(DateHelper.relativeTimeStringFromCalendar(comment.getTimestamp()));
        Manager.picasso.load(comment.getUser().getImageUrl()).placeholder(
                R.drawable.progress_animation).into(image);
        // Login is checked when the avatar is tapped, not when the row is filled, so a login made
        // after update still counts.
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PrivavanApi.INSTANCE.isLoggedIn()) {
                    Intent intent = new Intent(CommentListRow.this.context, UserProfileViewActivity.class);
                    // Passes the author's id under the key built by User.jsonExt("Id").
                    intent.putExtra(User.jsonExt("Id"), comment.getUserId());
                    CommentListRow.this.context.startActivity(intent);
                } else {
                    showLoginRequiredDialog();
                }
            }
        });

        // With a picture, new WRAP_CONTENT params replace the text's layout params and anchor the
        // text to the right of the picture and below the info bar.
        if (comment.hasImage()) {
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RIGHT_OF, commentImage.getId());
            params.addRule(BELOW, infoBar.getId());
            commentText.setLayoutParams(params);

            commentImage.setVisibility(VISIBLE);
            Manager.picasso.load(comment.getImageUrl()).placeholder(
                    R.drawable.progress_animation).into(commentImage);

            commentImage.setClickable(true);
            commentImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fullscreen activity receives only the picture URL, under the literal key
                    // BUNDLE_IMAGE_URL.
                    Intent intent = new Intent(context, ImageFullscreenActivity.class);
                    intent.putExtra("BUNDLE_IMAGE_URL", comment.getImageUrl());
                    ((Activity)context).startActivityForResult(intent, IMAGE_FULLSCREEN_REQUEST);
                }
            });
        } else {
            commentImage.setVisibility(GONE);
        }

        // The comment counts as the viewer's own when its user id equals commentingUser's id; the
        // button then starts with the delete icon.
        if (commentingUser != null && comment.getUserId().compareTo(commentingUser.getId()) == 0) {
            deleteButton.setImageResource(R.drawable.kreis_delete);
            deleteButton.setVisibility(VISIBLE);
            // Comments posted as "Privavan" (in any case) are shown in blue and without a button,
            // even to their own author.
            if(comment.getUsername().compareToIgnoreCase("Privavan")==0) {
                deleteButton.setVisibility(GONE);
                usernameText.setTextColor(getResources().getColor(R.color.privavan_blue));
                commentText.setTextColor(getResources().getColor(R.color.privavan_blue));
                timeText.setTextColor(getResources().getColor(R.color.privavan_blue));
            }else{
                usernameText.setTextColor(getResources().getColor(R.color.blkb_gray));
                commentText.setTextColor(getResources().getColor(R.color.blkb_gray));
                timeText.setTextColor(getResources().getColor(R.color.blkb_gray));
                // An own alert comment swaps the delete icon for the red info icon. Example: own,
                // not Privavan, isAlert true gives a visible kreis_info_red button.
                if (comment.isAlert()) {
                    deleteButton.setImageResource(R.drawable.kreis_info_red);
                }
            }
        } else {
            // Someone else's comment: "Privavan" ones get no button, and the others get the info
            // icon, red when the comment is an alert.
            if(comment.getUsername().compareToIgnoreCase("Privavan")==0) {
                deleteButton.setVisibility(GONE);
                usernameText.setTextColor(getResources().getColor(R.color.privavan_blue));
                commentText.setTextColor(getResources().getColor(R.color.privavan_blue));
                timeText.setTextColor(getResources().getColor(R.color.privavan_blue));
            }else {
                usernameText.setTextColor(getResources().getColor(R.color.blkb_gray));
                commentText.setTextColor(getResources().getColor(R.color.blkb_gray));
                timeText.setTextColor(getResources().getColor(R.color.blkb_gray));
                if (comment.isAlert()) {
                    deleteButton.setImageResource(R.drawable.kreis_info_red);
                } else {
                    deleteButton.setImageResource(R.drawable.kreis_info);
                }
                deleteButton.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Builds the login prompt in the app's blue. The positive button opens WelcomeActivity on its
     * welcome fragment with close_after_login set, and the result returns to the hosting Activity
     * under LOGIN_TO_PROFILEVIEW_REQUEST. Cancel only dismisses the dialog.
     */
    private void showLoginRequiredDialog() {
        CustomDialogBuilder builder = new CustomDialogBuilder(context);

        builder.setTitle(context.getString(R.string.login_required_title));
        builder.setTitleColor(getResources().getColor(R.color.privavan_blue));
        builder.setDividerColor(getResources().getColor(R.color.privavan_blue));
        builder.setMessage(context.getString(R.string.login_required_message));

        builder.setPositiveButton(context.getString(R.string.login_required_positive),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(CommentListRow.this.context, WelcomeActivity.class);
                        intent.putExtra("open_fragment", "WelcomeFragment");
                        intent.putExtra("close_after_login", true);
                        ((Activity)CommentListRow.this.context).startActivityForResult(intent, LOGIN_TO_PROFILEVIEW_REQUEST);
                        dialog.dismiss();
                    }
                });

        builder.setNegativeButton(context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * One listener handles every tap on the button, whichever icon update chose, so the listener
     * alone tells the delete and info cases apart.
     */
    public void setOnDeleteClickListener(View.OnClickListener listener) {
        deleteButton.setOnClickListener(listener);
    }

}
