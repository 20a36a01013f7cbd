/*
 * Shows a titled list dialog whose rows run the actions of ActionSheetItems, and builds a two-row
 * camera-or-album version of it. The chosen row starts an activity with TAKE_PHOTO_REQUEST or
 * SELECT_PHOTO_REQUEST. The result comes back to the calling activity's onActivityResult, which
 * must pass it to pictureFromResult to get the Bitmap.
 */
package ch.privavan.Privavan.app.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.widget.Toast;

import ch.privavan.Privavan.app.R;

import java.util.ArrayList;
import java.util.List;

public class ActionSheet {
    /**
     * Request codes tie a result to the row that started it; pictureFromResult accepts only these
     * two values.
     */
    public static final int TAKE_PHOTO_REQUEST = 1;
    public static final int SELECT_PHOTO_REQUEST = 2;

    /**
     * Offers taking a photo or choosing one from the album; the activity's onActivityResult gets
     * the picture from pictureFromResult.
     */
    public static void showPhotoOrAlbum(final Activity activity, String titleText) {
        List<ActionSheetItem> items = new ArrayList<ActionSheetItem>();
        items.add(new ActionSheetItem(activity.getString(R.string.select_profilepicture_photo), new ActionSheetItem.OnClickListener() {
            @Override
            public void onClick() {
                // With no output location set, the camera app returns a small bitmap in the result
                // extras under "data", which pictureFromResult reads.
                activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO_REQUEST);
            }
        }));
        items.add(new ActionSheetItem(activity.getString(R.string.select_profilepicture_album), new ActionSheetItem.OnClickListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // The MIME filter limits the picker to images, and its result carries a content
                // URI in getData.
                intent.setType("image/*");
                activity.startActivityForResult(intent, SELECT_PHOTO_REQUEST);
            }
        }));
        showWithItems(activity, items, titleText);
    }

    /**
     * The picture a request of showPhotoOrAlbum returned, or null: for other requests, a cancel,
     * or a result without a readable picture (which a toast reports).
     */
    public static Bitmap pictureFromResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null
                || (requestCode != TAKE_PHOTO_REQUEST && requestCode != SELECT_PHOTO_REQUEST)) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            if (requestCode == TAKE_PHOTO_REQUEST) {
                // If the result has no extras, this throws, and the catch below turns that into a
                // null picture.
                bitmap = (Bitmap) data.getExtras().get("data");
            } else {
                // decodeStream gives null for data that is not an image, and a URI that cannot be
                // opened throws; both cases end as null with the toast.
                bitmap = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(data.getData()));
            }
        } catch (Exception e) {
            bitmap = null;
        }
        if (bitmap == null) {
            Toast.makeText(activity, activity.getString(R.string.img_select_err), Toast.LENGTH_SHORT).show();
        }
        return bitmap;
    }

    public static void showWithItems(Context context, final List<ActionSheetItem> items, String titleText) {
        CustomDialogBuilder builder = new CustomDialogBuilder(context);
        builder.setTitle(titleText);
        builder.setTitleColor(context.getResources().getColor(R.color.privavan_blue));
        builder.setDividerColor(context.getResources().getColor(R.color.privavan_blue));
        // Titles are copied in list order, so the index the dialog passes to the click listener
        // picks the same item.
        final String[] strings = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            strings[i] = items.get(i).title;
        }
        builder.setItems(strings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                items.get(i).itemOnClickListener.onClick();
            }
        });
        // An empty title makes CustomDialogBuilder.show hide the title panel.
        builder.show();
    }
}
