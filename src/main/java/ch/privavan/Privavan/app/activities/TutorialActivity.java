/*
 * Runs the first-launch tutorial with two stacked pagers: an eight-page background pager and a
 * five-page text pager that the user actually swipes. The text pager starts on its last item and
 * is read backwards. Its listener converts each position to a step number (4 - position), lights
 * the matching one of five indicator circles and swaps the phone illustrations for that step.
 * onPageScrolled drives the background pager by setting its scroll offset directly from the text
 * pager's progress. Reaching the final step, or pressing the Go button after the intro slide-in
 * has ended, stores "DID_TUTORIAL" and opens WelcomeActivity.
 */
package ch.privavan.Privavan.app.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.privavan.Privavan.app.R;
import ch.privavan.Privavan.app.manager.Manager;
import ch.privavan.Privavan.app.ui.tutorial.FindsViewPager;
import ch.privavan.Privavan.app.ui.tutorial.ScreenSlidePageFragment;
import ch.privavan.Privavan.app.ui.tutorial.ScreenSlidePagerAdapter;
import ch.privavan.Privavan.app.ui.tutorial.TutorialAnimator;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends Activity implements ViewPager.OnPageChangeListener {

    private List<TutorialPage> mTutorialPages  = new ArrayList<TutorialPage>();
    private List<TutorialPage> mTutorialPagesText;

    private ViewPager mPager;

    // Typefaces
    private Typeface tfMedium = Typeface.createFromAsset(Manager.getContext().getAssets(),
            "fonts/AntartidaRounded-Medium.otf");

    private Resources resource;

    private LinearLayout circleLayout;
    private List<ImageView> circles;
    private FindsViewPager textPager;

    private TutorialAnimator tutorialAnimator;
    private LinearLayout currentLastPageBottomLayout;

    private FrameLayout findsBody;
    private Animation startAnimation;

    private int displayMetricsWidth;

    private ImageView privavanMobile, introInlay;
    private RelativeLayout.LayoutParams imageMargins;

    private Button goButton;

    /**
     * Fade-in length in milliseconds for the circle of the newly selected step.
     */
    int animDurationCircles = 300;

    View.OnClickListener onGoClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            startPrivavanApplication();
        }
    };

    /**
     * Fills the page lists before onCreate runs: eight distinct background layouts, and five text
     * pages that share one layout whose text is filled in later by startIntroductionAnimation.
     */
    public TutorialActivity()
    {
        mTutorialPages.add(new TutorialPage(R.layout.page1_fragment));
        mTutorialPages.add(new TutorialPage(R.layout.page2_fragment));
        mTutorialPages.add(new TutorialPage(R.layout.page3_fragment));
        mTutorialPages.add(new TutorialPage(R.layout.page4_fragment));
        mTutorialPages.add(new TutorialPage(R.layout.page5_fragment));
        mTutorialPages.add(new TutorialPage(R.layout.page6_fragment));
        mTutorialPages.add(new TutorialPage(R.layout.page7_fragment));
        mTutorialPages.add(new TutorialPage(R.layout.page8_fragment));

        mTutorialPagesText = new ArrayList<TutorialPage>();
        for (int i = 0; i < 5; ++i) {
            mTutorialPagesText.add(new TutorialPage(R.layout.text_fragment));
        }

        tutorialAnimator = new TutorialAnimator();
    }

    public class TutorialPage
    {
        public int mLayoutID;

        public TutorialPage(int layoutID)
        {
            mLayoutID = layoutID;
        }
    }

    /**
     * Builds one fragment per background page. It also inflates the five indicator circles into
     * circle_layout and lights the first, which matches step 0, the step the text pager opens on.
     * Must run after setContentView because it looks up circle_layout.
     */
    private List<Fragment> initBackgroundFragments()
    {
        List<Fragment> fList = new ArrayList<Fragment>();

        ScreenSlidePageFragment sspf;

        for (TutorialPage tutorialPage : mTutorialPages)
        {
            sspf = new ScreenSlidePageFragment();
            sspf.setLayoutResourceID(tutorialPage.mLayoutID);

            fList.add(sspf);
        }

        circleLayout = (LinearLayout)findViewById(R.id.circle_layout);
        circles = new ArrayList<ImageView>(5);
        ImageView circle;
        // Five circles, one per text page, not one per background page.
        for (int i = 0; i < 5; ++i) {
            circle = (ImageView)getLayoutInflater().inflate(R.layout.tutorial_pager_circle, circleLayout, false);
            circles.add(circle);
            circleLayout.addView(circle);
        }

        circles.get(0).setImageDrawable(getResources().getDrawable(R.drawable.tutorial_page_index_circle));

        return fList;
    }

    private List<Fragment> initTextFragments()
    {
        List<Fragment> fList = new ArrayList<Fragment>();

        ScreenSlidePageFragment sspf;

        for (TutorialPage tutorialPage : mTutorialPagesText)
        {
            sspf = new ScreenSlidePageFragment();
            sspf.setLayoutResourceID(tutorialPage.mLayoutID);

            fList.add(sspf);
        }

        return fList;
    }

    private void initFragments()
    {
        // background fragments
        List<Fragment> fragments = initBackgroundFragments();

        FragmentPagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(getFragmentManager(), fragments);

        // Set up background pager
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(pagerAdapter);
        mPager.setCurrentItem(0);
        mPager.setOffscreenPageLimit(6);
        mPager.setPageMargin(0);

        // text fragments
        List<Fragment> fragmentsText = initTextFragments();

        FragmentPagerAdapter pagerAdapterText = new ScreenSlidePagerAdapter(getFragmentManager(), fragmentsText);

        // Set up text pager
        textPager = (FindsViewPager) findViewById(R.id.pager2);
        textPager.setAdapter(pagerAdapterText);
        textPager.setDisplayMetricsWidth(displayMetricsWidth);
        // The listener is registered before setCurrentItem(4), and circles has already been filled
        // by initBackgroundFragments above. So onPageSelected can use the circles if
        // setCurrentItem triggers it.
        textPager.setOnPageChangeListener(this);
        // Starting on item 4 makes the first step 0, since onPageSelected maps position p to step
        // 4 - p. Swiping forward moves toward position 0.
        textPager.setCurrentItem(4);
        // With five pages and a limit of five, every text page stays attached, so
        // startIntroductionAnimation can reach each page's view through the adapter.
        textPager.setOffscreenPageLimit(5);
        // A page margin of one full screen width separates the text pages.
        textPager.setPageMargin(displayMetricsWidth);

        // Wait with startIntroductionAnimation() until the pager has been laid out
        ViewTreeObserver treeObserver = mPager.getViewTreeObserver();
        treeObserver.addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            // The listener removes itself right after the first call, so the introduction
            // animation runs only once and not on every later layout pass.
            public void onGlobalLayout() {
                startIntroductionAnimation();
                mPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_main);

        findsBody = (FrameLayout) findViewById(R.id.findsBody);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen width in pixels. It is used for the text pager margin and for the background
        // scroll arithmetic in onPageScrolled.
        displayMetricsWidth = dm.widthPixels;

        // Both images are looked up before initFragments, because onPageSelected, which can be
        // reached from there, changes them.
        introInlay = (ImageView) findViewById(R.id.intro_inlay);
        privavanMobile = (ImageView) findViewById(R.id.intro_mobile);
        imageMargins = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        resource = getResources();

        initFragments();
    }

    private void startIntroductionAnimation() {

        // Animation slide views from right to left
        ((ScreenSlidePagerAdapter)mPager.getAdapter()).getItem(0).getView();
        Animation animationImageView = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        animationImageView.setDuration(1000);
        animationImageView.start();

        // Texts are assigned in reverse order: item 4, the first page shown, gets text one, item 1
        // gets text four, and item 0, the closing page, is left empty.
        TextView textView1 = (TextView) ((ScreenSlidePagerAdapter)textPager.getAdapter()).getItem(4).getView().findViewById(R.id.text1);
        textView1.setText(Html.fromHtml(getString(R.string.tutorial_text_one)));
        textView1.setTypeface(tfMedium);

        TextView textView2 = (TextView) ((ScreenSlidePagerAdapter)textPager.getAdapter()).getItem(3).getView().findViewById(R.id.text1);
        textView2.setText(Html.fromHtml(getString(R.string.tutorial_text_two)));
        textView2.setTypeface(tfMedium);

        TextView textView3 = (TextView) ((ScreenSlidePagerAdapter)textPager.getAdapter()).getItem(2).getView().findViewById(R.id.text1);
        textView3.setText(Html.fromHtml(getString(R.string.tutorial_text_three)));
        textView3.setTypeface(tfMedium);

        TextView textView4 = (TextView) ((ScreenSlidePagerAdapter)textPager.getAdapter()).getItem(1).getView().findViewById(R.id.text1);
        textView4.setText(Html.fromHtml(getString(R.string.tutorial_text_four)));
        textView4.setTypeface(tfMedium);

        TextView textView5 = (TextView) ((ScreenSlidePagerAdapter)textPager.getAdapter()).getItem(0).getView().findViewById(R.id.text1);
        textView5.setText("");
        textView5.setTypeface(tfMedium);


        Animation animationTextView = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        animationTextView.setDuration(1000);
        // Only the first visible text slides in from the left.
        textView1.setAnimation(animationTextView);
        animationTextView.start();

        startAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
        startAnimation.setDuration(1000);
        // The Go button gets its click listener only when the body's slide-in ends, so tapping it
        // before then does nothing.
        startAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                goButton = (Button) findViewById(R.id.losButton);
                goButton.setOnClickListener(onGoClick);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        findsBody.setAnimation(startAnimation);
        startAnimation.start();
    }

    /**
     * Step 0 shows the hand-held phone alone and hides the inlay.
     */
    private void startFirstHandEyeAnimation() {

        privavanMobile.setImageResource(R.drawable.screen_hand_smartphone);
        introInlay.setVisibility(View.GONE);
        privavanMobile.setBaselineAlignBottom(true);
    }

    private void startSecondLookRightDownAnimation() {
        privavanMobile.setImageResource(R.drawable.screen_hand_smartphone);
        introInlay.setImageResource(R.drawable.screen_02_smartphone);

        Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        introInlay.startAnimation(myFadeInAnimation);
        introInlay.setVisibility(View.VISIBLE);
    }

    /**
     * Step 2 slides the phone from an offset of 20 px right and 25 px down back to its place over
     * 1000 ms, without keeping the end state. The inlay fades in with the third screen.
     */
    private void startThirdLookFrontAndFlashAnimation() {

        privavanMobile.setImageResource(R.drawable.screen_hand_smartphone);
        TranslateAnimation animation = new TranslateAnimation(20.0f, 0.0f, 25.0f, 0.0f);
        animation.setDuration(1000);
        animation.setFillAfter(false);
        privavanMobile.startAnimation(animation);

        introInlay.setImageResource(R.drawable.screen_03_smartphone);
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        introInlay.startAnimation(myFadeInAnimation);
        introInlay.setVisibility(View.VISIBLE);
        // Replaces the inlay's layout params with plain wrap-content RelativeLayout params,
        // dropping any positioning rules from the layout file.
        introInlay.setLayoutParams(imageMargins);
    }

    /**
     * Step 3 hides both images, switches the phone to the fourth screen and fades it back in
     * alone.
     */
    private void startFourthLookLeftAnimation() {

        introInlay.setVisibility(View.GONE);
        privavanMobile.setVisibility(View.GONE);
        privavanMobile.setImageResource(R.drawable.screen_04_smartphone);
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        privavanMobile.startAnimation(myFadeInAnimation);
        privavanMobile.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        // Maps the text pager's progress onto the background pager at two screen widths per text
        // page, in the opposite direction. With a width of 1080, position 4 with no offset gives
        // 2160 - 0 + (-1)(2160) = 0, and position 3 gives 2160. Position 2 gives 4320. Position 3
        // with 540 px of offset gives 1620, between the first two values.
        int offset = displayMetricsWidth*2 - positionOffsetPixels + (3-position)*(displayMetricsWidth*2);
        mPager.setScrollX(offset);
    }

    @Override
    public void onPageSelected(int position) {

        // Converts the pager position to a step: position 4 is step 0 and position 0 is step 4.
        int pageSelected = 4 - position;

        ImageView circle;
        for (int i = 0; i < circles.size(); ++i) {
            circle = circles.get(i);

            // The selected step's circle gets the lit drawable and a fade-in. Every other circle
            // is switched to the off drawable.
            if (i == pageSelected) {
                if (currentLastPageBottomLayout != null) {
                    tutorialAnimator.circleLayoutInViewGroupOutAnim(circleLayout, currentLastPageBottomLayout);
                }

                Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                fadeIn.setDuration(animDurationCircles);
                circle.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_page_index_circle));
                circle.setAnimation(fadeIn);
                circle.startAnimation(fadeIn);
            }
            else {
                circle.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_page_index_circle_off));
            }
        }

        if (pageSelected == 0) {
            startFirstHandEyeAnimation();
        }
        else if (pageSelected == 1) {
            startSecondLookRightDownAnimation();
        }
        else if (pageSelected == 2) {
            startThirdLookFrontAndFlashAnimation();
        }
        else if (pageSelected == 3) {
            startFourthLookLeftAnimation();
        }
        else if (pageSelected == 4) {
            privavanMobile.setVisibility(View.GONE);
            startPrivavanApplication();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Sets the flag before leaving so SplashScreenActivity sends later launches straight to
     * WelcomeActivity. Finishing keeps the tutorial out of the back stack.
     */
    private void startPrivavanApplication() {

        Manager.getPreferences().putBoolean("DID_TUTORIAL", true);

        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.putExtra("Source", "MeFragment");
        startActivity(intent);
        finish();
    }
}
