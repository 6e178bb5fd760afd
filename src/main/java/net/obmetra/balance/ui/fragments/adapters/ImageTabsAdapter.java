package net.obmetra.balance.ui.fragments.adapters;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages live in two parallel lists, the base's fragments and iconResList, matched by index, so
 * every page must be appended to both in the same order.
 */
public class ImageTabsAdapter extends BaseTabsAdapter implements IconPagerAdapter {
    private List<Integer> iconResList = new ArrayList<Integer>();

    public ImageTabsAdapter(FragmentManager fm, Resources resources) {
        super(fm, resources);
    }

    /**
     * Appends the page and its icon together, keeping both lists the same length; returns this so
     * calls can be chained.
     */
    public ImageTabsAdapter add(Fragment fragment, String title, int iconRes) {
        add(fragment, title);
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
