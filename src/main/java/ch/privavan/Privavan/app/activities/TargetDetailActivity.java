/*
 * Shows one target and its comments, and lets a signed-in user act on them. onCreate starts up to
 * three independent loads: the target (anonymous when signed out), its comments, and, when signed
 * in, the current user. Each callback fills its own part of the screen. The target and user
 * responses may arrive in either order, so both call updateDeleteButton, which needs `target` and
 * `currentUser` together. Posting, deleting or reporting a comment reloads the whole comment list
 * on success, and onDestroy cancels the tasks held in fields.
 */
package ch.privavan.Privavan.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.api.account.PrivavanGetUserTask;
import ch.privavan.Privavan.app.api.target.PrivavanDeleteCommentTask;
import ch.privavan.Privavan.app.api.target.PrivavanDeleteOneTargetTask;
import ch.privavan.Privavan.app.api.target.PrivavanDownloadTargetMediaTask;
import ch.privavan.Privavan.app.api.target.PrivavanFavorizeTargetTask;
import ch.privavan.Privavan.app.api.target.PrivavanGetTargetByIdTask;
import ch.privavan.Privavan.app.api.target.PrivavanGetTargetCommentsTask;
import ch.privavan.Privavan.app.api.target.PrivavanPostCommentTask;
import ch.privavan.Privavan.app.api.target.PrivavanReportCommentTask;
import ch.privavan.Privavan.app.helper.CustomDialogBuilder;
import ch.privavan.Privavan.app.helper.DateHelper;
import ch.privavan.Privavan.app.helper.ListViewHelper;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.Comment;
import ch.privavan.Privavan.app.model.Target;
import ch.privavan.Privavan.app.model.User;
import ch.privavan.Privavan.app.ui.CommentListRow;

import java.io.File;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Shows one target, taken from the Target.jsonExt("Id") extra: its title, text, creator, date,
 * distance, image and media, and its comments. The creator may delete it. Signed in, the user likes
 * the target, writes comments, deletes their own comments and reports those of others.
 */
public class TargetDetailActivity extends Activity implements PrivavanGetTargetByIdTask.Callback,
        PrivavanGetTargetCommentsTask.Callback, PrivavanDownloadTargetMediaTask.Callback,
        PrivavanDeleteOneTargetTask.Callback, PrivavanGetUserTask.Callback, PrivavanFavorizeTargetTask.Callback,
        PrivavanPostCommentTask.Callback, PrivavanDeleteCommentTask.Callback, PrivavanReportCommentTask.Callback {

    private ProgressBar progress;
    private ProgressBar progressComments;
    private ImageView targetImage;
    private ImageView mediaImage;
    private VideoView mediaVideo;
    private TextView title;
    private TextView description;
    private TextView creatorName;
    private ImageView creatorImage;
    private TextView date;
    private TextView distance;
    private TextView commentsText;
    private ListView commentsList;
    private Button deleteButton;
    private ImageView favorizeImage;
    private Button commentButton;
    private View commentContainer;
    private EditText commentEdit;

    /**
     * Rows read `currentUser` each time they are bound, so notifyDataSetChanged after the user
     * loads redraws them with the right own/other state.
     */
    private CommentsAdapter commentsAdapter;
    /**
     * Null until the target response succeeds; the image and delete click handlers check it so
     * taps before then do nothing.
     */
    private Target target;
    /**
     * Read once from the intent; when the extra is missing no target or comments are requested.
     */
    private String targetId;
    /**
     * The signed-in user, or null when signed out or not loaded yet.
     */
    private User currentUser;

    /**
     * Kept in fields only so onDestroy can cancel them. Tasks started inline (like, post, delete
     * or report comment) are not held and are not cancelled there.
     */
    private PrivavanGetTargetByIdTask getTargetByIdTask = null;
    private PrivavanGetTargetCommentsTask getCommentsTask = null;
    private PrivavanDownloadTargetMediaTask downloadMediaTask = null;
    private PrivavanDeleteOneTargetTask deleteTargetTask = null;
    private PrivavanGetUserTask getUserTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.target_detail);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        progress = (ProgressBar) findViewById(R.id.progress);
        progressComments = (ProgressBar) findViewById(R.id.progress_comments);
        targetImage = (ImageView) findViewById(R.id.target_image);
        mediaImage = (ImageView) findViewById(R.id.image);
        mediaVideo = (VideoView) findViewById(R.id.video);
        title = (TextView) findViewById(R.id.target_title);
        description = (TextView) findViewById(R.id.target_description);
        creatorName = (TextView) findViewById(R.id.creator_name);
        creatorImage = (ImageView) findViewById(R.id.creator_image);
        date = (TextView) findViewById(R.id.date);
        distance = (TextView) findViewById(R.id.distance);
        commentsText = (TextView) findViewById(R.id.comments_text);
        commentsList = (ListView) findViewById(R.id.comments_list);
        deleteButton = (Button) findViewById(R.id.delete);
        favorizeImage = (ImageView) findViewById(R.id.favorize_tag_image);
        commentButton = (Button) findViewById(R.id.comment_button);
        commentContainer = findViewById(R.id.comment_container);
        commentEdit = (EditText) findViewById(R.id.comment_edittext);

        // The adapter starts empty and is filled only by the comments response.
        commentsAdapter = new CommentsAdapter(this);
        commentsList.setAdapter(commentsAdapter);

        targetImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full-screen viewer on the URL from the loaded target, not on the
                // bitmap already shown.
                if (target != null) {
                    Intent intent = new Intent(TargetDetailActivity.this, ImageFullscreenActivity.class);
                    intent.putExtra(ImageFullscreenActivity.BUNDLE_IMAGE_URL, target.getImageUrl());
                    startActivity(intent);
                }
            }
        });

        deleteButton.setVisibility(View.GONE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (target != null) {
                    // Disabled so a second tap can't send a second delete; it is enabled again
                    // only on failure, since success finishes the screen.
                    deleteButton.setEnabled(false);
                    deleteTargetTask = new PrivavanDeleteOneTargetTask(TargetDetailActivity.this, target);
                    deleteTargetTask.execute();
                }
            }
        });

        favorizeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state mirrors the current like, so the request asks for its
                // opposite: selected true sends false (unlike). The image stays disabled until the
                // response re-enables it, which blocks overlapping requests.
                favorizeImage.setEnabled(false);
                new PrivavanFavorizeTargetTask(TargetDetailActivity.this, targetId, !favorizeImage.isSelected()).execute();
            }
        });
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentContainer.setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.comment_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentEdit.setText("");
                commentContainer.setVisibility(View.GONE);
            }
        });
        findViewById(R.id.comment_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed first, so a text of only spaces counts as empty: it shows the warning
                // and sends nothing.
                String text = commentEdit.getText().toString().trim();
                if (text.length() == 0) {
                    Toast.makeText(Manager.getContext(), getString(R.string.warn_empty_comment), Toast.LENGTH_SHORT).show();
                } else {
                    // The editor stays open with its text until the post succeeds, so a failed
                    // post can be retried.
                    new PrivavanPostCommentTask(TargetDetailActivity.this, targetId, text).execute();
                }
            }
        });

        // The extra's key is built by Target.jsonExt, so the caller must use the same key when it
        // starts this screen.
        targetId = getIntent().getStringExtra(Target.jsonExt("Id"));
        if (targetId != null) {
            // Signed out, the target comes from the anonymous URL.
            getTargetByIdTask = PrivavanApi.INSTANCE.getTargetById(targetId, !PrivavanApi.INSTANCE.isLoggedIn(), this);
            loadComments();
        }
        // The user load runs alongside the target load; its result is needed for the delete button
        // and for telling own comments from others.
        if (PrivavanApi.INSTANCE.isLoggedIn()) {
            // Signed out, liking and commenting stay hidden.
            commentButton.setVisibility(View.VISIBLE);
            getUserTask = new PrivavanGetUserTask(this);
            getUserTask.execute();
        }
    }

    private void loadComments() {
        // A new task each time, since an AsyncTask can run only once; the field then points at the
        // newest load, the one onDestroy cancels.
        getCommentsTask = new PrivavanGetTargetCommentsTask(this);
        getCommentsTask.execute(targetId);
    }

    @Override
    public void onPrivavanGetTargetByIdResponse(boolean success, PrivavanError error, Target target) {
        // Hidden on both success and failure.
        progress.setVisibility(View.GONE);
        if (success) {
            this.target = target;
            title.setText(target.getTitle());
            description.setText(target.getDescription());
            creatorName.setText(target.getCreator().getUserName());
            Manager.picasso.load(target.getCreator().getImageUrl()).placeholder(R.drawable.progress_animation).into(creatorImage);
            date.setText(DateHelper.stringFromCalendarLocalized(target.getTimestamp()));
            showDistance(target);
            Manager.picasso.load(target.getImageUrl()).placeholder(R.drawable.progress_animation).into(targetImage);

            // Only these three media types start a download; for any other type both media views
            // stay as the layout left them.
            Target.MediaType mediaType = target.getMediaType();
            if (mediaType == Target.MediaType.IMAGE || mediaType == Target.MediaType.VIDEO
                    || mediaType == Target.MediaType.AUDIO) {
                downloadMediaTask = new PrivavanDownloadTargetMediaTask(this, target);
                downloadMediaTask.execute();
            }
            // The user may already be loaded, in which case the creator check can be decided now.
            updateDeleteButton();
            favorizeImage.setSelected(target.isFavorized());
            // Signed out, the like control stays hidden even though its state was just set.
            favorizeImage.setVisibility(PrivavanApi.INSTANCE.isLoggedIn() ? View.VISIBLE : View.GONE);
        } else {
            // The error title is appended to the local message, then the error shows its own
            // display as well.
            Toast.makeText(Manager.getContext(), getString(R.string.target_load_error) + error.getTitle(), Toast.LENGTH_SHORT).show();
            error.displayError(this);
        }
    }

    /**
     * The server's distance when it sent one, else the distance from the device's last known
     * position; hidden when neither is known.
     */
    private void showDistance(Target target) {
        // A server distance of zero or less counts as not sent. Example: 1234.5 from the server
        // shows as "1234.50m"; 0 with a device fix uses the computed distance; 0 with no fix hides
        // the view.
        double meters = target.getDistance();
        if (meters <= 0) {
            Location here = lastKnownLocation();
            if (here != null) {
                // distanceBetween writes the distance in meters into the first slot, so an array
                // of one element is enough.
                float[] results = new float[1];
                Location.distanceBetween(here.getLatitude(), here.getLongitude(), target.getLat(), target.getLon(), results);
                meters = results[0];
            }
        }
        if (meters > 0) {
            // DecimalFormat built from a pattern uses the default locale's symbols, so the decimal
            // separator can be a comma.
            distance.setText(new DecimalFormat("0.00").format(meters) + "m");
            distance.setVisibility(View.VISIBLE);
        } else {
            distance.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the newer of the GPS and network fixes by their time. Example: a GPS fix ten minutes
     * old and a network fix one minute old give the network fix. A provider with no fix, or one
     * refused by permission, is skipped, and null comes back when both are.
     */
    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                // no location permission: no distance
            }
        }
        return best;
    }

    @Override
    public void onPrivavanGetUserResponse(boolean success, PrivavanError responseError, User user) {
        if (success) {
            // On failure `currentUser` stays null, so the delete button stays hidden and every
            // comment is treated as another user's.
            currentUser = user;
            updateDeleteButton();
            commentsAdapter.notifyDataSetChanged();
        }
    }

    // Only the creator gets the delete button.
    private void updateDeleteButton() {
        // Both ids must be non-null and equal; a target without a creator never shows the button.
        if (target != null && currentUser != null && target.getCreator() != null
                && currentUser.getId() != null && currentUser.getId().equals(target.getCreator().getId())) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPrivavanGetUserTargetCommentsResponse(boolean success, PrivavanError error, List<Comment> comments) {
        // Hidden on both outcomes; on failure the old rows stay in place.
        progressComments.setVisibility(View.GONE);
        if (success) {
            // Cleared before adding, so a reload replaces the list instead of appending to it.
            commentsAdapter.clear();
            commentsAdapter.addAll(comments);
            commentsAdapter.notifyDataSetChanged();
            // The count comes from the list just received and is appended in parentheses after the
            // label.
            commentsText.setText(getString(R.string.comments) + " (" + comments.size() + ")");
            // Called after the adapter holds the new rows, so the helper works on the current item
            // count.
            ListViewHelper.setListViewHeightBasedOnChildren(commentsList);
        } else {
            Toast.makeText(Manager.getContext(), getString(R.string.comment_load_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDownloadTargetMediaResponse(boolean success, PrivavanError error, File targetMediaFile, Target target) {
        // A failed download is silent: no toast, and neither media view is shown.
        if (!success) {
            return;
        }
        // Decided from the target handed back with the file; every type other than image goes to
        // the video view.
        if (target.getMediaType() == Target.MediaType.IMAGE) {
            // BitmapFactory.decodeFile returns null for a file it can't decode, which leaves the
            // image view blank but visible.
            mediaImage.setImageBitmap(BitmapFactory.decodeFile(targetMediaFile.getPath()));
            mediaImage.setVisibility(View.VISIBLE);
        } else {
            // video or audio: played in the video view on tap
            mediaVideo.setVideoPath(targetMediaFile.getPath());
            mediaVideo.setVisibility(View.VISIBLE);
            // Each tap calls start; there is no pause on a second tap.
            mediaVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediaVideo.start();
                }
            });
        }
    }

    @Override
    public void onPrivavanDeleteOneTargetResponse(boolean success, PrivavanError error) {
        if (success) {
            Toast.makeText(Manager.getContext(), getString(R.string.tag_del_success), Toast.LENGTH_SHORT).show();
            // Success closes the screen, so the button is not re-enabled.
            finish();
        } else {
            deleteButton.setEnabled(true);
            Toast.makeText(Manager.getContext(), getString(R.string.tag_del_fail) + error.getTitle(), Toast.LENGTH_SHORT).show();
            error.displayError(this);
        }
    }

    @Override
    public void onPrivavanFavorizeTargetResponse(boolean success, PrivavanError error, boolean favorize) {
        // Re-enabled on both outcomes; on failure the selected state keeps its old value.
        favorizeImage.setEnabled(true);
        if (success) {
            // Uses the flag the task reports back, not the image's current state.
            favorizeImage.setSelected(favorize);
        } else {
            error.displayError(this);
        }
    }

    @Override
    public void onPrivavanPostCommentResponse(boolean success, PrivavanError error) {
        if (success) {
            // Cleared and hidden only here, so a failed post keeps the typed text.
            commentEdit.setText("");
            commentContainer.setVisibility(View.GONE);
            // The new comment appears only through a fresh load from the server.
            loadComments();
        } else {
            error.displayError(this);
        }
    }

    /**
     * The row's button: the user's own comment is deleted, another user's is reported, each after
     * a confirm. A comment that is already an alert is not reported again.
     */
    private void onCommentButtonClick(final Comment comment) {
        // Signed out, or with the user not yet loaded, every comment counts as another user's.
        final boolean own = currentUser != null && comment.getUserId().equals(currentUser.getId());
        // The repeat check applies only to others' comments: an own comment can be deleted even
        // when it is already an alert.
        if (!own && comment.isAlert()) {
            Toast.makeText(Manager.getContext(), getString(R.string.comment_repeat_report), Toast.LENGTH_SHORT).show();
            return;
        }
        CustomDialogBuilder builder = new CustomDialogBuilder(this);
        // Both the title and the positive button follow `own`; the delete dialog quotes the
        // comment itself, while the report dialog shows a fixed text.
        builder.setTitle(getString(own ? R.string.delete : R.string.alert_comment));
        builder.setMessage(own ? comment.getText() : getString(R.string.alert_comment_text));
        builder.setPositiveButton(own ? R.string.delete : R.string.alert_comment, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (own) {
                    // The `own` and `comment` captured when the dialog was built decide the
                    // action, even if the user state changes while it is open.
                    new PrivavanDeleteCommentTask(TargetDetailActivity.this, targetId, comment.getId()).execute();
                } else {
                    new PrivavanReportCommentTask(TargetDetailActivity.this, targetId, comment.getId()).execute();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    @Override
    public void onPrivavanDeleteCommentResponse(boolean success, PrivavanError error) {
        if (success) {
            // Reloads the list so the deleted comment disappears.
            loadComments();
        } else {
            error.displayError(this);
        }
    }

    @Override
    public void onPrivavanReportCommentResponse(boolean success, PrivavanError error) {
        if (success) {
            Toast.makeText(Manager.getContext(), getString(R.string.comment_reported), Toast.LENGTH_SHORT).show();
            // Reloads after reporting so the list shows the comment's new state.
            loadComments();
        } else {
            error.displayError(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home/up item just finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt each task's background thread.
        if (getTargetByIdTask != null) getTargetByIdTask.cancel(true);
        if (getCommentsTask != null) getCommentsTask.cancel(true);
        if (downloadMediaTask != null) downloadMediaTask.cancel(true);
        if (deleteTargetTask != null) deleteTargetTask.cancel(true);
        if (getUserTask != null) getUserTask.cancel(true);
        super.onDestroy();
    }

    /**
     * Comment rows for the list; the row button's action is decided by onCommentButtonClick.
     */
    private class CommentsAdapter extends ArrayAdapter<Comment> {

        private final Context context;

        public CommentsAdapter(Context context) {
            super(context, R.layout.comment_list_row);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; the cast holds because this adapter only ever
            // creates CommentListRow views.
            CommentListRow row = convertView == null ? new CommentListRow(context) : (CommentListRow) convertView;
            final Comment comment = getItem(position);
            row.update(comment, currentUser);
            // The listener is set again on every bind, so a recycled row acts on the comment it
            // now shows and not on the one it showed before.
            row.setOnDeleteClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCommentButtonClick(comment);
                }
            });
            // Signed out, each row's button is hidden, since delete and report need a signed-in
            // user.
            if (!PrivavanApi.INSTANCE.isLoggedIn()) {
                row.findViewById(R.id.delete).setVisibility(View.GONE);
            }
            return row;
        }
    }
}
