/*
 * Checks that OAuthHttpLoader returns a tag's picture again after the server has deleted the tag.
 * The first load must give some bytes. The tag is then deleted and answers 404, and a second load
 * of the same Uri must give identical bytes.
 */
package ch.privavan.Privavan.app.helper.imageloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import ch.privavan.Privavan.app.TagsTestData;
import ch.privavan.Privavan.app.TestSupport;
import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.model.Target;

import com.squareup.picasso.Downloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OAuthHttpLoaderTest {

    /**
     * Reads the whole stream in 4096-byte chunks and closes it; read returns -1 at the end.
     */
    private static byte[] read(Downloader.Response response) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = response.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void pictureLoadedOnceIsServedFromTheDiskCacheAfterTheServerDroppedIt() throws Exception {
        TestSupport.signIn(TestSupport.newUser("pics"));
        // The Target is built from the created id alone, which is all getImageUrl is given here.
        Target target = new Target(new JSONObject().put("Id", TagsTestData.createTarget("Pictured", "", 47.0, 8.0)));
        Uri picture = Uri.parse(target.getImageUrl());
        OAuthHttpLoader loader = new OAuthHttpLoader(RuntimeEnvironment.getApplication());
        byte[] loaded = read(loader.load(picture, false));
        assertTrue(loaded.length > 0);

        // consume reads the response entity to its end and closes its stream before the status
        // request that follows.
        EntityUtils.consume(PrivavanApi.INSTANCE.executeAuthorizedRequest(
                new HttpDelete("http://backend.example/targets/" + target.getId())).getEntity());
        assertEquals(404, TagsTestData.targetStatus(target.getId()));
        assertArrayEquals(loaded, read(loader.load(picture, false)));
    }
}
