package ch.privavan.Privavan.app.ui.tutorial;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FindsViewPager extends ViewPager {

    private int displayMetricsWidth;

    public FindsViewPager(Context context) {
        super(context);
    }

    public FindsViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }


    // swap touched position of one-axis (x), so scrolling swipe direction is the same as actual movement
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Mirrors x across the width: with width 1080, a touch at x=200 becomes 880. Until the
        // width is set it is 0, which gives x = -getX().
        int x = (int) (getDisplayMetricsWidth() - ev.getX());
        float y = ev.getY();
        // setLocation changes the event the caller passed in, not a copy.
        ev.setLocation(x, y);
        return super.onTouchEvent(ev);
    }


    public int getDisplayMetricsWidth() {
        return displayMetricsWidth;
    }

    public void setDisplayMetricsWidth(int displayMetricsWidth) {
        this.displayMetricsWidth = displayMetricsWidth;
    }
}
