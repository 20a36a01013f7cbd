/*
 * A list row view that inflates action_list_row into itself and, on each update, fills it from one
 * Action: the relative time, the acting user's name and picture, and the target's title and
 * picture. The constructor looks up the child views once, so update can run again and again on a
 * reused row.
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
import ch.privavan.Privavan.app.model.Action;

public class ActionListRow extends RelativeLayout {

    /**
     * Request codes declared for other classes to use; this class never reads them.
     */
    public static final int TARGET_DETAIL_REQUEST = 1;
    public static final int USER_DETAIL_REQUEST = 2;

    private RelativeLayout containerLayout;
    private Context context;
    private ImageView userImage;
    private ImageView targetImage;
    private TextView targetTitle;
    private TextView time;
    private TextView user;
    private TextView actionText;

    public ActionListRow(Context context) {
        super(context);
        this.context = context;
        // Inflating with this row as root attaches the layout to the row and returns the row
        // itself, so the cast yields this view.
        this.containerLayout = (RelativeLayout)View.inflate(context, R.layout.action_list_row, this);
        this.userImage = (ImageView)containerLayout.findViewById(R.id.user_image);
        this.targetImage = (ImageView)containerLayout.findViewById(R.id.target_image);
        this.targetTitle = (TextView)containerLayout.findViewById(R.id.target_title);
        this.time = (TextView)containerLayout.findViewById(R.id.time);
        this.user = (TextView)containerLayout.findViewById(R.id.user);
        this.actionText = (TextView)containerLayout.findViewById(R.id.action);
    }

    public void update(Action action) {

        time.setText(DateHelper.relativeTimeStringFromCalendar(action.getTimestamp()));
        user.setText(action.getUser().getUserName());

        targetTitle.setText(action.getTarget().getTitle());
        actionText.setText(action.getAction());

        // Picasso shows the progress placeholder until each download finishes. Loading into the
        // same ImageView replaces any earlier request for it, which keeps a reused row from
        // showing the previous action's picture.
        Manager.picasso.load(action.getUser().getImageUrl()).placeholder(R.drawable.progress_animation).into(userImage);
        Manager.picasso.load(action.getTarget().getImageUrl()).placeholder(R.drawable.progress_animation).into(targetImage);
    }

}
