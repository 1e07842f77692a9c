package com.cytalor.analyp.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * One page per fragment of the given list, which the caller may fill later and then notify. The
 * pages get setUserVisibleHint as they come and go, which the video pages rely on.
 */
public class AdapterSlideStory extends FragmentPagerAdapter {
    private final List<Fragment> fragments;

    public AdapterSlideStory(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
