// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu, not served):
// a small side menu. attachToActivity wraps the activity's content; setMenu inflates the menu layout
// into a panel on the left or right side that leaves behindOffset pixels of the content uncovered;
// showMenu/showContent/toggle open and close the panel.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class SlidingMenu extends RelativeLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;

	private final FrameLayout above;
	private final FrameLayout behind;
	private int mode = LEFT;
	private int behindOffset = 0;

	public SlidingMenu(Context context) {
		super(context);
		above = new FrameLayout(context);
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behind = new FrameLayout(context);
		behind.setBackgroundColor(Color.WHITE);
		behind.setClickable(true);
		behind.setVisibility(View.GONE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		placeBehind();
	}

	public void setMode(int mode) {
		this.mode = mode;
		placeBehind();
	}

	public void setBehindOffset(int offset) {
		this.behindOffset = offset;
		placeBehind();
	}

	private void placeBehind() {
		LayoutParams params = (LayoutParams) behind.getLayoutParams();
		params.leftMargin = (mode == RIGHT) ? behindOffset : 0;
		params.rightMargin = (mode == RIGHT) ? 0 : behindOffset;
		behind.setLayoutParams(params);
	}

	/** Moves the activity's content (SLIDING_CONTENT) or its whole decor (SLIDING_WINDOW) above the menu. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup host = (slideStyle == SLIDING_WINDOW)
				? (ViewGroup) activity.getWindow().getDecorView()
				: (ViewGroup) activity.findViewById(android.R.id.content);
		while (host.getChildCount() > 0) {
			View child = host.getChildAt(0);
			host.removeViewAt(0);
			above.addView(child);
		}
		host.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, behind, true);
	}

	public void showMenu() {
		behind.setVisibility(View.VISIBLE);
		behind.bringToFront();
	}

	public void showContent() {
		behind.setVisibility(View.GONE);
	}

	public void toggle(boolean animate) {
		if (behind.getVisibility() == View.VISIBLE) {
			showContent();
		} else {
			showMenu();
		}
	}
}
