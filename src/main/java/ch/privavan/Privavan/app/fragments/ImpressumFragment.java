/*
 * Shows the terms-and-conditions HTML asset in a WebView and lets the user send the same asset as
 * plain text to an app picked from a chooser. onCreateView loads the page and wires the send
 * button to the listener field, and onAttach sets the action-bar title. On a tap, the listener
 * reads the whole asset, turns break tags into line separators and strips the other markup, then
 * builds the send intent.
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

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

/**
 * Fragment class for displaying the terms and conditions document.
 */
public class ImpressumFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_legal_notes, container, false);

        Button sendByMail = (Button) view.findViewById(R.id.send_by_email);
        // The listener field is set when the fragment is constructed, so it already exists here.
        sendByMail.setOnClickListener(onsendViaEmailListener);
        WebView webView = (WebView) view.findViewById(R.id.webview);
        webView.getSettings().setDefaultFontSize(12);
        webView.loadUrl("file:///android_asset/terms_conditions.html");

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activity.getActionBar().setTitle(getString(R.string.legal_notes));
        activity.getActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /* Creates a click listener for sending the terms and conditions document via email
     *
     */
    View.OnClickListener onsendViaEmailListener = new View.OnClickListener() {
        public void onClick(final View view) {
            try {
                String tac = "";
                int size = 0;

                final InputStream inputStream = getActivity().getAssets().open("terms_conditions.html");
                // The buffer is as long as available() reports. readFully blocks until the buffer
                // is full, or throws EOFException, which the IOException handler below catches.
                size = inputStream.available();
                final byte[] buffer = new byte[size];
                new DataInputStream(inputStream).readFully(buffer);
                inputStream.close();

                // Break tags written exactly as "<br/>" become a "***" marker that survives
                // Html.fromHtml as plain text. For example, "A<br/>B" becomes "A***B", then "A",
                // the line separator and "B".
                final Pattern pattern = Pattern.compile("<br\\/>");
                final String lineSep = System.getProperty("line.separator");

                // The bytes are decoded with the platform default charset.
                tac = new String(buffer);
                tac = pattern.matcher(tac).replaceAll("***");
                tac = Html.fromHtml(tac).toString();
                tac = tac.replace("***", lineSep);

                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // NEW_TASK starts the chosen app in its own task.
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                emailIntent.setType("plain/text; charset=UTF-8");
                emailIntent.putExtra(android.content.Intent.EXTRA_MIME_TYPES, "plain/text; charset=UTF-8");
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.agb_title));
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, tac);

                startActivity(Intent.createChooser(emailIntent, getString(R.string.agb_email)));
            } catch (ClassCastException cce) {
                cce.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    };
}
