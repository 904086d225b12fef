/*
 * Serves a caller-supplied list of fragments as pager pages, one per index, and logs each page
 * request.
 */
package com.veltetro.zishubroadcast.business.broadcast.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.veltetro.zishubroadcast.util.Utils;

import java.util.List;

public class BannerAdapter extends FragmentPagerAdapter {
    List<Fragment> fragment;
    FragmentManager fm;
    public BannerAdapter(FragmentManager fm,List<Fragment> fragment) {
        super(fm);
        this.fragment=fragment;
        this.fm=fm;
    }

    @Override
    public Fragment getItem(int position) {
        // The position is used directly as the list index, so it must lie within 0..size-1.
        Utils.log("getiten  "+position);
        return fragment.get(position);
    }

    @Override
    public int getCount() {
        return fragment.size();
    }
}
