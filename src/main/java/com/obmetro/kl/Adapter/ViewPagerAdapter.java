/*
 * Pages a fixed list of fragments in a ViewPager, one page per fragment in list order. It keeps the
 * legacy behaviour: pages that scroll in or out get setUserVisibleHint, which MyFragment and
 * MakeMoneyFragment use to refresh themselves when shown.
 */
package com.obmetro.kl.Adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class ViewPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;

    public ViewPagerAdapter(List<Fragment> fragments, FragmentManager fm) {
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
