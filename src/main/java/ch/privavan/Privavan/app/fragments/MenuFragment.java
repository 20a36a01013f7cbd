/*
 * Builds the side menu from a string array, opens the screen for the tapped row in the hosting
 * WelcomeActivity, and signs the user out from the last row. Row positions are the constants
 * below. The adapter rebuilds each row's label and new-message badge from the login state and the
 * stored badge count. A preference listener, active between onResume and onPause, redraws the list
 * when stored values change.
 */
package ch.privavan.Privavan.app.fragments;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.activities.WelcomeActivity;
import ch.privavan.Privavan.app.api.PrivavanApi;
import ch.privavan.Privavan.app.manager.Manager;

import java.util.Calendar;

/*
 * Fragment for the side menu: one entry per screen (R.array.menu_items), the messages entry
 * with the number of new messages, and a last entry to sign in or sign out.
 */
public class MenuFragment extends Fragment implements AdapterView.OnItemClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Positions in R.array.menu_items; onItemClick and the adapter compare list positions with
     * these values, so their order must match the array.
     */
    public static final int CAMERA = 0;
    public static final int MAP = 1;
    public static final int MY_TAGS = 2;
    public static final int TAGS_I_LIKE = 3;
    public static final int MESSAGES = 4;
    public static final int TIMELINE = 5;
    public static final int IMPRESSUM = 6;
    public static final int SIGN_IN_OUT = 7;

    private ListView menuList;
    private MenuAdapter menuAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu, container, false);

        menuList = (ListView) view.findViewById(R.id.menu_list);
        menuAdapter = new MenuAdapter(getResources().getStringArray(R.array.menu_items));
        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // the new-message count and the sign in/out entry follow the stored values
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .registerOnSharedPreferenceChangeListener(this);
        // Redraws at once because changes made while paused were not heard.
        menuAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        // Unregistered here so the fragment gets no callbacks while paused; each onResume
        // registers it again.
        PreferenceManager.getDefaultSharedPreferences(getActivity())
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key triggers a full redraw, since getView rereads both the badge count and the login
        // state.
        menuAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Fragment fragment = null;
        // A position outside these constants leaves fragment null, so nothing is shown.
        switch (position) {
            case CAMERA:
                fragment = new DalteNixCameraFragment();
                break;
            case MAP:
                fragment = new MapExploreFragment();
                break;
            case MY_TAGS:
                fragment = new MyTagsFragment();
                break;
            case TAGS_I_LIKE:
                fragment = new MeTagLikesFragment();
                break;
            case MESSAGES:
                fragment = new MessagesFragment();
                break;
            case TIMELINE:
                fragment = new TimelineFragment();
                break;
            case IMPRESSUM:
                fragment = new ImpressumFragment();
                break;
            case SIGN_IN_OUT:
                // When signed in, this row signs out first; in both cases it then shows
                // WelcomeFragment.
                if (PrivavanApi.INSTANCE.isLoggedIn()) {
                    signOut();
                }
                fragment = new WelcomeFragment();
                break;
        }
        // The hosting activity must be a WelcomeActivity, or this cast fails.
        if (fragment != null) {
            ((WelcomeActivity) getActivity()).switchContent(fragment);
        }
    }

    /**
     * Clears the stored tokens, so the app is no longer logged in.
     */
    private void signOut() {
        // Both expirations are set to time 0 of the epoch, so each lies in the past.
        Calendar expired = Calendar.getInstance();
        expired.setTimeInMillis(0);
        Manager.getUserInfo().setAccessToken("");
        Manager.getUserInfo().setAccessTokenExpiration(expired);
        Manager.getUserInfo().setRefreshToken("");
        Manager.getUserInfo().setRefreshTokenExpiration(expired);
        ((WelcomeActivity) getActivity()).updateBadgeNumber();
        // Redraws the rows so the last one shows the sign-in label once isLoggedIn reports false.
        menuAdapter.notifyDataSetChanged();
    }

    private class MenuAdapter extends ArrayAdapter<String> {

        public MenuAdapter(String[] items) {
            super(getActivity(), R.layout.menu_list_row, R.id.title, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView reuses convertView when given and resets the title from the array, so
            // the sign-in label below has to be set again on every call.
            View row = super.getView(position, convertView, parent);
            TextView title = (TextView) row.findViewById(R.id.title);
            View newCircleContainer = row.findViewById(R.id.new_circle_container);
            TextView newCircle = (TextView) row.findViewById(R.id.new_circle);

            if (position == SIGN_IN_OUT && !PrivavanApi.INSTANCE.isLoggedIn()) {
                title.setText(getString(R.string.signin));
            }

            String badgeNumber = Manager.getPreferences().getString("BADGE_NUMBER", "");
            // The badge shows only on the messages row while signed in and with a count other than
            // empty or 0, e.g. "3" shows 3. Every other case hides it, because a recycled row may
            // still show the circle.
            if (position == MESSAGES && PrivavanApi.INSTANCE.isLoggedIn()
                    && !badgeNumber.equals("") && !badgeNumber.equals("0")) {
                newCircle.setText(badgeNumber);
                newCircleContainer.setVisibility(View.VISIBLE);
            } else {
                newCircleContainer.setVisibility(View.GONE);
            }
            return row;
        }
    }
}
