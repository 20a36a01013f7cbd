/*
 * Extends AlertDialog.Builder so that dialogs use the custom_dialog_layout view. The title,
 * message, icon and divider setters write to that layout's own views instead of the builder's
 * defaults, and each returns this for chaining. Views inflated with setCustomView go into its
 * customPanel, and show hides the top panel when the title is empty.
 */
package ch.privavan.Privavan.app.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import ch.privavan.Privavan.app.R;

public class CustomDialogBuilder extends AlertDialog.Builder {
    private View      cDialogView;
    private TextView  cTitle;
    private TextView  cMessage;
    private ImageView cIcon;
    private View cDivider;

    public CustomDialogBuilder(Context context) {
        super(context);
        // The layout is inflated once per builder and set as the dialog view before the lookups
        // below, so every setter edits views that the shown dialog displays.
        cDialogView = View.inflate(context, R.layout.custom_dialog_layout, null);
        setView(cDialogView);

        cTitle   = (TextView) cDialogView.findViewById(R.id.alertTitle);
        cMessage = (TextView) cDialogView.findViewById(R.id.alertMessage);
        cIcon    = (ImageView)cDialogView.findViewById(R.id.alertIcon);
        cDivider = cDialogView.findViewById(R.id.alertDivider);
    }
    public CustomDialogBuilder setDividerColor(String newDeviderColor) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot read, such as
        // one without the leading # that is not a known color name.
        cDivider.setBackgroundColor(Color.parseColor(newDeviderColor));
        return this;
    }
    public CustomDialogBuilder setDividerColor(int newDeviderColor) {
        cDivider.setBackgroundColor(newDeviderColor);
        return this;
    }
    public CustomDialogBuilder setTitle(CharSequence text) {
        cTitle.setText(text);
        return this;
    }
    public CustomDialogBuilder setTitleColor(String colorString) {
        cTitle.setTextColor( Color.parseColor(colorString) );
        return this;
    }
    public CustomDialogBuilder setTitleColor(int newTitleColor) {
        cTitle.setTextColor(newTitleColor);
        return this;
    }
    public CustomDialogBuilder setMessage(int textResource) {
        cMessage.setText(textResource);
        return this;
    }

    public CustomDialogBuilder setMessage(CharSequence message) {
        cMessage.setText(message);
        return this;
    }
    public CustomDialogBuilder setIcon(int resourceId) {
        cIcon.setImageResource(resourceId);
        return this;
    }
    public CustomDialogBuilder setIcon(Drawable icon) {
        cIcon.setImageDrawable(icon);
        return this;
    }


    /**
     * Inflates the given layout and adds it to the customPanel view.
     */
    public CustomDialogBuilder setCustomView(int resId, Context context) {
        final View customView = View.inflate(context, resId, null);
        ((FrameLayout) cDialogView.findViewById(R.id.customPanel)).addView(customView);
        return this;
    }

    @Override
    public AlertDialog show() {
        // This is checked at show time, so a dialog never given a title drops the whole top panel
        // instead of leaving an empty header.
        if (cTitle.getText().equals(""))
            cDialogView.findViewById(R.id.topPanel).setVisibility(View.GONE);

        return super.show();
    }
}
