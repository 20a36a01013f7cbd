/*
 * Shows one remote image full screen. The URL arrives as the BUNDLE_IMAGE_URL extra and is loaded
 * through the shared Manager.picasso instance, which shows a progress animation until the image
 * arrives. Both the Close button and the action-bar home arrow leave the screen.
 */
package ch.privavan.Privavan.app.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.manager.Manager;

public class ImageFullscreenActivity extends Activity {
	
	public static final String BUNDLE_IMAGE_URL = "BUNDLE_IMAGE_URL";
	private ImageView image;
	private Button closeButton;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_fullscreen);
        
        this.getActionBar().setHomeButtonEnabled(true);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        
		Typeface.createFromAsset(Manager.getContext().getAssets(), "fonts/AntartidaRounded-Light.otf");
		Typeface tfMedium = Typeface.createFromAsset(Manager.getContext().getAssets(), "fonts/AntartidaRounded-Medium.otf");
		
		image = (ImageView) findViewById(R.id.image);
		closeButton = (Button) findViewById(R.id.buttonClose);
		closeButton.setTypeface(tfMedium);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {

				// Calls the outer Activity's onBackPressed, whose default action finishes this
				// screen.
				ImageFullscreenActivity.super.onBackPressed();
				
			}
			
		});
		
		Bundle bundle = this.getIntent().getExtras();
		// With no extras nothing is loaded, and the image view stays empty.
		if (bundle != null) {
			
			String url = bundle.getString(BUNDLE_IMAGE_URL);
			Manager.picasso.load(url).placeholder(R.drawable.progress_animation).into(image);
			
		}
		
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
    	switch (item.getItemId()) {
    	
			// After finish, the code falls through to the superclass, so the method returns the
			// superclass's answer rather than true.
			case android.R.id.home:
				finish();
                break;
            default:
			
    	}
    	
		return super.onOptionsItemSelected(item);
		
	}
	
}
