/*
 * Welcome screen with four buttons, all handled by one onClick that compares the clicked view with
 * each stored button. Try-out asks the hosting WelcomeActivity to show DalteNixCameraFragment.
 * Register pushes TermsAndConditionsFragment onto the back stack. Login starts LoginActivity for a
 * result with LOGIN_REQUEST, and cancel starts TutorialActivity.
 */
package ch.privavan.Privavan.app.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.activities.LoginActivity;
import ch.privavan.Privavan.app.activities.TutorialActivity;
import ch.privavan.Privavan.app.activities.WelcomeActivity;

/*
 * Fragment for showing the Welcome screen
 */

public class WelcomeFragment extends Fragment implements View.OnClickListener {
	public static final int LOGIN_REQUEST = 1;
	
	private Button registerButton, loginButton, tryoutButton, cancelButton;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_welcome, container, false);

		registerButton = (Button) view.findViewById(R.id.register);
		loginButton = (Button) view.findViewById(R.id.login);
		tryoutButton = (Button) view.findViewById(R.id.tryout);
		cancelButton = (Button) view.findViewById(R.id.cancel_button);

		registerButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		tryoutButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

        getActivity().getActionBar().setTitle(getString(R.string.signin));
		return view;
	}
	
	@Override
	public void onClick(View v) {
		
		// This cast requires the fragment to be hosted by WelcomeActivity.
		WelcomeActivity activity = (WelcomeActivity) getActivity();

		if(v == tryoutButton){
			activity.switchContent(new DalteNixCameraFragment());
		} else if (v == registerButton) {
			showTermsAndConditions();
		} else if (v == loginButton){
			Intent intent = new Intent(activity, LoginActivity.class);
			// Started from the activity, so the result for LOGIN_REQUEST goes to WelcomeActivity
			// rather than to this fragment.
			activity.startActivityForResult(intent, LOGIN_REQUEST);
		} else if (v == cancelButton) {
			Intent intent = new Intent(getActivity(), TutorialActivity.class);
			startActivity(intent);
		}
	}

	private void showTermsAndConditions() {
		switchContent(new TermsAndConditionsFragment());
	}

	/**
	 * Adding to the back stack lets back, or the terms screen's cancel button, return to this
	 * screen.
	 */
	public void switchContent(Fragment fragment) {
		getFragmentManager()
			.beginTransaction()
			.replace(R.id.content_frame, fragment)
			.addToBackStack(null)
			.commit();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The title is also set in onCreateView, which runs again when this screen comes back from
		// the back stack.
		getActivity().getActionBar().setTitle(getString(R.string.signin));
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
    }

}
