/*
 * Checks that a Message filled through its setters shows each value under its JSON_ key in toJSON.
 * Also checks that a User and a Target, each holding a Bitmap, survive Java object serialization.
 */
package ch.privavan.Privavan.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

	@Test
	public void messageFilledThroughSettersGivesItsJson() throws Exception {
		Message message = new Message();
		message.setSenderId("u1");
		message.setReceiverId("u2");
		message.setTitle("Hello");
		message.setMessageBody("See you at the lake");
		message.setLink("");
		message.setDeliveryStatus(Message.DeliveryStatus.SENT);
		message.setIsPush(true);

		JSONObject json = new JSONObject(message.toJSON());

		assertEquals("u1", json.getString(Message.JSON_SENDER_ID));
		assertEquals("u2", json.getString(Message.JSON_RECEIVER_ID));
		assertEquals("Hello", json.getString(Message.JSON_TITLE));
		assertEquals("See you at the lake", json.getString(Message.JSON_MSG_TEXT));
		// DeliveryStatus.SENT appears as the lowercase string sent.
		assertEquals("sent", json.getString(Message.JSON_STATUS));
		assertTrue(json.getBoolean(Message.JSON_PUSH));
	}

	@Test
	public void targetAndUserWithPicturesSerialize() throws Exception {
		// A 4x4 picture is enough to make both objects carry a Bitmap.
		Bitmap picture = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		User user = new User("u1");
		user.setUserName("eva");
		user.setImage(picture);
		Target target = new Target("t1");
		target.setTitle("Fountain");
		target.setImageBitmap(picture);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Bitmap is Parcelable, not Serializable, so this write passes only if User and Target
		// handle their picture field themselves.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(user);
			out.writeObject(target);
		}
		// Objects come back in the order they were written: user, then target.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			assertEquals("eva", ((User) in.readObject()).getUserName());
			assertEquals("Fountain", ((Target) in.readObject()).getTitle());
		}
	}
}
