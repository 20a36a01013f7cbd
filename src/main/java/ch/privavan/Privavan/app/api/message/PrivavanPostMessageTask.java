/*
 * Creates a message on the server with an authorized multipart POST and reports a success flag and
 * a PrivavanError to the Callback on the main thread. The Message comes from the first execute
 * argument. Its fields become UTF-8 text parts, the push flag is sent as the text "true" or
 * "false", and an optional image is compressed to JPEG and attached as a binary part. Only status
 * 201 counts as success; every other status and every exception leaves success false.
 */
package ch.privavan.Privavan.app.api.message;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.model.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class PrivavanPostMessageTask extends AsyncTask<Object, Void, Void> {

    public interface Callback {
        void onPrivavanPostMessageResponse(boolean success, PrivavanError error);
    }

    private Callback callback;

    private HttpResponse response;
    private boolean success = false;
    private PrivavanError responseError;

    /**
     * Taken from the execute arguments rather than the constructor, so the same callback setup can
     * post any message.
     */
    private Message message;

    public PrivavanPostMessageTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Object... params) {
        // Starts false and becomes true only on a 201 reply, so a null message, a non-201 status
        // and any exception all report false.
        success = false;
        // The message must be the first execute argument; the index and the cast run before the
        // try block.
        message = (Message) params[0];
        if(message == null) {
            responseError = PrivavanError.UNDEFINED;
        } else {
            HttpPost request = new HttpPost("https://api.example/messages");

            MultipartEntityBuilder mpBuilder = MultipartEntityBuilder.create();
            // The charset is set on the builder and on each text part so that non-ASCII titles and
            // bodies go out as UTF-8.
            mpBuilder.setCharset(MIME.UTF8_CHARSET);
            ContentType contentType = ContentType.DEFAULT_TEXT.withCharset(MIME.UTF8_CHARSET);
            // These part names are the form fields sent to the server; the receiver id goes under
            // "Receivers".
            mpBuilder.addTextBody("Receivers", message.getReceiverId(), contentType);
            mpBuilder.addTextBody("Sender", message.getSenderId(), contentType);
            mpBuilder.addTextBody("Title", message.getTitle(), contentType);
            mpBuilder.addTextBody("MessageText", message.getMessageBody(), contentType);
            mpBuilder.addTextBody("Status", message.getStatus(), contentType);
            mpBuilder.addTextBody("Link", message.getLink(), contentType);
            // Push is sent as a literal text part, not as a boolean type.
            if (message.isPush()) {
                mpBuilder.addTextBody("Push", "true", contentType);
            } else {
                mpBuilder.addTextBody("Push", "false", contentType);
            }

            Bitmap bitmap = message.getImage();
            if(bitmap != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // JPEG quality is 70 out of 100; the whole compressed image is held in memory as a
                // byte array before it is attached.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
                byte[] data = bos.toByteArray();
                // Sent as the part "message_pic" with the file name message_pic.jpg and an
                // image/jpeg type.
                mpBuilder.addBinaryBody("message_pic", data, ContentType.create("image/jpeg"), "message_pic.jpg");
            }

            HttpEntity entity = mpBuilder.build();
            request.setEntity(entity);
            try {
                response = PrivavanApi.INSTANCE.executeAuthorizedRequest(request);
                int statusCode = response.getStatusLine().getStatusCode();
                // 201 Created is the only success; 406 and 500 have their own branches but give
                // the same UNDEFINED as any other status.
                if(statusCode == 201) {
                    success = true;
                    responseError = PrivavanError.NO_ERROR;
                } else if (statusCode == 406) {
                    responseError = PrivavanError.UNDEFINED;
                } else if (statusCode == 500) {
                    responseError = PrivavanError.UNDEFINED;
                } else {
                    responseError = PrivavanError.UNDEFINED;
                }
            } catch (UnknownHostException e) {
                Log.d(getClass().getSimpleName(), "Couldn't reach server. No internet? " + e.getMessage());
                this.responseError = PrivavanError.NO_CONNECTION;
            } catch (IOException e) {
                Log.d(getClass().getSimpleName(), "TIMEOUT Couldn't reach server. Slow internet? " + e.getMessage());
                this.responseError = PrivavanError.REQUEST_TIMEOUT_ERROR;
            } catch (Exception e) {
                Log.d(getClass().getSimpleName(), "Error sending or parsing request: " + e.getMessage());
                this.responseError = PrivavanError.UNDEFINED;
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Void v) {
        callback.onPrivavanPostMessageResponse(success, responseError);
    }
}
