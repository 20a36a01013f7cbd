/*
 * A target summary card used both as a normal view and as an offscreen bitmap. update fills the
 * title in the category color, the distance, the like and comment counts, the category icon and a
 * progress bar. getARViewImage measures, lays out and draws the whole view into a cached ARGB
 * bitmap. update, expand and collapse mark that cache stale so the next request re-renders it, and
 * getIconAnchorX relies on the measurement done during rendering.
 */
package ch.privavan.Privavan.app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.model.Target;

import java.text.DecimalFormat;

public class ExploreTargetSummaryOverlay extends LinearLayout {
	
	private ViewGroup containerLayout;
	private TextView title;
	private TextView distance;
	private TextView numLikes;
	private TextView numComments;
	private ImageView icon;
	private ImageView iconBg;
	private ImageView triangle;
	private ViewGroup container;
	private ProgressBar progressBar;
	private Context context;
	/**
	 * True when the cached bitmap may not match the view; it starts true so the first request
	 * renders.
	 */
	private boolean changedSinceLastDraw;
	/**
	 * The bitmap returned by getARViewImage until the view is marked changed.
	 */
	private Bitmap lastBitmap;
	/**
	 * Tracks whether the container is shown; it starts true.
	 */
	private boolean isExpanded;
	
	public ExploreTargetSummaryOverlay(Context context) {
		super(context);
		this.context = context;
		this.changedSinceLastDraw = true;
		this.isExpanded = true;
		this.containerLayout = (LinearLayout)View.inflate(context, R.layout.target_summary_overlay, this);
		this.container = (ViewGroup)containerLayout.findViewById(R.id.container);
		this.icon =  (ImageView)containerLayout.findViewById(R.id.icon);
		this.iconBg =  (ImageView)containerLayout.findViewById(R.id.icon_bg);
		this.triangle = (ImageView)containerLayout.findViewById(R.id.triangle);
		this.title = (TextView)containerLayout.findViewById(R.id.title);
		this.distance = (TextView)containerLayout.findViewById(R.id.distance);
		this.numLikes = (TextView)containerLayout.findViewById(R.id.num_likes);
		this.numComments = (TextView)containerLayout.findViewById(R.id.num_comments);
		this.progressBar = (ProgressBar)containerLayout.findViewById(R.id.progress_bar);
	}
	
	public void update(Target target) {
		title.setTextColor(getResources().getColor(target.getCategory().getColorResID()));
		title.setText(target.getTitle());
		
		// Two fixed decimals with an m suffix: a distance of 3.5 shows as 3.50m.
		DecimalFormat df = new DecimalFormat("0.00");
		distance.setText(df.format(target.getDistance()) + "m");
		// The counts are boxed as Long to fill the format arguments of the liked and commented
		// strings.
		numLikes.setText(getResources().getString(R.string.liked, Long.valueOf(target.getNumFavorizers())));
		numComments.setText(getResources().getString(R.string.commented, Long.valueOf(target.getNumComments())));
		icon.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), target.getCategoryImageBitmapId(target)));
		
		// The progress bar shows for every status other than COMPLETE.
		if (target.getStatus() == Target.Status.COMPLETE) {
			progressBar.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.VISIBLE);
		}
		this.changedSinceLastDraw = true;
	}
	
	public Bitmap getARViewImage() {
		// Re-render into a bitmap only when the content changed or nothing is cached yet
		if (changedSinceLastDraw || lastBitmap == null) {
			// Measuring with UNSPECIFIED lets the view take its natural size, and the bitmap is
			// sized to exactly that. Example: measured 300 by 120 gives a 300x120 ARGB_8888 bitmap
			// of 144,000 bytes.
			this.measure(
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			this.layout(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());

			this.lastBitmap = Bitmap.createBitmap(this.getMeasuredWidth(),
					this.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

			Canvas c = new Canvas(lastBitmap);
			this.draw(c);
			
			this.changedSinceLastDraw = false;
			return lastBitmap;
		} else {
			return lastBitmap;
		}
	}
	
	/**
	 * Returns the icon's horizontal centre as a fraction of the overlay's width. Example: an icon
	 * at x 20 and 40 wide, in an overlay 200 wide, gives (20 + 20) / 200 = 0.2. Both sizes come
	 * from the last measure and layout, such as the one in getARViewImage; before any, the width
	 * is 0 and the result is not a finite number.
	 */
	public float getIconAnchorX() {
		return (icon.getX() + icon.getMeasuredWidth() * 0.5f) / this.getMeasuredWidth();
	}
	
	public boolean isExpanded() {
		return isExpanded;
	}
	
	public void expand() {
		container.setVisibility(View.VISIBLE);
		triangle.setVisibility(View.VISIBLE);
		changedSinceLastDraw = true;
		isExpanded = true;
	}
	
	/**
	 * Collapsing hides only the container; the triangle keeps its current visibility.
	 */
	public void collapse() {
		container.setVisibility(View.GONE);
		changedSinceLastDraw = true;
		isExpanded = false;
	}
	
	public void hideDistance() {
		distance.setVisibility(View.GONE);
	}

    public void hideIcon() {
        icon.setVisibility(View.GONE);
    }

    public void showTriangle(){
        triangle.setVisibility(View.VISIBLE);
    }
}
