package ch.privavan.Privavan.app.ui.tutorial;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Animations of the tutorial's bottom area.
 */
public class TutorialAnimator {

    private static final int ANIM_DURATION = 300;

    /**
     * Fades the index circles out and the last page's bottom layout in, in its place.
     */
    public void circleLayoutInViewGroupOutAnim(ViewGroup circleLayout, ViewGroup bottomLayout) {
        Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(ANIM_DURATION);
        circleLayout.startAnimation(fadeOut);
        circleLayout.setVisibility(View.GONE);

        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(ANIM_DURATION);
        bottomLayout.setVisibility(View.VISIBLE);
        bottomLayout.startAnimation(fadeIn);
    }
}
