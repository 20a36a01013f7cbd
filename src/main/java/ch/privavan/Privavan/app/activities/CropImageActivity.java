/*
 * Lets the user crop a picture from a file into a square and write the result back to that same
 * file. onCreate reads the file Uri from the BITMAP_URI extra, shows a downscaled copy and goes
 * straight into crop mode. The isCropping flag decides what OK does: in crop mode it takes the
 * crop, scales it to IMAGE_SIZE square, overwrites the file as JPEG and finishes with RESULT_OK;
 * otherwise it just finishes with RESULT_OK. Cancel always finishes with RESULT_CANCELED. Both the
 * preview and the crop view load the file through getScaledBitmapFromFile.
 */
package ch.privavan.Privavan.app.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.manager.Manager;

import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;

public class CropImageActivity extends Activity {
	
	public static final String BITMAP_URI = "BitmapUri";
	
	private ImageButton cropButton;
	private Button okButton;
	private Bitmap croppedBitmap;
	private ImageView croppedImage;
	private File bitmapFile;
	private boolean isCropping;
	private ProgressDialog dialog;
	private static final int IMAGE_SIZE = 400;
	private Button cancelButton;
	private CropImageView cropImageView;
	
	@Override
    protected void onCreate(Bundle savedInstanceState){
		
        super.onCreate(savedInstanceState);      
        setContentView(R.layout.crop_image);
        
        cropImageView = (CropImageView) findViewById(R.id.crop_image);
		croppedImage = (ImageView) findViewById(R.id.cropped_image);
		
		okButton = (Button) findViewById(R.id.ok_button);
		cropButton = (ImageButton) findViewById(R.id.crop_button);
		cancelButton = (Button) findViewById(R.id.cancel_button);
		
		Typeface.createFromAsset(Manager.getContext().getAssets(),  "fonts/AntartidaRounded-Light.otf");
		Typeface tfMedium = Typeface.createFromAsset(Manager.getContext().getAssets(),  "fonts/AntartidaRounded-Medium.otf");
        
		okButton.setTypeface(tfMedium);
		cancelButton.setTypeface(tfMedium);
        
		Intent intent = getIntent();
		
		Uri bitmapUri  = intent.getParcelableExtra(BITMAP_URI);
		
		// The caller must put a Uri under BITMAP_URI, because a missing extra fails here. Its path
		// is used as a plain file path, both for reading and later for overwriting.
		bitmapFile = new File (bitmapUri.getPath());
			
		cropImageView.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
			
		croppedImage.setImageBitmap(getScaledBitmapFromFile(bitmapFile));
		// A fixed 1:1 ratio keeps the crop square, so scaling it to IMAGE_SIZE by IMAGE_SIZE later
		// does not stretch it.
		cropImageView.setAspectRatio(1, 1);
		cropImageView.setFixedAspectRatio(true);
		cropImageView.setMinimumHeight(400);
		cropImageView.setMinimumWidth(400);
		
		isCropping = false;
			
		okButton.setOnClickListener(onOKClick);
		cropButton.setOnClickListener(onCropClick);
		cancelButton.setOnClickListener(onCancelClick);

		// The listener never reads its View argument, so passing null is enough to open the screen
		// already in crop mode.
		onCropClick.onClick(null);
		
    }
	
	// Saves the cropped image back to the file when cropping, otherwise just confirms
	View.OnClickListener onOKClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if (isCropping) {
				
				croppedBitmap = cropImageView.getCroppedImage();
				// Every crop is resized to 400 by 400 whatever its size. For example, a 900 by 900
				// crop is scaled down and a 200 by 200 crop is scaled up.
				croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, IMAGE_SIZE, IMAGE_SIZE, true);
				croppedImage.setImageBitmap(croppedBitmap);
				
				cropImageView.setVisibility(View.GONE);
				croppedImage.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.GONE);
				cropButton.setVisibility(View.VISIBLE);
				
				isCropping = false;
				
				try (FileOutputStream fOut = new FileOutputStream(bitmapFile)) {
					// Overwrites the source file at full JPEG quality. If writing fails, the
					// stream is still closed and the screen ends with RESULT_CANCELED instead.
					croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					fOut.flush();
				} catch (Exception e) {
					e.printStackTrace();
					setResult(RESULT_CANCELED);
					finish();
					return;
				}
				
				setResult(RESULT_OK);
				finish();
				
			} else {
				
				// Outside crop mode the file is left untouched, but the result is still RESULT_OK.
				setResult(RESULT_OK);
				finish();
				
			}
			
		}
		
	};
	
	View.OnClickListener onCancelClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			setResult(RESULT_CANCELED);
			finish();
			
		}
		
	};
	
	View.OnClickListener onCropClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			croppedImage.setVisibility(View.GONE);
			cropButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.VISIBLE);
			
			// Each time crop mode starts, the file is decoded again rather than reusing the
			// preview bitmap.
			cropImageView.setImageBitmap(getScaledBitmapFromFile(bitmapFile));
			cropImageView.setVisibility(View.VISIBLE);
			
			okButton.setText(getString(R.string.ok));
			
			isCropping = true;
			
		}
		
	};
	
    /**
     * Changes which file is read when crop mode next starts and which file OK overwrites.
     */
    public void setBitmapFile(File file) {
    	bitmapFile = file;
    }
    
    /**
     * Decodes in two passes. The first pass reads only the dimensions. The loop then finds the
     * smallest shift i at which both sides fit within 2048, and the second pass decodes at
     * inSampleSize 2^i. For example, a 5000 by 3000 image gives 2500 by 1500 at i=1, which is
     * still too wide, and 1250 by 750 at i=2, so it is decoded at a quarter size.
     */
    private Bitmap getScaledBitmapFromFile(File file) {
    	
    	int i = 0;
    	
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(file.getPath(), options);
    	
    	while(options.outWidth >> i > 2048 || options.outHeight >> i >2048) {
    		i++;
    	}
    	if (i > 0){
    		options.inSampleSize = 1 << i;
    	}
    	// This must be reset, or the second decode would again return only bounds and no bitmap.
    	options.inJustDecodeBounds = false;
    		
    	return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
