/*
 * Shows the bundled terms_conditions.html asset in a WebView and sets up the two buttons in one of
 * two ways, chosen by the public onlyBackOption flag. With the flag set, cancel is hidden and
 * accept converts the asset to plain text and offers it to an email app through a chooser. Without
 * it, cancel pops the back stack and accept starts RegisterActivity. onAttach sets the action bar
 * title and turns on the up arrow.
 */
package ch.privavan.Privavan.app.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.activities.RegisterActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TermsAndConditionsFragment extends Fragment {

	/**
	 * Read only in onCreateView, so it must be assigned before the fragment's view is created.
	 */
	public boolean onlyBackOption = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_terms_and_conditions, container, false);
		
		Button cancelButton = (Button) view.findViewById(R.id.cancel_button);
		Button acceptButton = (Button) view.findViewById(R.id.accept_button);
		
		// Make sure buttons are visible
		cancelButton.setVisibility(View.VISIBLE);
		if(onlyBackOption){
			cancelButton.setVisibility(View.GONE);
			acceptButton.setText("Per E-Mail versenden");
			acceptButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						InputStream inputStream = getActivity().getAssets().open("terms_conditions.html");
						int size = inputStream.available();
						byte[] buffer = new byte[size];
						inputStream.read(buffer);
						inputStream.close();

						// Each <br/> becomes a *** placeholder before Html.fromHtml and the system
						// line separator after it. Example: "A<br/>B" becomes "A***B", stays
						// "A***B" as text, then ends up as A, a line separator, and B. Any ***
						// already in the asset also turns into a line break.
						Pattern p = Pattern.compile("<br\\/>");
						String lineSeparator = System.getProperty("line.separator");
	
						String tandcString = new String(buffer);
						Matcher m = p.matcher(tandcString);
						tandcString = m.replaceAll("***");
						tandcString = Html.fromHtml(tandcString).toString();
						tandcString = tandcString.replace("***", lineSeparator);

						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);   
						emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);			  
						emailIntent.setType("plain/text; charset=UTF-8");
						emailIntent.putExtra(android.content.Intent.EXTRA_MIME_TYPES, "plain/text; charset=UTF-8");
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.tc_email_sub));
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, tandcString);

						// The chooser lets the user pick the mail app, and R.string.tc_email_send
						// is its title.
						startActivity(Intent.createChooser(emailIntent, getString(R.string.tc_email_send)));
					} catch(ClassCastException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
		}
		else {
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Popping returns to the previous screen; the title is reset to the sign-in
					// string, which WelcomeFragment also uses.
					getFragmentManager().popBackStack();
					getActivity().getActionBar().setTitle(getString(R.string.signin));
				}
			});

			acceptButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(getActivity(), RegisterActivity.class);
						getActivity().startActivity(intent);
					} catch(ClassCastException e) {

					}
				}
			});
		}

		WebView webViewTermsAndConditions = (WebView) view.findViewById(R.id.webview);
		webViewTermsAndConditions.getSettings().setDefaultFontSize(12);
		webViewTermsAndConditions.loadUrl("file:///android_asset/terms_conditions.html");
	
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		// The title is set at attach time, before the view exists; the cancel handler restores the
		// sign-in title when leaving.
		super.onAttach(activity);
		
		// ActionBar
		activity.getActionBar().setTitle(getString(R.string.terms_and_conditions));
		activity.getActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
