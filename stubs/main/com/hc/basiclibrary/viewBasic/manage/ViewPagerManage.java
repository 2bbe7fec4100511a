/*
 * Stand-in for the maker's base library (com.hc.basiclibrary), replaced here: collects the pages
 * of a ViewPager, makes their adapter, reports the selected page and sets the scroll duration.
 */
package com.hc.basiclibrary.viewBasic.manage;

import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ViewPagerManage {
    private final ViewPager mViewPager;
    private final List<Fragment> mFragments = new ArrayList<>();

    public interface PositionListener {
        void onPageSelected(int position);
    }

    public ViewPagerManage(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    public Fragment addFragment(Fragment fragment) {
        mFragments.add(fragment);
        return fragment;
    }

    public PagerAdapter getAdapter() {
        return new FragmentPagerAdapter(((FragmentActivity) mViewPager.getContext()).getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mFragments.get(position);
            }

            @Override
            public int getCount() {
                return mFragments.size();
            }
        };
    }

    public void setPositionListener(final PositionListener listener) {
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(position);
            }
        });
    }

    public void setDuration(final int duration) {
        try {
            Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(mViewPager, new Scroller(mViewPager.getContext(), (Interpolator) interpolator.get(null)) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int ignored) {
                    super.startScroll(startX, startY, dx, dy, duration);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
