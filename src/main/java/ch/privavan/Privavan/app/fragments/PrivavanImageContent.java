/*
 * An image content object for the AR library that attaches the same two logging listeners,
 * whichever constructor builds it.
 */
package ch.privavan.Privavan.app.fragments;

import android.util.Log;

import com.daltenix.DalteNixContent;
import com.daltenix.DalteNixContentImage;
import com.daltenix.CraftARSDKException;
import com.daltenix.DalteNixTouchEventInterface;

import org.json.JSONObject;

/**
 * DalteNix image content that registers its click and touch listeners in both constructors. Those
 * listeners only log.
 */
public class PrivavanImageContent extends DalteNixContentImage {

	public PrivavanImageContent(String imageUri) {
		super(imageUri);

		// Java runs field initializers right after super(), so both listener fields are already
		// set at this point.
		setContentClickListener(mClickListener);
		setContentTouchEventListener(mTouchEventListener);
	}

	/**
	 * super may throw the library's exception while parsing the JSON, in which case no listener is
	 * attached.
	 */
	public PrivavanImageContent(JSONObject contentJSON) throws CraftARSDKException {
		super(contentJSON);

		setContentClickListener(mClickListener);
		setContentTouchEventListener(mTouchEventListener);
	}

	/**
	 * All four touch callbacks write the same info log entry and leave the content unchanged.
	 */
	protected DalteNixTouchEventInterface.OnTouchEventListener mTouchEventListener = new DalteNixTouchEventInterface.OnTouchEventListener() {
		@Override
		public void onTouchDown(DalteNixContent content) {
			Log.i("AA", "AA");
		}

		@Override
		public void onTouchIn(DalteNixContent content) {
			Log.i("AA", "AA");
		}

		@Override
		public void onTouchOut(DalteNixContent content) {
			Log.i("AA", "AA");
		}

		@Override
		public void onTouchUp(DalteNixContent content) {
			Log.i("AA", "AA");
		}
	};

	protected DalteNixTouchEventInterface.OnContentClickListener mClickListener = new DalteNixTouchEventInterface.OnContentClickListener() {
		@Override
		public void onClick(DalteNixContent content) {
			Log.i("AA", "AA");
		}
	};

}
