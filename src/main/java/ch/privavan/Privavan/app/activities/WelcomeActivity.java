/*
 * Hosts the app's main screen: a content fragment chosen from the launch intent and the login
 * state, a sliding menu from the right, and an action-bar menu button with an unread badge.
 * onCreate stores the intent's "Source" extra in exploreFragmentSource, restores mContent from
 * saved state and arms a significant-motion trigger sensor. onPostCreate uses that source to pick
 * the content, then commits both the content and the menu fragments. Each motion trigger, when
 * logged in with GPS on, asks LocationHelper for a fix; gotLocation posts it, and
 * onPrivavanPostUserPositionResponse logs the outcome. onResume and onPause set and clear
 * GcmIntentService.currentActivity under its lock.
 */
package ch.privavan.Privavan.app.activities;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.api.PrivavanError;
import ch.privavan.Privavan.app.api.account.PrivavanPostUserPositionTask;
import ch.privavan.Privavan.app.fragments.DalteNixCameraFragment;
import ch.privavan.Privavan.app.fragments.MapExploreFragment;
import ch.privavan.Privavan.app.fragments.MenuFragment;
import ch.privavan.Privavan.app.fragments.MessagesFragment;
import ch.privavan.Privavan.app.fragments.WelcomeFragment;
import ch.privavan.Privavan.app.gcm.GcmIntentService;
import ch.privavan.Privavan.app.helper.LocationHelper;
import ch.privavan.Privavan.app.manager.Manager;

import com.daltenix.DalteNixActivity;
import com.daltenix.CraftARSDK;
import com.facebook.AppEventsLogger;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class WelcomeActivity extends DalteNixActivity implements
    ActionBar.OnNavigationListener, PrivavanPostUserPositionTask.Callback,
    LocationHelper.LocationResult {

  /**
   * Intent extra key read in onPostCreate; the value "MessageFragment", in any case, replaces the
   * chosen content with a MessagesFragment.
   */
  public static final String OPEN_FRAGMENT_REQUEST = "open_fragment";
  /**
   * Intent extra key; when true, onActivityResult passes the child's result code back and finishes
   * this activity.
   */
  public static final String CLOSE_AFTER_LOGIN_REQUEST = "close_after_login";

  /**
   * Fragment placed, or about to be placed, in content_frame; saved under "mContent" in
   * onSaveInstanceState and read back in onCreate.
   */
  private Fragment mContent;

  private SlidingMenu slidingMenu;

  private boolean closeAfterLogin = false;
  LocationHelper locationHelper;
  /**
   * Refreshed by checkGPSState just before each read in the motion trigger.
   */
  private boolean gpsEnabled;
  /**
   * Held so onDestroy can cancel a pending position post; each new post overwrites it.
   */
  PrivavanPostUserPositionTask postUserPositionTask = null;
  Bundle mySavedInstanceState;

  private SensorManager mSensorManager;

  private RelativeLayout badgeContainer;
  private TextView badgeNumberTextView;

  /**
   * Last preview size from onPreviewStarted; stays 0 until a preview has started.
   */
  private int myARCamWidth = 0;
  private int myARCamHeight = 0;
  private boolean firstTimeDalteNixCam = true;
  private Sensor mSensor;
  private TriggerEventListener mTriggerEventListener;
  /**
   * Fragment name compared case-insensitively when content is chosen; "" selects the default
   * branch.
   */
  private String exploreFragmentSource = "";

  @Override
  public void onCameraOpenFailed() {
    Log.e("AAA", "AAA: camera open failed");
  }

  /**
   * Only matters while mContent is null; content already chosen by onPostCreate or onResume is not
   * replaced.
   */
  public void setSource(String source) {
    exploreFragmentSource = source;
  }

  @Override
  public void onPreviewStarted(int width, int height) {
    myARCamWidth = width;
    myARCamHeight = height;
    Log.e("AAA", "AAA: preview started: " + myARCamWidth + " - " + myARCamHeight);
    // The size goes to the fragment only when the camera fragment is the current content;
    // otherwise it is just stored.
    if (mContent instanceof DalteNixCameraFragment) {
      ((DalteNixCameraFragment) mContent).onPreviewStarted(width, height);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    mySavedInstanceState = savedInstanceState;
    super.onCreate(savedInstanceState);
    Intent intent = getIntent();
    if ((intent != null) && (intent.getExtras() != null)) {
      // Extras without a "Source" entry, such as a notification's deep link, give "".
      exploreFragmentSource = intent.getExtras().getString("Source", "");
    } else {
      exploreFragmentSource = "";
    }
    CraftARSDK.Instance().init(getApplicationContext());
    Log.i(getClass().getName(), "RESTORE: restoring TO BUNDLE: " + savedInstanceState);
    // Without saved state mContent stays null, so onPostCreate and onResume choose fresh content.
    if (savedInstanceState != null) {
      mContent =
          getFragmentManager().getFragment(
              savedInstanceState, "mContent");
      Log.e(getClass().getName(), "RESTORE: mContent: " + mContent);
    }


    // retrieves the default sensor for significant motions 
    mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

    // On devices lacking this sensor no listener is built, so mTriggerEventListener stays null and
    // onDestroy skips the cancel.
    if (mSensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION) != null) {
      mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION);
      initSignificantLocationSensor();
    }
  }

  @Override
  public void onPostCreate() {
    // Restored content skips this choice, so a recreated activity keeps its fragment unless the
    // later checks replace it.
    if (mContent == null) {
      // At app startup, there is no current fragment,
      // so we check if the app is logged in.
      // If it is, we pick the fragment from the given source,
      // if not we set the content to the "WelcomeFragment"
      if (PrivavanApi.INSTANCE.isLoggedIn()) {
        // Example: Source "mapexplorefragment" gives MapExploreFragment; "MeFragment" gives
        // WelcomeFragment here while onResume maps it to the camera; any other value, "" included,
        // gives the camera fragment.
        if (exploreFragmentSource.compareToIgnoreCase("DalteNixCameraFragment") == 0) {
          mContent = new DalteNixCameraFragment();
        } else if (exploreFragmentSource.compareToIgnoreCase("MapExploreFragment") == 0
               || exploreFragmentSource.compareToIgnoreCase("LocationTaggingActivity") == 0) {
          mContent = new MapExploreFragment();
        } else if (exploreFragmentSource.compareToIgnoreCase("MeFragment") == 0) {
          mContent = new WelcomeFragment();
        } else {
          mContent = new DalteNixCameraFragment();
        }
      } else {
        mContent = new WelcomeFragment();
        getActionBar().setTitle(getString(R.string.signin));
      }
    }

    // Opening fragments from some given deeplinks (ex notifications)
    setContentView(R.layout.content_frame);
    // Runs after both restoration and the choice above, so this deep link wins over either.
    String openFragment = getIntent().getStringExtra(OPEN_FRAGMENT_REQUEST);
    if (openFragment != null && openFragment.equalsIgnoreCase("MessageFragment")) {
      mContent = new MessagesFragment();
    }

    closeAfterLogin = getIntent().getBooleanExtra(CLOSE_AFTER_LOGIN_REQUEST, false);
    // A restored camera fragment was added before content_frame existed, so it has no view.
    if (mContent instanceof DalteNixCameraFragment && mContent.isAdded()) {
      mContent = new DalteNixCameraFragment();
    }
    // replace removes whatever content_frame held, leaving only mContent there.
    getFragmentManager()
        .beginTransaction()
        .replace(R.id.content_frame, mContent).commit();

    // set up the sliding menu from the right
    slidingMenu = new SlidingMenu(this);
    slidingMenu.setMode(SlidingMenu.RIGHT);
    // The menu leaves 50dp of content visible, converted to pixels by screen density; for example
    // 50dp at density 2.0 is 100 pixels.
    slidingMenu.setBehindOffset((int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
    slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
    // The menu_frame layout set here supplies the R.id.menu_frame container that the next
    // transaction fills.
    slidingMenu.setMenu(R.layout.menu_frame);
    getFragmentManager()
        .beginTransaction()
        .replace(R.id.menu_frame, new MenuFragment())
        .commit();

  }

  /* The trigger listener is available only from API 18 (4.3 Jelly Bean MR2).
   * On each significant motion the user position is sent when logged in,
   * then the listener is registered again.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  private void initSignificantLocationSensor() {
    // One listener object is reused for every re-registration, so onDestroy can cancel it with the
    // same reference.
    mTriggerEventListener = new TriggerEventListener() {
        @Override
        public void onTrigger(TriggerEvent event) {
          if (PrivavanApi.INSTANCE.isLoggedIn()) {
            checkGPSState();
            if (gpsEnabled) {
              // A new LocationHelper per trigger; its result comes back through gotLocation.
              locationHelper = new LocationHelper();
              locationHelper.getLocation(Manager.getContext(), WelcomeActivity.this);
            } else {
              // Each trigger with GPS off shows another dialog.
              buildAlertMessageNoGps();
            }
          }
          // Re-register, a trigger sensor fires only once
          mSensorManager.requestTriggerSensor(mTriggerEventListener, mSensor);
        }
    };
    if (mSensorManager != null) {
      mSensorManager.requestTriggerSensor(mTriggerEventListener, mSensor);
    }
  }

  @Override
  public void gotLocation(Location location) {
    // A null location posts nothing and leaves locationHelper set.
    if (location != null) {
      // If we get a location we post it as the user position
      postUserPositionTask = PrivavanApi.INSTANCE.postUserPositionRequestForPushMessage(
          location.getLatitude(), location.getLongitude(), "android", this);
      locationHelper = null; // We don't care for the location anymore
    }
  }

  @Override
  public void onPrivavanPostUserPositionResponse(boolean success, PrivavanError error) {
    // The result is only logged; a failed post is not retried.
    if (success) {
      Log.i(getClass().getName(), "SENT LOCATION OK");
    } else {
      Log.i(getClass().getName(), "PROBLEM SENDING LOCATION: " + error);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main_activity_actions, menu);

    // Handling the "hamburger" menu
    View menuContainer = menu.findItem(R.id.action_menu)
        .getActionView();
    // The custom action view handles its own clicks; onOptionsItemSelected also toggles the menu
    // for the same item id.
    menuContainer.setClickable(true);
    menuContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        slidingMenu.toggle(true);
      }
    });
    // These lookups must succeed before updateBadgeNumber, which uses badgeNumberTextView
    // directly.
    badgeContainer = (RelativeLayout) menuContainer
        .findViewById(R.id.badge_container);
    badgeNumberTextView = (TextView) badgeContainer
        .findViewById(R.id.menu_icon_badge_number);

    updateBadgeNumber();

    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Requires onCreateOptionsMenu to have run, since badgeNumberTextView is assigned there.
   */
  public void updateBadgeNumber() {
    String badgeNumber = Manager.getPreferences().getString("BADGE_NUMBER", "");
    // Example: "3" while logged in shows "3"; "", "0" or a logged-out user hides the badge. Other
    // strings are shown as stored, so "03" shows "03".
    if (badgeNumber == null
        || badgeNumber.equalsIgnoreCase("") 
        || badgeNumber.equalsIgnoreCase("0")
        || (!PrivavanApi.INSTANCE.isLoggedIn())) {
      badgeNumberTextView.setVisibility(View.GONE);
    } else {
      badgeNumberTextView.setVisibility(View.VISIBLE);
      badgeNumberTextView.setText(badgeNumber);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case R.id.action_menu:
        slidingMenu.toggle(true);
        break;
      case android.R.id.home:
        // With an empty back stack, Up opens TutorialActivity and closes this activity; otherwise
        // it pops one fragment.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
          Intent intent = new Intent(this, TutorialActivity.class);
          startActivity(intent);
          finish();
        } else {
          getFragmentManager().popBackStack();
        }
        break;
      default:
        result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Any child result finishes this activity when the flag is set, whatever its request code.
    if (closeAfterLogin) {
      setResult(resultCode);
      finish();
    }
  }

  @Override
  public boolean onNavigationItemSelected(int itemPosition, long itemId) {
    // Returning false leaves navigation selections unhandled.
    return false;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saved first, so the fragments' state is kept and a pending commit of mContent has run.
    super.onSaveInstanceState(outState);
    try {
      Log.i(getClass().getName(), "SAVING TO BUNDLE: " + mContent);
      // If the fragment can't be stored, for example one not currently in the fragment manager,
      // the catch swaps in a WelcomeFragment that is neither committed nor saved.
      getFragmentManager().putFragment(outState, "mContent", mContent);
    } catch (Exception e) {
      mContent = new WelcomeFragment();
    }
  }

  public void switchContent(Fragment fragment) {
    // mContent is updated before the asynchronous commit runs, so onSaveInstanceState sees the new
    // fragment.
    mContent = fragment;
    getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment)
        .commit();
    slidingMenu.showContent();
    // Workaround: the DalteNix camera fragment is shown by recreating the activity
    if (fragment instanceof DalteNixCameraFragment) {
      // recreate saves mContent and rebuilds the activity, so onCreate restores it and
      // onPostCreate runs its checks again.
      super.recreate();
    }
  }

  private void checkGPSState() {
    final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    // Only the GPS provider counts; network location alone leaves gpsEnabled false.
    gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  private void buildAlertMessageNoGps() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    // Not cancelable, so only the two buttons close the dialog.
    builder.setMessage(getString(R.string.gps_off))
        .setCancelable(false)
        .setPositiveButton(R.string.ok,
        new DialogInterface.OnClickListener() {
            public void onClick(
                    final DialogInterface dialog, final int id) {
              Intent gpsSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
              // cleanup the backstack
              gpsSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

              startActivity(gpsSettingsIntent);
        }
        })
        .setNegativeButton(R.string.cancel,
        new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.cancel();
            }
        });
    final AlertDialog alert = builder.create();
    alert.show();
  }

  @Override
  public void onResume() {
    Log.e("RESUME", "RESUMING WelcomeActivity");
    // Lock shared with the GCM service's currentActivity field; it points at this activity from
    // onResume until onPause clears it.
    synchronized (GcmIntentService.CURRENTACTIVITYLOCK) {
      GcmIntentService.currentActivity = this;
    }
    // setSource can store null, and compareToIgnoreCase below would fail on it.
    if (exploreFragmentSource == null) {
      exploreFragmentSource = "";
    }
    // Content shown by onPostCreate is kept, so it stays the fragment in the container. This
    // method only assigns a missing mContent and does not commit it to the container.
    if (mContent == null && exploreFragmentSource.compareToIgnoreCase("DalteNixCameraFragment") == 0) {
      mContent = new DalteNixCameraFragment();
    } else if (mContent == null) {
      if (exploreFragmentSource.compareToIgnoreCase("MapExploreFragment") == 0
        || exploreFragmentSource.compareToIgnoreCase("LocationTaggingActivity") == 0) {
        mContent = new MapExploreFragment();
      } else if (exploreFragmentSource.compareToIgnoreCase("MeFragment") == 0) {
        if (PrivavanApi.INSTANCE.isLoggedIn()) {
          mContent = new DalteNixCameraFragment();
        } else {
          mContent = new WelcomeFragment();
        }
      } else {
        mContent = new DalteNixCameraFragment();
      }
    }
    super.onResume();

    // Paired with deactivateApp in onPause so app events are counted only while this activity is
    // in front.
    AppEventsLogger.activateApp(this);
  }

  @Override
  public void onPause() {
    synchronized (GcmIntentService.CURRENTACTIVITYLOCK) {
      GcmIntentService.currentActivity = null;
    }
    super.onPause();
    AppEventsLogger.deactivateApp(this);
  }

  @Override
  public void onDestroy() {
    // Only the most recent post is cancelled, since each post replaces this reference.
    if (postUserPositionTask != null) {
      postUserPositionTask.cancel(true);
    }
    // The significant-motion listener re-registers itself, so it is cancelled here.
    if (mTriggerEventListener != null) {
      // Cancels with the same sensor the listener was registered on in onCreate.
      mSensorManager.cancelTriggerSensor(mTriggerEventListener, mSensor);
    }
    super.onDestroy();
  }
}
