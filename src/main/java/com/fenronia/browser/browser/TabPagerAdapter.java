package com.fenronia.browser.browser;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

/**
 * Pages of fragments built from their class and arguments; it sets itself as the pager's adapter.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    private static class Page {
        Class<? extends Fragment> fragmentClass;
        Bundle args;
    }

    private final FragmentActivity activity;
    private final ArrayList<Page> pages = new ArrayList<Page>();

    public TabPagerAdapter(FragmentActivity activity, ViewPager pager, FragmentManager manager) {
        super(manager);
        this.activity = activity;
        pager.setAdapter(this);
    }

    /** The title is shown by the host's own tab headers, not by the pager. */
    public void addPage(Class<? extends Fragment> fragmentClass, Bundle args, String title) {
        Page page = new Page();
        page.fragmentClass = fragmentClass;
        page.args = args;
        pages.add(page);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        Page page = pages.get(position);
        return Fragment.instantiate(activity, page.fragmentClass.getName(), page.args);
    }

    @Override
    public int getCount() {
        return pages.size();
    }
}
