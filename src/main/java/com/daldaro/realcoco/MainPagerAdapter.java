/*
 * Supplies the main pager with one or two pages: with one, the web fragment; with two, the landing
 * fragment at 0 and the web fragment at 1. Both fragments are created once here, so the getters
 * return the same instances the pager shows.
 */
package com.daldaro.realcoco;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * 메인 페이저 (1페이지: 웹, 2페이지: 랜딩 + 웹)
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    private final int pageCount;
    private final MainFragment webFragment = new MainFragment();
    private final LandingFragment landingFragment;

    public MainPagerAdapter(FragmentManager fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
        // Null unless there are two pages.
        landingFragment = pageCount == 2 ? new LandingFragment() : null;
    }

    @Override
    public Fragment getItem(int position) {
        // pageCount 1: position 0 is web. pageCount 2: position 0 is landing and position 1 is
        // web.
        return position == 0 && pageCount == 2 ? landingFragment : webFragment;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    public MainFragment getWebFragment() {
        return webFragment;
    }

    public LandingFragment getLandingFragment() {
        return landingFragment;
    }
}
