/*
 * Stores a candidate's data in the test backend under a fresh id, then opens the candidate detail
 * screen for a target pointing at that election and candidate. It checks that each field lands in
 * its own view. The screen fills in asynchronously, so the test idles until the name view has text
 * before reading any field.
 */
package ch.privavan.Privavan.app.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.TagsTestData;
import ch.privavan.Privavan.app.TestSupport;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.Target;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartvoteTargetDetailActivityTest {

    private static String text(SmartvoteTargetDetailActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheCandidatesSmartvoteData() throws Exception {
        TestSupport.signIn(TestSupport.newUser("voter"));
        // The nanoTime id keeps each run's candidate apart from those stored by earlier runs.
        String candidateId = "c" + System.nanoTime();
        TagsTestData.putCandidate("nr2019_zh", candidateId, new JSONObject()
                .put("firstname", "Anna").put("lastname", "Muster").put("party", "Green Party")
                .put("profession", "Engineer").put("year_of_birth", "1975").put("district", "Zurich"));

        Intent intent = new Intent(Manager.getContext(), SmartvoteTargetDetailActivity.class);
        intent.putExtra(Target.jsonExt("Id"), "t7");
        intent.putExtra(Target.jsonExt("ElectionId"), "nr2019_zh");
        // The intent carries only ids: target, election and candidate. The screen has to look the
        // data up from these.
        intent.putExtra(Target.jsonExt("CandidateId"), candidateId);
        SmartvoteTargetDetailActivity detail = Robolectric.buildActivity(SmartvoteTargetDetailActivity.class, intent).setup().get();
        // The name is the readiness signal. The other four fields are read only after it appears.
        TestSupport.idleUntil(() -> text(detail, R.id.target_name).length() > 0);

        // The first name and last name are expected joined by one space: "Anna" and "Muster" give
        // "Anna Muster".
        assertEquals("Anna Muster", text(detail, R.id.target_name));
        assertEquals("Green Party", text(detail, R.id.partei_value));
        assertEquals("Engineer", text(detail, R.id.beruf_value));
        assertEquals("1975", text(detail, R.id.jahrgang_value));
        assertEquals("Zurich", text(detail, R.id.wahlkreis_value));
    }
}
