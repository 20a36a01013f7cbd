/*
 * Lists the error outcomes that the API tasks hand to their callbacks, each pairing a numeric code
 * with a title and a description read from string resources. Both texts are resolved through
 * Manager.getContext() when each constant is built, which happens once, as the enum class is first
 * initialised. They therefore do not follow later locale changes, and that context must already
 * exist by then. displayError turns a constant into a dialog whose single OK button only closes
 * it.
 */
package ch.privavan.Privavan.app.api;

import android.content.Context;
import android.content.DialogInterface;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.helper.CustomDialogBuilder;
import ch.privavan.Privavan.app.manager.Manager;

public enum PrivavanError {
	
	// App Errors
	NO_ERROR 							(0,		R.string.error_ok_title,   									R.string.error_ok_desc	),
	
	NO_CONNECTION 						(10,	R.string.error_no_connection_title, 						R.string.error_no_connection_desc	),
	WRONG_NAME_OR_PASSWORD 				(20,	R.string.error_wrong_name_password_title, 					R.string.error_wrong_name_password_desc	),
	USER_OR_EMAIL_ALREADY_EXISTS		(21,	R.string.error_register_name_or_email_exists_title, 		R.string.error_register_name_or_email_exists_desc	),
	LOGIN_NEED_CREDENTIALS				(22,	R.string.error_login_need_credentials_title, 				R.string.error_login_need_credentials_desc	),
	FB_REGISTRATION_CONFLICT_USER_ALREADY_REGISTERED
										(23,	R.string.error_fb_registration_conflict_user_already_registered_title, 	R.string.error_fb_registration_conflict_user_already_registered_desc	),
	FB_REGISTRATION_ERROR				(24,	R.string.error_fb_registration_error_title, 				R.string.error_fb_registration_error_desc	),
	TW_REGISTRATION_CONFLICT_USER_ALREADY_REGISTERED
		 								(25,	R.string.error_tw_registration_conflict_user_already_registered_title, 	R.string.error_tw_registration_conflict_user_already_registered_desc	),
	TW_REGISTRATION_ERROR				(26,	R.string.error_tw_registration_error_title, 				R.string.error_tw_registration_error_desc	),
	LOGIN_CONFLICT_NO_USER				(27,	R.string.error_login_conflict_no_user_title, 				R.string.error_login_conflict_no_user_desc	),
	LOGIN_ERROR							(28,	R.string.error_login_error_title, 							R.string.error_login_error_desc	),
	BAD_REQUEST							(30,	R.string.error_bad_request_title, 							R.string.error_bad_request_desc	),
	
	NOT_FOUND									(40,	R.string.error_not_found_title, 				R.string.error_not_found_desc),
	USER_NOT_FOUND 								(50,	R.string.error_user_not_found_title, 			R.string.error_user_not_found_desc),
	
	MULTI_DELETE_ERROR							(60,	R.string.error_multi_delete_error_title,		R.string.error_multi_delete_error_desc),
	REQUEST_TIMEOUT_ERROR						(70,	R.string.error_request_timeout_error_title,		R.string.error_request_timeout_error_desc),
	
	// User Registration Conflicts
	
	EMAIL_EXISTS								(403,	R.string.error_email_exists_title,			R.string.error_email_exists_desc	),

	// Undefined Errors
	
	UNDEFINED 									(999,	R.string.error_undefined_title,				R.string.error_undefined_desc),;
	/**
	 * Codes run 0 for success, 10 to 70 for app and request failures, 403 for an existing email
	 * and 999 for anything unclassified; nothing in this enum maps a code back to a constant.
	 */
	private int code;
	private String title;
	private String description;
	
	private PrivavanError(int code, String title, String description) {
		this.code = code;
		this.title = title;
		this.description = description;
	}
	
	/**
	 * Looks up both resource ids and delegates to the String constructor; if the lookup throws,
	 * the enum class fails to initialise and no constant can be used afterwards.
	 */
	private PrivavanError(int code, int titleID, int descriptionID){
		this(code, Manager.getContext().getString(titleID), Manager.getContext().getString(descriptionID));
	}
	
	public int getCode(){
		return code;
	}
	
	public String getTitle(){
		return title;
	}
	
	public String getDescription(){
		return description;
	}
	
	/**
	 * The given context only hosts the dialog; title and message come from the strings stored in
	 * this constant.
	 */
	public void displayError(Context context){
		
		// Create the view to display the error
		CustomDialogBuilder builder = new CustomDialogBuilder(context);
		builder.setTitle(getTitle());
		builder.setMessage(getDescription());
		// Colours are read through Manager's context rather than the one passed in, so both dialog
		// accents are the same blue wherever the dialog is shown.
		builder.setDividerColor(Manager.getContext().getResources().getColor(R.color.privavan_blue));
		builder.setTitleColor(Manager.getContext().getResources().getColor(R.color.privavan_blue));
		
		
		// The listener does nothing beyond dismissing, so callers get no notice when the user
		// acknowledges the error.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.show();
	}
}
