/*
 * Shows another user's profile. onCreate reads the user id from the launch extras and requests
 * that user. On success, the callback shows the name and picture and keeps the User for the
 * message button. Only then does it request the user's stats, whose callback fills the three
 * counters. Both requests are kept in fields so onDestroy can cancel whichever has started.
 */
package ch.privavan.Privavan.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.api.account.PrivavanGetUserById;
import ch.privavan.Privavan.app.api.account.PrivavanGetUserStatsTask;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.User;
import ch.privavan.Privavan.app.model.UserStats;

public class UserProfileViewActivity extends Activity implements PrivavanGetUserById.Callback, PrivavanGetUserStatsTask.Callback {

    private User user;
    private ImageView userImage;
    private TextView username;
    private TextView tagNumber;
    private TextView tagLikes;
    private TextView tagViews;
    private ProgressBar progress;
    private Button sendMessageButton;

    private PrivavanGetUserById privavanGetUserById = null;
    private PrivavanGetUserStatsTask privavanGetUserStatsTask = null;

    /**
     * Does nothing until the user has loaded, because user stays null before a successful
     * response. The message screen receives the id under the same extra key this activity was
     * started with.
     */
    public View.OnClickListener sendMessage = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (user != null) {
                Intent intent = new Intent(UserProfileViewActivity.this, SendMessageActivity.class);
                intent.putExtra(User.jsonExt("Id"), user.getId());
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_view);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        userImage = (ImageView) findViewById(R.id.profile_image);
        username = (TextView) findViewById(R.id.username);
        tagNumber = (TextView) findViewById(R.id.num_tags);
        tagLikes = (TextView) findViewById(R.id.num_likes);
        tagViews = (TextView) findViewById(R.id.num_explores);
        progress = (ProgressBar) findViewById(R.id.progress);
        sendMessageButton = (Button) findViewById(R.id.send_message);
        sendMessageButton.setOnClickListener(sendMessage);

        Bundle bundle = getIntent().getExtras();
        // Without extras no request is made, so the progress bar stays visible and the counters
        // are never filled.
        if (bundle != null) {

            String id = bundle.getString(User.jsonExt("Id"));

            Log.i(getClass().getName(), "ID: " + id);

            privavanGetUserById = PrivavanApi.INSTANCE.getUserById(id, this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:

                // Home closes the screen, and the call still falls through to the superclass
                // afterwards.
                finish();

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrivavanGetUserByIdResponse(boolean success, PrivavanError error, User user) {
        if (success) {

            progress.setVisibility(View.INVISIBLE);
            this.user = user;
            Manager.picasso.load(user.getImageUrl()).placeholder(R.drawable.progress_animation).into(userImage);
            username.setText(user.getUserName());

            // Stats are requested only after the user arrives, using the id from the response
            // rather than the one from the extras.
            privavanGetUserStatsTask = PrivavanApi.INSTANCE.getUserStats(user.getId(), this);

        } else {
            // On failure the error's title is shown in a toast, and then the error presents its
            // own display. The progress bar stays visible.
            Toast.makeText(Manager.getContext(), getString(R.string.userdata_load_error) + error.getTitle(), Toast.LENGTH_SHORT).show();
            error.displayError(this);
        }
    }

    @Override
    public void onPrivavanGetUserStatsResponse(boolean success, PrivavanError error, UserStats userStats) {

        // A failed stats request leaves the counters unchanged.
        if (success) {
            tagNumber.setText(getString(R.string.userdata_tags) + userStats.getCreatedTags());
            tagLikes.setText(getString(R.string.userdata_likes) + userStats.getLikedTags());
            tagViews.setText(getString(R.string.userdata_explores) + userStats.getExploredTags());
        }
    }

    @Override
    public void onDestroy() {

        // Either task may be null when its request was never started, for example the stats task
        // before the user response arrives.
        if (privavanGetUserById != null)
            privavanGetUserById.cancel(true);

        if (privavanGetUserStatsTask != null)
            privavanGetUserStatsTask.cancel(true);

        super.onDestroy();
    }
}
