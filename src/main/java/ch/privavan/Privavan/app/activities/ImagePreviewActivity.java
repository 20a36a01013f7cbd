/*
 * Shows a local image full screen, reusing the fullscreen layout. The Uri comes inside a Bundle
 * extra named "bundle" under the key "data", and it is handed directly to the ImageView. The Close
 * button and the home arrow both leave the screen.
 */
package ch.privavan.Privavan.app.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.manager.Manager;

public class ImagePreviewActivity extends Activity {
	
	private ImageView image;
	private Button closeButton;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_fullscreen);
        
        this.getActionBar().setHomeButtonEnabled(true);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        
		Typeface tfMedium = Typeface.createFromAsset(Manager.getContext().getAssets(),  "fonts/AntartidaRounded-Medium.otf");
		
		image = (ImageView) findViewById(R.id.image);
		closeButton = (Button) findViewById(R.id.buttonClose);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				ImagePreviewActivity.super.onBackPressed();
				
			}
			
		});
	
		closeButton.setTypeface(tfMedium);
		
		// The Bundle is read as a Parcelable extra, so the caller must put it under "bundle". If
		// it is missing, no image is shown.
		Bundle bundle = this.getIntent().getParcelableExtra("bundle");
		if (bundle != null) {
			
            Uri imageUri = bundle.getParcelable("data");
            // setImageURI reads and decodes the image on the UI thread at full size, with no
            // downsampling.
            image.setImageURI(imageUri);
            
        }
		
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
    	switch (item.getItemId()) {
    	
    	// After finish, the code still returns whatever the superclass returns.
    	case android.R.id.home:
    		finish();
	        break;
	        
    	default:
    		
    	}
    	
		return super.onOptionsItemSelected(item);
		
	}
	
}
