/*
 * Holds pager pages as fragment–title pairs in a list. The pager reads a page through getItem, the
 * count through getCount and the tab text through getPageTitle, all indexed the same way. add
 * appends, either with a literal title or with a string resource resolved through the Resources
 * given to the constructor.
 */
package net.obmetra.balance.ui.fragments.adapters;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager pages with their titles, in the order they were added; the titles feed the page
 * indicator.
 */
public class BaseTabsAdapter extends FragmentPagerAdapter {
    /**
     * Each entry's position in this list is the page index. Nothing is removed, so indexes stay
     * fixed once added.
     */
    protected List<Pair<Fragment, String>> fragments = new ArrayList<Pair<Fragment, String>>();
    protected final Resources resourses;

    public BaseTabsAdapter(FragmentManager fm, Resources resources) {
        super(fm);
        this.resourses = resources;
    }

    @Override
    public Fragment getItem(int position) {
        // The position follows insertion order. An index outside 0..size-1 throws
        // IndexOutOfBoundsException.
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
     * Returns this so calls chain. For example, add(a, "A").add(b, "B") puts a at position 0 and b
     * at 1.
     */
    public BaseTabsAdapter add(Fragment fragment, String title) {
        fragments.add(new Pair<Fragment, String>(fragment, title));
        return this;
    }

    /**
     * The title is looked up once, here, through the constructor's Resources, and stored as a
     * plain string.
     */
    public BaseTabsAdapter add(Fragment fragment, int titleRes) {
        return add(fragment, resourses.getString(titleRes));
    }
}
