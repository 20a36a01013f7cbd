package ch.privavan.Privavan.app.helper;

import android.content.Context;
import android.content.DialogInterface;

import ch.privavan.Privavan.app.R;

import java.util.List;

/**
 * Shows a titled list dialog in which tapping a row runs that item's listener.
 */
public class ActionSheet {
    public static void showWithItems(Context context, final List<ActionSheetItem> items, String titleText) {
        CustomDialogBuilder builder = new CustomDialogBuilder(context);
        builder.setTitle(titleText);
        builder.setTitleColor(context.getResources().getColor(R.color.privavan_blue));
        builder.setDividerColor(context.getResources().getColor(R.color.privavan_blue));
        final String[] strings = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            strings[i] = items.get(i).title;
        }
        builder.setItems(strings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The row index follows the list order, so the list must not change while the
                // dialog is open.
                items.get(i).itemOnClickListener.onClick();
            }
        });
        builder.show();
    }
}
