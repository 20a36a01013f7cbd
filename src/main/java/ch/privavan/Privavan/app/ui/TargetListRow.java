/*
 * A target list row that inflates target_list_row and fills the title, description, relative time
 * and image from a Target. Every field is overwritten on update, so a reused row shows nothing
 * from its previous target.
 */
package ch.privavan.Privavan.app.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.helper.DateHelper;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.model.Target;

public class TargetListRow extends RelativeLayout {

    /**
     * Request code declared for other classes to use; this class never reads it.
     */
    public static final int TARGET_DETAIL_REQUEST = 1;

    private RelativeLayout containerLayout;
    private Context context;
    private ImageView tagImage;
    private TextView tagTitle;
    private TextView tagDate;
    private TextView tagText;

    public TargetListRow(Context context) {
        super(context);
        this.context = context;
        this.containerLayout = (RelativeLayout)View.inflate(context, R.layout.target_list_row, this);
        this.tagImage = (ImageView)containerLayout.findViewById(R.id.tag_image);
        this.tagTitle = (TextView)containerLayout.findViewById(R.id.tag_title);
        this.tagText = (TextView)containerLayout.findViewById(R.id.tag_text);
        this.tagDate = (TextView)containerLayout.findViewById(R.id.tag_date);
    }

    public void update(Target target) {
        this.tagTitle.setText(target.getTitle());
        this.tagText.setText(target.getDescription());
        this.tagDate.setText(DateHelper.relativeTimeStringFromCalendar(target.getTimestamp()));
        // Picasso shows the progress placeholder while loading, and a new load into the same view
        // replaces the request left by the row's previous target.
        Manager.picasso.load(target.getImageUrl()).placeholder(R.drawable.progress_animation).into(this.tagImage);
    }

}
