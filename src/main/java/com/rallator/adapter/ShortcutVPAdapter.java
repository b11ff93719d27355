/*
 * Supplies a ViewPager with prebuilt page views and maps a tap on a page back to the app it shows.
 * Pages are added to the container when instantiated and removed when destroyed. Each page view is
 * its own key object, which isViewFromObject relies on.
 */
package com.rallator.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.rallator.bean.AppInfo;

import java.util.List;

/**
 * Pages of app grids, 16 apps a page in the order of apps. Tapping an app starts its launch
 * intent. Both lists are kept as given, not copied.
 */
public class ShortcutVPAdapter extends PagerAdapter {
    private static final int APPS_IN_PAGE = 16;

    private final List<View> mPages;
    private final List<AppInfo> mApps;
    private final Context mContext;

    public ShortcutVPAdapter(List<View> pages, List<AppInfo> apps, Context context) {
        mPages = pages;
        mApps = apps;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Each page must be an AdapterView whose cells hold apps in the same order as the flat app
        // list.
        AdapterView<?> page = (AdapterView<?>) mPages.get(position);
        // The global index is the page times 16 plus the cell: cell 3 on the third page (position
        // 2) is app 35.
        page.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // A launch intent already carries FLAG_ACTIVITY_NEW_TASK, which a non-activity
                // context needs.
                mContext.startActivity(mApps.get(position * APPS_IN_PAGE + index).appIntent);
            }
        });
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
