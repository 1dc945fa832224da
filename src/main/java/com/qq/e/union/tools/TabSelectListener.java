/*
 * Keeps the view pager in step with the tab bar. Each tab selection moves the pager to that tab's
 * index and stores the index under "selectTab", which ToolsActivity reads back to reopen the same
 * tab.
 */
package com.qq.e.union.tools;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.qq.e.union.tools.util.MockPrefs;

public class TabSelectListener implements TabLayout.OnTabSelectedListener {

    public final ViewPager pager;

    public TabSelectListener(ToolsActivity activity, ViewPager pager) {
        this.pager = pager;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        pager.setCurrentItem(tab.getPosition());
        // This write repeats on every selection, including the one ToolsActivity triggers while
        // restoring the saved tab.
        MockPrefs.put("selectTab", tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
