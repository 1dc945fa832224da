/*
 * Supplies the tool screen's view pager with a fixed list of fragments and a parallel array of tab
 * titles, matched by index. The page count comes from the fragment list alone, so the titles array
 * needs at least as many entries as there are fragments.
 */
package com.qq.e.union.tools;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter {

    public final List<Fragment> fragments;
    public final String[] titles;

    public TabPagerAdapter(ToolsActivity activity, FragmentManager manager, List<Fragment> fragments, String[] titles) {
        super(manager);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The position is used directly as an index into the title array, so a title array shorter
        // than the fragment list throws here.
        return titles[position];
    }
}
