/*
 * Adapts a ViewPager to the pull-to-refresh base. The base asks the two isReadyFor methods whether
 * a drag at an edge should start a pull, and this class answers from the current page.
 */
package com.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * A ViewPager pulled sideways: from the start on its first page, from the end on its last.
 */
public class PullToRefreshViewPager extends PullToRefreshBase<ViewPager> {

    public PullToRefreshViewPager(Context context) {
        super(context);
    }

    public PullToRefreshViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        // Horizontal, so pulls follow the pager's own swipe direction.
        return Orientation.HORIZONTAL;
    }

    /**
     * The attributes are this layout's own (its id among them), so the pager is made without
     * them.
     */
    @Override
    protected ViewPager createRefreshableView(Context context, AttributeSet attrs) {
        return new ViewPager(context);
    }

    /** Without an adapter there is no page to pull. */
    @Override
    protected boolean isReadyForPullStart() {
        ViewPager pager = getRefreshableView();
        return pager.getAdapter() != null && pager.getCurrentItem() == 0;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ViewPager pager = getRefreshableView();
        PagerAdapter adapter = pager.getAdapter();
        // With one page, both ends are ready at once; with zero pages, current item 0 never equals
        // -1, so no end pull starts.
        return adapter != null && pager.getCurrentItem() == adapter.getCount() - 1;
    }
}
