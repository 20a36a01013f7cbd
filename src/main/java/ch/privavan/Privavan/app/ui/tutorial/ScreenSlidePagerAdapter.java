package ch.privavan.Privavan.app.ui.tutorial;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages through a fixed list of fragments, in list order. A fragment restored by the system takes
 * the place of its page's fragment in the list.
 */
public class ScreenSlidePagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> mFragments;

    public ScreenSlidePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A page fragment that the system restored is shown in place of the new one in the list,
        // so getItem returns the fragment on screen.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mFragments.set(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
