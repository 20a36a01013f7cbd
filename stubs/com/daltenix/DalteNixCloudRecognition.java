// Stand-in for the DalteNix (CraftAR) cloud image recognition service. setCollection(token) loads the
// collection data file <dir>/<token>.json (dir: system property daltenix.collection.dir, default
// stubs/daltenix) of the form {"items":[{"name":"t7","image":"ref.png","content":{...}}]}, image paths
// relative to that file. A search compares the frame with every reference image and answers with
// the items that match (ImageRecognition.matches), or an empty list.
package com.daltenix;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Answers searches locally, from the file loaded by setCollection, rather than from a network
 * service. Loading runs on the calling thread and leaves no collection if any item fails, so each
 * later search fails with "no collection set". Each search call increments the request code,
 * including calls dropped while no handler is set, and posts its answer to the main looper.
 */
public class DalteNixCloudRecognition extends ImageRecognition {

	private static final DalteNixCloudRecognition instance = new DalteNixCloudRecognition();

	private DalteNixSearchResponseHandler responseHandler;
	private List<JSONObject> itemJsons;
	private List<BufferedImage> references;
	private int requestCode;

	private final SearchController searchController = new SearchController() {
		@Override
		public void search(byte[] frame) {
			searchFrame(frame);
		}
	};

	public static DalteNixCloudRecognition Instance() {
		return instance;
	}

	public void setDalteNixSearchResponseHandler(DalteNixSearchResponseHandler handler) {
		this.responseHandler = handler;
	}

	public SearchController getSearchController() {
		return searchController;
	}

	public void setCollection(String token, final SetCollectionListener listener) {
		itemJsons = null;
		references = null;
		final Handler main = new Handler(Looper.getMainLooper());
		File dir = new File(System.getProperty("daltenix.collection.dir", "stubs/daltenix"));
		File file = new File(dir, token + ".json");
		try {
			JSONArray items = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
					.getJSONArray("items");
			List<JSONObject> jsons = new ArrayList<JSONObject>();
			List<BufferedImage> images = new ArrayList<BufferedImage>();
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				File image = new File(item.getString("image"));
				if (!image.isAbsolute()) {
					image = new File(dir, item.getString("image"));
				}
				BufferedImage reference = ImageIO.read(image);
				if (reference == null) {
					throw new Exception("reference image " + image + " is no image");
				}
				jsons.add(item);
				images.add(reference);
			}
			itemJsons = jsons;
			references = images;
			main.post(new Runnable() {
				@Override
				public void run() {
					listener.collectionReady();
				}
			});
		} catch (final Exception e) {
			main.post(new Runnable() {
				@Override
				public void run() {
					listener.setCollectionFailed(new DalteNixError("collection " + file + ": " + e.getMessage()));
				}
			});
		}
	}

	private void searchFrame(byte[] frame) {
		final DalteNixSearchResponseHandler handler = responseHandler;
		final int code = ++requestCode;
		if (handler == null) {
			return;
		}
		Handler main = new Handler(Looper.getMainLooper());
		long start = SystemClock.uptimeMillis();
		final BufferedImage image = decode(frame);
		if (itemJsons == null || image == null) {
			final String message = itemJsons == null ? "no collection set" : "frame is no image";
			main.post(new Runnable() {
				@Override
				public void run() {
					handler.searchFailed(new DalteNixError(message), code);
				}
			});
			return;
		}
		final ArrayList<DalteNixResult> results = new ArrayList<DalteNixResult>();
		for (int i = 0; i < itemJsons.size(); i++) {
			if (matches(image, references.get(i))) {
				JSONObject json = itemJsons.get(i);
				// Each answer gets its own item, so contents the app adds stay with that answer.
				DalteNixItem item = json.optBoolean("ar", true)
						? new DalteNixItemAR(copy(json), references.get(i))
						: new DalteNixItem(copy(json), references.get(i));
				results.add(new DalteNixResult(item));
			}
		}
		final long took = SystemClock.uptimeMillis() - start;
		main.post(new Runnable() {
			@Override
			public void run() {
				handler.searchResults(results, took, code);
			}
		});
	}

	private static JSONObject copy(JSONObject json) {
		try {
			return new JSONObject(json.toString());
		} catch (Exception e) {
			return json;
		}
	}
}
