package net.obmetra.balance.ui.fragments.adapters;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Pair;

import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages live in two parallel lists, fragments and iconResList, matched by index, so every page
 * must be appended to both in the same order.
 */
public class ImageTabsAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
    private List<Integer> iconResList = new ArrayList<Integer>();
    protected List<Pair<Fragment, String>> fragments = new ArrayList<Pair<Fragment, String>>();
    protected final Resources resourses;

    public ImageTabsAdapter(FragmentManager fm, Resources resources) {
        super(fm);
        this.resourses = resources;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position).first;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragments.get(position).second;
    }

    /**
     * Appends the page and its icon together, keeping both lists the same length; returns this so
     * calls can be chained.
     */
    public ImageTabsAdapter add(Fragment fragment, String title, int iconRes) {
        fragments.add(new Pair<Fragment, String>(fragment, title));
        iconResList.add(iconRes);
        return this;
    }

    public ImageTabsAdapter add(Fragment fragment, int titleRes, int iconRes) {
        // The title string is looked up once, here, and is not refreshed afterwards.
        return add(fragment, resourses.getString(titleRes), iconRes);
    }

    @Override
    public int getIconResId(int index) {
        return iconResList.get(index);
    }

}
