/*
 * Runs an augmented-reality camera screen that scans with cloud image recognition, shows content
 * for the first recognized item, and lets logged-in users capture the scene to create a tag.
 * onCreateView wires the views and calls initDalteNix, which registers this fragment for search
 * and tracking events and loads the collection. collectionReady starts the finder. searchResults
 * either tracks content delivered with the item or fetches a target by the id taken from the item
 * name, then replays itself when the fetch answers. The flags canTag, isTrackingEnabled,
 * isShowingARContent, isDalteNixContent and isLoading are shared between these callbacks and
 * decide what the tagging button and camera taps do.
 */
package ch.privavan.Privavan.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.activities.CropImageActivity;
import ch.privavan.Privavan.app.activities.LoginActivity;
import ch.privavan.Privavan.app.activities.SmartvoteTargetDetailActivity;
import ch.privavan.Privavan.app.activities.TagDetailActivity;
import ch.privavan.Privavan.app.activities.TargetDetailActivity;
import ch.privavan.Privavan.app.activities.WebviewActivity;
import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.api.target.PrivavanGetTargetByIdTask;
import ch.privavan.Privavan.app.helper.CustomDialogBuilder;
import ch.privavan.Privavan.app.helper.LocationHelper;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.Target;

import com.daltenix.DalteNixActivity;
import com.daltenix.DalteNixCameraView;
import com.daltenix.DalteNixCloudRecognition;
import com.daltenix.DalteNixContent3dmodel;
import com.daltenix.DalteNixContentBase;
import com.daltenix.DalteNixContentImage;
import com.daltenix.DalteNixContentImageButton;
import com.daltenix.DalteNixContentVideo;
import com.daltenix.DalteNixError;
import com.daltenix.DalteNixItem;
import com.daltenix.DalteNixItemAR;
import com.daltenix.DalteNixResult;
import com.daltenix.CraftARSDK;
import com.daltenix.CraftARSDKException;
import com.daltenix.DalteNixSearchResponseHandler;
import com.daltenix.DalteNixTracking;
import com.daltenix.ImageRecognition;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DalteNixCameraFragment extends Fragment implements
		PrivavanGetTargetByIdTask.Callback, DalteNixTracking.TrackingEventsHandler,
		DalteNixSearchResponseHandler, ImageRecognition.SetCollectionListener,
        CraftARSDK.TakeARSceneCallback, LocationHelper.LocationResult {

    private final String TAG = "DaltenixCameraFragment";
    /**
     * Result of the last mTracking.addItem call; searchResults starts tracking only while it is
     * null. It is reset only when the found item is AR, and otherwise keeps its earlier value,
     * which is not read because haveContent is then false.
     */
    private DalteNixError error = null;
    /**
     * Set to false at the start of every searchResults call and to true once content is queued. At
     * the end of that method it chooses between starting tracking and restarting the finder.
     */
    private boolean haveContent = false;

    /**
     * The delayed tagging action captures a scene only when this is true and isTrackingEnabled is
     * false. It is true in the searching and new-scan states, and false while loading or showing
     * content.
     */
    private boolean canTag;
    /**
     * Set true by trackingStarted and when searchResults starts tracking. Set false by
     * trackingLost and by a tap on the scanning bar.
     */
    private boolean isTrackingEnabled;
    /**
     * Camera-view taps open a target or link only while this is true, meaning between
     * trackingStarted and trackingLost.
     */
    private boolean isShowingARContent;
    /**
     * Chooses the camera-tap branch. It is true when the recognized item arrived with its own
     * contents, and false when the contents are built from a fetched Privavan target.
     */
    private boolean isDalteNixContent;
    /**
     * True from the start of a target fetch until its response arrives. While it is set,
     * searchResults neither starts a second fetch nor restarts the finder.
     */
    private boolean isLoading;

    /**
     * onActivityResult in this fragment handles CROP_REQUEST alone. LOGIN_TO_TAG_REQUEST is used
     * through the host activity.
     */
    private final int SELECT_PHOTO_REQUEST = 3;
    private final int CROP_REQUEST = 2;
    private final int LOGIN_TO_TAG_REQUEST = 4;

    private Button taggingButton;

    private View mScanningLayout;
    private ProgressBar feedbackProgressBar;
    private TextView feedbackTextView;

    private DalteNixActivity mDalteNixActivity;
    private DalteNixTracking mTracking;
    private DalteNixCloudRecognition mCloudIR;
    /**
     * Holds the file URI of the captured JPEG until the crop returns. It is then replaced by the
     * MediaStore URI that is passed on to TagDetailActivity.
     */
    private Uri bitmapUri;
    private Bitmap croppedImage;

    /**
     * savedTarget is the last fetched target and savedItem the last AR item from a search. Both
     * survive between searches for the id match.
     */
    private Target savedTarget = null;
    private DalteNixItemAR savedItem = null;


    /**
     * The pending target fetch, if any. A tap on tracked content and onDestroy both cancel it.
     */
    PrivavanGetTargetByIdTask getTargetByIdTask = null;

    /**
     * The last results handed to searchResults. onPrivavanGetTargetByIdResponse replays them once
     * the fetched target is cached.
     */
    ArrayList<DalteNixResult> lastDalteNixResults = null;

    /**
     * The capture file imageDir/tag.jpg, overwritten on every capture. onActivityResult decodes
     * this same file after the crop activity returns.
     */
    private File fileTmp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_camera, container, false);

        // The scanning bar holds the feedback text and progress bar. Tapping it resets the screen
        // to searching.
        mScanningLayout = rootView.findViewById(R.id.layout_scanning);
        feedbackTextView = (TextView) mScanningLayout.findViewById(R.id.textButton);
        feedbackProgressBar = (ProgressBar) mScanningLayout
                .findViewById(R.id.progress_searching);
        // The host activity must be a DalteNixActivity, or this cast throws.
        mDalteNixActivity = (DalteNixActivity) getActivity();

        final DalteNixCameraView cameraView = (DalteNixCameraView) rootView
                .findViewById(R.id.camera_preview);

        // Must run after mScanningLayout is assigned, because initDalteNix makes that view visible.
        initDalteNix();

        taggingButton = (Button) rootView.findViewById(R.id.tagging_button);

        // Handles camera button events
        taggingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login check runs at tap time. The tag state is checked later, inside the
                // delayed runnable.
                if (PrivavanApi.INSTANCE.isLoggedIn()) {
                    Handler handler = new Handler();
                    // canTag and isTrackingEnabled are read 400 ms after the tap, so a search or
                    // tracking event in that window decides the outcome. For example, if
                    // trackingStarted fires in the meantime, the tap shows the tag-exists dialog
                    // instead of capturing.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (canTag && !isTrackingEnabled) {
                                CraftARSDK.Instance().stopFinder();
                                // The captured bitmap arrives later in onARSceneCaptured, on this
                                // fragment as the callback.
                                CraftARSDK.Instance().takeARSceneCapture(DalteNixCameraFragment.this);
                            } else {
                                buildAlertMessageTagExists();
                            }
                        }
                    }, 400);
                } else {
                    showLoginRequiredDialog();
                }
            }
        });

        // Returns to a clean search: tracked items are removed, tracking stops, the flags are
        // reset, and the finder starts again. It is also the way out after a failed fetch or a
        // tracking error, which both leave the finder stopped.
        mScanningLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isTrackingEnabled = false;
                canTag = true;
                CraftARSDK.Instance().stopFinder();
                mTracking.removeAllItems();
                mTracking.stopTracking();
                showIsSearching();
                CraftARSDK.Instance().startFinder();
            }
        });

        cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing unless an item is tracked, AR content is showing, and savedItem
                // holds at least one content.
                if (mTracking.isTracking()) {
                    if (isShowingARContent && (savedItem != null) && savedItem.getContents().size() > 0) {
                        CraftARSDK.Instance().stopFinder();
                        // Any fetch still running is cancelled so that its response cannot replay
                        // searchResults after leaving the screen.
                        if (getTargetByIdTask != null) {
                            getTargetByIdTask.cancel(true);
                        }


                        // The item name is split on underscores, and the last part is always the
                        // target id. For "abc_def_17_42" the id is "42". Names with more than two
                        // parts also carry a candidate id ("17") and an election id made of the
                        // remaining leading parts ("abc_def").
                        String[] idNameArray = savedItem.getItemName().split("_");
                        String normalTargetId = idNameArray[idNameArray.length - 1];

                        if (isDalteNixContent) {
                            Log.i(TAG, "CLICKED on DalteNixContent");
                            DalteNixContentBase baseItem = (DalteNixContentBase) savedItem.getContents().get(0);
                            try {
                                if (baseItem instanceof DalteNixContentImageButton) {
                                    // The link is read from content.contents_v2[0].hyperlink_url
                                    // in the item JSON. optString gives an empty string when the
                                    // key is absent, and the check below turns that into the error
                                    // toast.
                                    String urlToOpenInWebsiteView = "";
                                    urlToOpenInWebsiteView = savedItem.getJson()
                                            .getJSONObject("content")
                                            .getJSONArray("contents_v2")
                                            .getJSONObject(0)
                                            .optString("hyperlink_url");
                                    if ((urlToOpenInWebsiteView == null) || urlToOpenInWebsiteView.isEmpty()) {
                                        throw new Exception("no web url given for daltenix item");
                                    }
                                    if(urlToOpenInWebsiteView.startsWith("www.")) {
                                        urlToOpenInWebsiteView = "http://"  + urlToOpenInWebsiteView;
                                    }
                                    Log.i(TAG, "OPEN::: " +urlToOpenInWebsiteView);
                                    Intent intent = new Intent(getActivity(), WebviewActivity.class);
                                    intent.putExtra("UrlToLoad", urlToOpenInWebsiteView);
                                    getActivity().startActivity(intent);
                                } else if (idNameArray.length > 2) {
                                    String candidateId = idNameArray[idNameArray.length - 2];
                                    String electionId = idNameArray[0];
                                    // Joins the parts between the first and the candidate id back
                                    // with underscores. For three parts such as "e_c_t" the loop
                                    // runs zero times, so the election id is "e".
                                    for (int i = 1; i <= idNameArray.length - 3; i++) {
                                        electionId += "_" + idNameArray[i];
                                    }
                                    Intent intent = new Intent(getActivity(), SmartvoteTargetDetailActivity.class);
                                    intent.putExtra(Target.jsonExt("Id"), normalTargetId);
                                    intent.putExtra(Target.jsonExt("ElectionId"), electionId);
                                    intent.putExtra(Target.jsonExt("CandidateId"), candidateId);
                                    getActivity().startActivity(intent);
                                } else {
                                    Intent intent = new Intent(getActivity(), TargetDetailActivity.class);
                                    intent.putExtra(Target.jsonExt("Id"), normalTargetId);
                                    getActivity().startActivity(intent);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                                Toast msgToast = Toast.makeText(getActivity(),
                                        getString(R.string.err_tags_load), Toast.LENGTH_LONG);
                                msgToast.show();
                            }
                        } else {
                            Log.i(TAG, "CLICKED on Privavan AR Content");
                            // savedTarget is set only by a successful fetch. Without it there is no
                            // target to open, so the error toast is shown.
                            if (savedTarget != null) {
                                // The smartvote case uses the id from the item name. The plain
                                // case below uses the id of the cached target instead.
                                if (idNameArray.length > 2) {
                                    String candidateId = idNameArray[idNameArray.length - 2];
                                    String electionId = idNameArray[0];
                                    for (int i= 1; i <= idNameArray.length - 3; i++){
                                        electionId += "_" + idNameArray[i];
                                    }
                                    Intent intent = new Intent(getActivity(), SmartvoteTargetDetailActivity.class);
                                    intent.putExtra(Target.jsonExt("Id"), normalTargetId);
                                    intent.putExtra(Target.jsonExt("ElectionId"), electionId);
                                    intent.putExtra(Target.jsonExt("CandidateId"), candidateId);
                                    getActivity().startActivity(intent);
                                } else {
                                    Intent intent = new Intent(getActivity(), TargetDetailActivity.class);
                                    intent.putExtra(Target.jsonExt("Id"), savedTarget.getId());
                                    getActivity().startActivity(intent);
                                }
                            } else {
                                Toast msgToast = Toast.makeText(getActivity(),
                                        getString(R.string.err_tags_load), Toast.LENGTH_LONG);
                                msgToast.show();
                            }
                        }
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Writes the capture as a JPEG at quality 100 into the app-private imageDir, then starts
     * cropping. A null bitmap, or an exception while writing, ends the flow here with the finder
     * still stopped from the tagging tap.
     */
    @Override
    public void onARSceneCaptured(Bitmap bitmap) {
        // This will be called once the ARView has been captured with the taken photo in background
        if (bitmap != null) {
            Log.d(getClass().getName(), "SCREENSHOT RECEIVED: " + bitmap.toString());

            ContextWrapper cw = new ContextWrapper(Manager.getContext().getApplicationContext());
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            fileTmp = new File(directory, "tag.jpg");

            // Stream the bitmap to jpeg
            try {
                FileOutputStream fos = new FileOutputStream(fileTmp);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
                bitmapUri = Uri.fromFile(fileTmp);
                startCropImage();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }
    /**
     * Started through the fragment, so the crop result comes back to this fragment's
     * onActivityResult with CROP_REQUEST.
     */
    private void startCropImage() {
        Intent intent = new Intent(getActivity(), CropImageActivity.class);
        intent.putExtra("BitmapUri", bitmapUri);
        startActivityForResult(intent, CROP_REQUEST);
    }

    /**
     * Runs only for RESULT_OK, so a cancelled crop does nothing. The image is decoded from fileTmp
     * and saved to the media store. TagDetailActivity then gets the media-store URI, a null
     * location and altitude 0.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                case CROP_REQUEST :
                    try {
                        FileInputStream imageStream = new FileInputStream(fileTmp);
                        croppedImage = BitmapFactory.decodeStream(imageStream);
                        imageStream.close();
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        croppedImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        // insertImage returns the new image URI as a string, which is parsed back
                        // into bitmapUri.
                        String bitmapURIString = MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), croppedImage, "Title", null);
                        bitmapUri = Uri.parse(bitmapURIString);
                        Intent intent = new Intent(getActivity(), TagDetailActivity.class);
                        Bundle args = new Bundle();
                        args.putParcelable("Tag Image URI", bitmapUri);
                        args.putParcelable("taglocation", null);
                        args.putDouble("tagaltitude", 0);
                        intent.putExtra("bundle", args);
                        intent.putExtra("Source", "DalteNixCameraFragment");
                        // NEW_TASK together with CLEAR_TOP starts the tag screen and clears any
                        // copy of it already above it in the task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getActivity().startActivity(intent);
                    } catch (IOException e) {
                        Toast msgToast = Toast.makeText(getActivity(),
                                getString(R.string.img_crop_err), Toast.LENGTH_LONG);
                        msgToast.show();
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the same TagDetailActivity request as onActivityResult, but with the latitude,
     * longitude and altitude of the fix. A null location is ignored.
     */
    @Override
    public void gotLocation(Location location){
        //Got the location!

        if (location != null) {
            Toast.makeText(getActivity(), getString(R.string.got_location), Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(getActivity(), TagDetailActivity.class);
            LatLng tagPosition = new LatLng(location.getLatitude(), location.getLongitude());
            Double tagAltitude = location.getAltitude();
            Bundle args = new Bundle();
            args.putParcelable("Tag Image URI", bitmapUri);
            args.putParcelable("taglocation", tagPosition);
            args.putDouble("tagaltitude", tagAltitude);
            intent.putExtra("bundle", args);
            intent.putExtra("Source", "DalteNixCameraFragment");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getActivity().startActivity(intent);
        }
    }

    // This function shows a dialog if the user
    // tries to tag while tagging is not possible.
    private void buildAlertMessageTagExists() {
        // The dialog cannot be dismissed by back or outside touch, only by its OK button.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.object_tag_exists_title));
        builder.setMessage(getString(R.string.object_tag_exists_desc))
                .setCancelable(false)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * OK opens LoginActivity through the host activity's startActivityForResult. The result is
     * therefore delivered to the host activity's onActivityResult, not this fragment's. Cancel
     * only closes the dialog.
     */
    private void showLoginRequiredDialog() {
        final CustomDialogBuilder builder = new CustomDialogBuilder(getActivity());
        builder.setTitle(getString(R.string.login_required_title));
        builder.setMessage(getString(R.string.login_required_message));
        builder.setDividerColor(getResources().getColor(R.color.privavan_blue));
        builder.setTitleColor(getResources().getColor(R.color.privavan_blue));
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(getActivity(),
                                LoginActivity.class);
                        getActivity().startActivityForResult(intent, LOGIN_TO_TAG_REQUEST);
                    }
                });
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    @Override
    public void onDestroy() {
        // The SDK instance is checked for null before stopping the finder. The fetch is cancelled
        // so that its callback cannot reach a destroyed fragment.
        if (CraftARSDK.Instance() != null) {
            CraftARSDK.Instance().stopFinder();
        }
        if (getTargetByIdTask != null) {
            getTargetByIdTask.cancel(true);
        }
        super.onDestroy();
    }


    /**
     * Order of setup: start the camera capture, attach cloud recognition as the search controller
     * with this fragment handling results, register this fragment for tracking events, init the
     * SDK, show the scanning bar, then load the collection. Loading answers through
     * collectionReady or setCollectionFailed.
     */
    public void initDalteNix() {

        CraftARSDK.Instance().startCapture(mDalteNixActivity);

        mCloudIR = DalteNixCloudRecognition.Instance();

        mCloudIR.setDalteNixSearchResponseHandler(this);
        CraftARSDK.Instance().setSearchController(mCloudIR.getSearchController());


        mTracking = DalteNixTracking.Instance();
        mTracking.setTrackingEventsHandler(this);

        CraftARSDK.Instance().init(mDalteNixActivity.getApplicationContext());
        // mScanningLayout must already be set when this runs, which is why onCreateView calls this
        // method only after binding the views.
        mScanningLayout.setVisibility(View.VISIBLE);
        mCloudIR.setCollection("YOUR_COLLECTION_TOKEN", this);


    }

    // Called when the camera preview has started; nothing to do here
    public void onPreviewStarted(int previewWidth, int previewHeight) {
    }

    // Called when the camera could not be opened; nothing to do here
    public void onCameraOpenFailed() {
    }

    @Override
    public void collectionReady() {
        // This is the first point where scanning starts after the screen is created.
        CraftARSDK.Instance().startFinder();
    }

    @Override
    public void setCollectionFailed(DalteNixError dalteNixError) {
        // Nothing restarts here, so the finder stays off until the scanning bar is tapped.
        Log.d(TAG, "search failed! " + dalteNixError.getErrorMessage());
    }

    // Handles the cloud recognition results: loads the found content
    // and starts tracking it, or restarts scanning
    @Override
    public void searchResults(final ArrayList<DalteNixResult> results, final long searchTimeMillis, final int requestCode) {
        //stop finding for now
        CraftARSDK.Instance().stopFinder();

        haveContent = false;
        if (isAdded()) {
            // Guarded by isAdded because getString and getActivity need an attached fragment. A
            // replayed call reports 0 ms.
            Toast.makeText(getActivity(), getString(R.string.search_result_time, searchTimeMillis), Toast.LENGTH_SHORT).show();
        }
        lastDalteNixResults = results;

        if (results.size() > 0) {
            //item found -> load the scene now; or load the privavan item
            DalteNixResult result = results.get(0);
            Log.e(TAG, "ITEM FOUND" + result.getItem().getItemName());

            //item might be either daltenix Target or Tag
            DalteNixItem item = result.getItem();
            if (item.isAR()) {
                error = null;
                // Replaced on every AR hit, so camera taps always refer to the most recent
                // recognized item.
                savedItem = (DalteNixItemAR) item;

                //check if we have daltenix content to load
                if ((savedItem.getContents() != null) && (savedItem.getContents().size() > 0)) {
                    isDalteNixContent = true;
                    Log.i(TAG, "Scene available from catchoom --> load it!");
                    //add the item to the tracking system
                    error = mTracking.addItem(savedItem);
                    haveContent = true;
                } else {
                    isDalteNixContent = false;
                    String[] idNameArray = item.getItemName().split("_");

                    //Tag found, we have privavan content to start,
                    // but first check if we already loaded the target
                    if ((savedTarget != null) && (idNameArray[idNameArray.length - 1].compareToIgnoreCase(savedTarget.getId()) == 0)) {
                        //Object exists already
                        Log.i(TAG, "already loaded");
                        if (!haveContent) {
                            // An unpublished target leaves haveContent false, so scanning
                            // restarts. The target stays cached, so scanning the same item again
                            // skips the fetch.
                            if (savedTarget.isPublished()) {
                                if (savedTarget.getMediaType() == Target.MediaType.TEXT) {
                                    String imageUri = "drawable://" + R.drawable.helltransblue;
                                    DalteNixContentImage myImage = new PrivavanImageContent(imageUri);
                                    myImage.setWrapMode(2);
                                    savedItem.addContent(myImage);
                                    error = mTracking.addItem(savedItem);
                                    haveContent = true;
                                } else if (savedTarget.getMediaType() == Target.MediaType.IMAGE) {
                                    // The image URL is built from the media id: .jpg for two-part
                                    // names, .png for names with more than two parts. For media id
                                    // "m5" and name "abc_def_17_42" this gives ".../m5.png".
                                    String urlToDownload = "https://storage.example/multimediaobjects/" + savedTarget.getMediaId() + ".jpg";
                                    if (idNameArray.length > 2) {
                                        urlToDownload = "https://storage.example/multimediaobjects/" + savedTarget.getMediaId() + ".png";
                                    }
                                    DalteNixContentImage myImage = new PrivavanImageContent(urlToDownload);
                                    myImage.setWrapMode(2);
                                    savedItem.addContent(myImage);
                                    error = mTracking.addItem(savedItem);
                                    haveContent = true;
                                } else if (savedTarget.getMediaType() == Target.MediaType.AUDIO) {
                                    // No content is added for audio. haveContent is still set, so
                                    // the block below starts tracking instead of restarting the
                                    // finder, because error was set to null above.
                                    haveContent = true;
                                } else if (savedTarget.getMediaType() == Target.MediaType.VIDEO) {
                                    Log.i(TAG, "TARGET ID: " + item.getItemName() + ", " + savedTarget.getMediaId());

                                    // Videos use the media id with an "_android.mp4" suffix and
                                    // are set to loop and start playing on their own.
                                    String urlToDownload = "https://storage.example/multimediaobjects/" + savedTarget.getMediaId() + "_android.mp4";
                                    DalteNixContentVideo myVideo = new DalteNixContentVideo(urlToDownload);
                                    myVideo.setWrapMode(2);
                                    myVideo.setLooping(true);
                                    myVideo.setAutoPlay(true);
                                    savedItem.addContent(myVideo);
                                    error = mTracking.addItem(savedItem);
                                    haveContent = true;
                                } else if (savedTarget.getMediaType() == Target.MediaType.THREED) {
                                    String myModelName = savedTarget.getModelName3d();
                                    DalteNixContent3dmodel model3d = null;
                                    // Only these names are loaded from bundled .obj assets. Any
                                    // other model is described in JSON built from the target's
                                    // media id and URL and the item id.
                                    if ((myModelName.compareToIgnoreCase("obj3d_love") == 0) ||
                                            (myModelName.compareToIgnoreCase("obj3d_smiley") == 0) ||
                                            (myModelName.compareToIgnoreCase("obj3d_privavan") == 0) ||
                                            (myModelName.compareToIgnoreCase("obj3d_shamrock") == 0) ||
                                            (myModelName.compareToIgnoreCase("obj3d_ghost") == 0) ||
                                            (myModelName.compareToIgnoreCase("obj3d_poo") == 0) ||
                                            (myModelName.compareToIgnoreCase("proinnerstadt_logo_purple") == 0) ||
                                            (myModelName.compareToIgnoreCase("proinnerstadt_logo_hellblau") == 0)) {
                                        Log.i(TAG, "TARGET ID: " + item.getItemName() + ", " + myModelName);
                                        File file = Manager.getAssetPathAsFile(getActivity().getApplicationContext(), myModelName + ".obj");

                                        model3d = new DalteNixContent3dmodel(file.getPath());
                                        // Every bundled model except obj3d_privavan is drawn at half
                                        // size. obj3d_ghost is also drawn at 70 % opacity.
                                        if (myModelName.compareToIgnoreCase("obj3d_privavan") != 0) {
                                            model3d.setScale(new float[]{.5f, .5f, .5f});
                                        }
                                        if (myModelName.compareToIgnoreCase("obj3d_ghost") == 0) {
                                            model3d.setAlpha(.7f);
                                        }

                                    } else {
                                        try {
                                            // The values are inserted without escaping, so the
                                            // JSON parses only when they contain no quote
                                            // characters. If either exception is caught, model3d
                                            // is still null when it reaches addContent below.
                                            String model3dJsonString = "{\"id\":\"" + savedTarget.getMediaId() + "\",\"type\":\"3dmodel\",\"model_url\":\"" + savedTarget.getMediaUrl() + "\",\"textures\":{},\"uuid\":\"" + savedItem.getItemId() + "\"}";
                                            JSONObject model3dJson = new JSONObject(model3dJsonString);
                                            model3d = new DalteNixContent3dmodel(model3dJson);
                                        } catch (JSONException jsonException) {
                                            Log.e(TAG, "Error creating json object with downloadable 3d model content");
                                        } catch (CraftARSDKException sdkException) {
                                            Log.e(TAG, "Error creating downloadable 3d model with json object");
                                        }
                                    }
                                    savedItem.addContent(model3d);
                                    error = mTracking.addItem(savedItem);
                                    haveContent = true;
                                }
                            } else {
                                Log.i(TAG, "NOT PUBLISHED! CONTENT FETCHED");
                                haveContent = false;
                            }
                        }
                        //object has to be fetched first
                    } else {
                        // Only one fetch runs at a time. The return keeps scanning stopped until
                        // a successful response replays this method, or after a failed one the
                        // scanning bar is tapped. If a fetch is already running,
                        // haveContent stays false and the finder is not restarted below.
                        if (!isLoading) {
                            isLoading = true;
                            Log.i(TAG, "have to fetch");
                            showIsLoading();
                            // The id is the last underscore part of the item name. The answer
                            // arrives in onPrivavanGetTargetByIdResponse.
                            getTargetByIdTask = PrivavanApi.INSTANCE.getTargetById(idNameArray[idNameArray.length - 1], true, this);
                            return;
                        }
                    }
                }
            }
        }
        if (haveContent) {
            // If found, start tracking immediately
            if (error == null) {
                Log.i(TAG, "START TRACKING!");
                // Tracking starts only when addItem reported no error. An error is logged, and the
                // finder stays stopped until the scanning bar is tapped.
                mTracking.startTracking();
                isTrackingEnabled = true;
                showTapForNewScan();
                // This must come after showTapForNewScan, which sets canTag to true. Otherwise
                // tagging would be allowed while content is tracked.
                canTag = false;
            } else {
                Log.e(TAG, "PROBLEM WITH TRACKING ITEM: " + error.getErrorMessage());

            }
        } else {
            //restart scanning
            Log.i(TAG, "RESTART SCANNING");
            // While a fetch is pending, the finder stays stopped. The response restarts the flow, or
            // after a failed fetch a tap on the scanning bar does.
            if (!isLoading) {
                CraftARSDK.Instance().startFinder();
            }
            // Tagging is allowed whenever no content was found, even while a fetch is pending.
            canTag = true;
        }
    }


    /**
     * A failure clears the cached target and shows the error twice: as a toast with its title, and
     * through displayError.
     */
    @Override
    public void onPrivavanGetTargetByIdResponse(final boolean success, final PrivavanError error, final Target target) {
        // isLoading is cleared on either answer, so a later search can fetch again.
        isLoading = false;
        if (success){
            Log.i(TAG, "GOT RESPONSE TAG: " + target.getTitle() + " " + target.getId());
            savedTarget = target;
            // Replays the stored results with the fetched target cached, so the match check above
            // now takes the load branch. The search time and request code are 0. A paused screen
            // only keeps the target, so the finder is not started in the background.
            if (isResumed()) {
                searchResults(lastDalteNixResults, 0, 0);
            }
        } else {
            savedTarget = null;
            // The finder stays stopped; a tap on the scanning bar starts a new scan.
            showTapForNewScan();
            Toast.makeText(getActivity(), getString(R.string.target_load_error) + error.getTitle(), Toast.LENGTH_SHORT).show();
            error.displayError(getActivity());
        }
    }

    // Called when tracking of an item has started
    @Override
    public void trackingStarted(final DalteNixItemAR trackedItem) {
        // Taps on the camera view become active from here, because isShowingARContent is set.
        isTrackingEnabled = true;
        feedbackProgressBar.setVisibility(View.GONE);
        Log.i(TAG, "TRACKING STARTED");
        isShowingARContent = true;
        showIsTrackingContent();
    }


    // Called when tracking of an item has been lost
    @Override
    public void trackingLost(final DalteNixItemAR trackedItem) {
        // showTapForNewScan at the end hides the progress bar again and sets canTag, so tagging is
        // possible once the content is lost.
        isTrackingEnabled = false;
        feedbackProgressBar.setVisibility(View.VISIBLE);
        Log.i(TAG, "TRACKING LOST");
        isShowingARContent = false;
        showTapForNewScan();
    }

    @Override
    public void trackingTimeoutOver()
    {
    }


    /**
     * Each of the four state helpers below sets canTag together with the feedback text. The last
     * helper called decides whether the tagging button captures.
     */
    private void showTapForNewScan() {
        feedbackProgressBar.setVisibility(View.GONE);
        canTag = true;
        feedbackTextView.setText(getString(R.string.explore_new_scan));
    }

    /**
     * The only helper that makes the scanning bar visible again after onPause or onStop hid it.
     */
    private void showIsSearching() {
        mScanningLayout.setVisibility(View.VISIBLE);
        feedbackProgressBar.setVisibility(View.VISIBLE);
        canTag = true;
        feedbackTextView.setText(getString(R.string.feedback_visual_search));
    }

    private void showIsTrackingContent() {
        feedbackProgressBar.setVisibility(View.GONE);
        canTag = false;
        feedbackTextView.setText(getString(R.string.explore_content_showing));
    }

    /**
     * Blocks tagging while a target is being fetched.
     */
    private void showIsLoading() {
        feedbackProgressBar.setVisibility(View.VISIBLE);
        canTag = false;
        feedbackTextView.setText(getString(R.string.explore_content_loading));
    }

    // Callback when a search fails; the error is only logged
    @Override
    public void searchFailed(final DalteNixError dalteNixError, final int requestCode)
    {
        Log.d(TAG, "Search failed :"+dalteNixError.getErrorMessage());
    }

    @Override
    public void onPause() {
        super.onPause();
        CraftARSDK.Instance().stopFinder();
        // The bar is hidden while paused. onResume shows it again in the searching state.
        mScanningLayout.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();
        CraftARSDK.Instance().stopFinder();
        mScanningLayout.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        // onResume does not restart the finder itself. It only restores the searching text and the
        // bar that onPause and onStop hid.
        Log.e("RESUME", "RESUMING CRAFTARFRAGMENT");
        super.onResume();
        showIsSearching();
    }
}
