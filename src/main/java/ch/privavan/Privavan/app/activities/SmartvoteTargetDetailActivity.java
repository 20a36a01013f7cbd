package ch.privavan.Privavan.app.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.api.target.PrivavanGetSmartvoteDataTask;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.Target;

import org.json.JSONObject;

/**
 * Shows the smartvote.ch data of an election candidate, taken from the target, election and
 * candidate id extras.
 */
public class SmartvoteTargetDetailActivity extends Activity implements PrivavanGetSmartvoteDataTask.Callback {

    private ProgressBar progress;
    private ImageView candidateImage;
    private TextView name;
    private TextView party;
    private TextView profession;
    private TextView yearOfBirth;
    private TextView city;
    private TextView election;
    private TextView district;
    private TextView email;
    private TextView website;
    private TextView facebook;
    private TextView twitter;
    private TextView politnetz;
    private TextView links;
    private TextView motivation;

    private PrivavanGetSmartvoteDataTask getSmartvoteDataTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.target_smartvote_detail);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        progress = (ProgressBar) findViewById(R.id.progress);
        candidateImage = (ImageView) findViewById(R.id.target_image);
        name = (TextView) findViewById(R.id.target_name);
        party = (TextView) findViewById(R.id.partei_value);
        profession = (TextView) findViewById(R.id.beruf_value);
        yearOfBirth = (TextView) findViewById(R.id.jahrgang_value);
        city = (TextView) findViewById(R.id.wohnort_value);
        election = (TextView) findViewById(R.id.wahl_value);
        district = (TextView) findViewById(R.id.wahlkreis_value);
        email = (TextView) findViewById(R.id.email_value);
        website = (TextView) findViewById(R.id.website_value);
        facebook = (TextView) findViewById(R.id.facebook_value);
        twitter = (TextView) findViewById(R.id.twitter_value);
        politnetz = (TextView) findViewById(R.id.politnetz_value);
        links = (TextView) findViewById(R.id.weiterelinks_value);
        motivation = (TextView) findViewById(R.id.warum);

        String electionId = getIntent().getStringExtra(Target.jsonExt("ElectionId"));
        String candidateId = getIntent().getStringExtra(Target.jsonExt("CandidateId"));
        getSmartvoteDataTask = new PrivavanGetSmartvoteDataTask(this, electionId, candidateId);
        getSmartvoteDataTask.execute();
    }

    /**
     * The candidate answer of the smartvote API: firstname, lastname, party, profession,
     * year_of_birth, city, election, district, email, website, facebook, twitter, politnetz,
     * links, motivation and photo (an image URL). Missing fields stay empty.
     */
    @Override
    public void onPrivavanGetSmartvoteDataResponse(boolean success, PrivavanError error, JSONObject jsonObject) {
        progress.setVisibility(View.GONE);
        if (success) {
            name.setText((jsonObject.optString("firstname") + " " + jsonObject.optString("lastname")).trim());
            party.setText(jsonObject.optString("party"));
            profession.setText(jsonObject.optString("profession"));
            yearOfBirth.setText(jsonObject.optString("year_of_birth"));
            city.setText(jsonObject.optString("city"));
            election.setText(jsonObject.optString("election"));
            district.setText(jsonObject.optString("district"));
            email.setText(jsonObject.optString("email"));
            website.setText(jsonObject.optString("website"));
            facebook.setText(jsonObject.optString("facebook"));
            twitter.setText(jsonObject.optString("twitter"));
            politnetz.setText(jsonObject.optString("politnetz"));
            links.setText(jsonObject.optString("links"));
            motivation.setText(jsonObject.optString("motivation"));
            String photo = jsonObject.optString("photo");
            if (photo.length() > 0) {
                Manager.picasso.load(photo).placeholder(R.drawable.progress_animation).into(candidateImage);
            }
        } else {
            Toast.makeText(Manager.getContext(), getString(R.string.target_load_error) + error.getTitle(), Toast.LENGTH_SHORT).show();
            error.displayError(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        if (getSmartvoteDataTask != null) {
            getSmartvoteDataTask.cancel(true);
        }
        super.onDestroy();
    }
}
