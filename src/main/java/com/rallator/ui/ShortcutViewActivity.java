/*
 * Shows launchable installed apps as a pager of four-column grids, 16 per page, with a row of page
 * dots and a fading label for the range the current page covers. init wires the receiver, views,
 * handler and fade animation, then refreshAppList builds the app list on a worker thread and posts
 * it to MyHandler. The handler replaces allAppList and re-sorts it by the current sort type, and
 * sortShortcut rebuilds every page through setData. Pulling the pager at either end moves
 * currentSortType on through app name, package name and icon color, while isLoading blocks this
 * during a load.
 */
package com.rallator.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.graphics.Palette;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braratec.apps.finder.R;
import com.braratec.apps.lib.icon.IconAccesser;
import com.braratec.apps.lib.icon.IconCache;
import com.braratec.apps.lib.manager.ResourceManager;
import com.braratec.apps.lib.ui.BaseActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.rallator.adapter.ShortcutGridAdapter;
import com.rallator.adapter.ShortcutVPAdapter;
import com.rallator.bean.AppInfo;
import com.rallator.util.ShortcutViewSortUtil;
import com.widget.PullToRefreshViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ShortcutViewActivity extends BaseActivity{

    @Override
	public void init() {
		setContentView(R.layout.activity_shortcutview);
		mActivity = this;
		mContext = getApplicationContext();
        // Order matters: refreshAppList shows loadingView from initView, and its thread posts to
        // mHandler and fills allAppList from initData, so both must exist first.
        initReceiver();
        initView();
        initData();
        initAnim();
		refreshAppList();
	}

    /**
     * Sixteen apps fill a four-column grid as four rows; showInformation also uses this to turn a
     * page index into list indices.
     */
    private final int MAX_CONUT_IN_PAGE = 16;

    /**
     * Message code for handing the worker-built list to MyHandler.
     */
    private final int MSG_SET_DATA = 501;

    /**
     * Package broadcasts carry a package: data URI, so without this scheme the filter would never
     * match ACTION_PACKAGE_REMOVED.
     */
    private final String strDataSchemePkg = "package";
    private PkgReceiver mPkgReceiver;
    private IntentFilter pkgFilter;
    /**
     * True from the start of refreshAppList until setData finishes; during that time a pull shows
     * a toast instead of re-sorting.
     */
    private boolean isLoading = false;
    private Context mActivity;
    private Context mContext;
    private String toStr;
    private String fromStr;
    /**
     * Only ever read modulo TYPE_COUNT, so 0, 1 and 2 choose name, package and color; for example
     * 4 % 3 = 1 selects package name.
     */
    private int currentSortType = 0;
    private AlphaAnimation mAlphaAnimation;
    private GradientDrawable mDrawable;
    private LinearLayout bottomLayout;
    private RelativeLayout informationLayout;
    private View colorInfo;
    private TextView textInfo;
    private PullToRefreshViewPager mPullToRefView;
    /**
     * Page whose dot is highlighted; onPageSelected needs the old value to clear that dot.
     */
    private int currentPageIndex;
    private LayoutInflater mInflater;
    private List<ImageView> docs;
    private List<View> gridViewList;
    private List<AppInfo> allAppList;
    private ViewPager mViewPager;
    private MyPageChangeListener mMyPageChangeListener;
    private MyHandler mHandler;
    private FrameLayout loadingView;

    private void  initView() {

        mInflater = LayoutInflater.from(mActivity);
        bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
        informationLayout = (RelativeLayout) findViewById(R.id.information_layout);
        loadingView = (FrameLayout) findViewById(R.id.loading_view);
        colorInfo = findViewById(R.id.color_info);
        textInfo = (TextView) findViewById(R.id.text_info);
        mPullToRefView = (PullToRefreshViewPager) findViewById(R.id.view_pager);

        mPullToRefView.setMode(PullToRefreshBase.Mode.BOTH);
        mPullToRefView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ViewPager>() {

			@Override
			public void onRefresh(PullToRefreshBase<ViewPager> refreshView) {
				// Pre-increment makes each pull move to the next sort type before sorting, so the
				// first pull from 0 sorts by package name.
				if (!isLoading)
					sortShortcut(++currentSortType % TYPE_COUNT);
				else
					Toast.makeText(mContext, "loading...", Toast.LENGTH_SHORT).show();
			}
		});
        mViewPager = mPullToRefView.getRefreshableView();
        mMyPageChangeListener = new MyPageChangeListener();
        mViewPager.setOnPageChangeListener(mMyPageChangeListener);
    }

    private void initData() {
        mHandler = new MyHandler(this);
        gridViewList = new ArrayList<View>();
        allAppList = new ArrayList<AppInfo>();
        docs = new ArrayList<ImageView>();
    }

    private void initAnim() {
        // Fades the information layout from opaque to transparent over two seconds;
        // showInformation restarts it, so the range shows briefly after each page change.
        mAlphaAnimation = new AlphaAnimation(1f, 0f);
        mAlphaAnimation.setDuration(2000);
    }
    private void refreshAppList() {
        isLoading = true;
        loadingView.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
			@Override
			public void run() {

                // Querying packages, loading labels and icons and running Palette all happen here,
                // and only the finished list crosses to the handler.
                PackageManager pm = mContext.getPackageManager();
                List<PackageInfo> packages = pm.getInstalledPackages(0);
                // collected off the UI thread, swapped into allAppList by the handler
                List<AppInfo> appList = new ArrayList<AppInfo>();
                for (PackageInfo packageInfo : packages) {
                    Intent intent = pm.getLaunchIntentForPackage(packageInfo.packageName);
                    // Only packages with a launch intent are kept, so entries with no launchable
                    // activity never reach the grid.
                    if (intent != null) {

                        AppInfo info = new AppInfo();
                        info.label = packageInfo.applicationInfo.loadLabel(pm).toString();
                        info.packageName = packageInfo.packageName;

                        IconAccesser ia = ResourceManager.getInstance(ShortcutViewActivity.this).getResources(IconAccesser.class);
                        IconCache ic = ia.get();
                        info.appIcon = ic.getIconDrawable(packageInfo);
                        info.appIntent = pm.getLaunchIntentForPackage(packageInfo.packageName);
                        // Palette needs a Bitmap, so the cached icon is read as a BitmapDrawable
                        // to reach its pixels.
                        BitmapDrawable bd = (BitmapDrawable) info.appIcon;
                        Bitmap bitmap = bd.getBitmap();
                        info.iconColor = getPixColor(bitmap);
                        appList.add(info);
                    }
                }
                // The handler runs setData on its own thread, where the views may be touched.
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_SET_DATA;
                msg.obj = appList;
                mHandler.sendMessage(msg);


			}
		}).start();
    }

    /**
     * Splits the list into pages of 16, one GridView and one dot per page; with 35 apps, i = 1, 17
     * and 33 open pages and i = 16, 32 and 35 close them, giving grids of 16, 16 and 3.
     */
    private void setData(List<AppInfo> allAppList) {
        gridViewList.clear();
        docs.clear();
        bottomLayout.removeAllViews();

        List<AppInfo> infoList = null;
        for (int i = 1; i <= allAppList.size(); i++) {
            if (i == 1 || i % MAX_CONUT_IN_PAGE == 1)
                infoList = new ArrayList<AppInfo>();

            infoList.add(allAppList.get(i - 1));
            // A page closes when it is full or when the last app has been added, so a short final
            // page still gets a grid and a dot.
            if (i % MAX_CONUT_IN_PAGE == 0 || i == allAppList.size()) {
                GridView gridView = new GridView(mContext);
                gridView.setNumColumns(4);
                gridView.setHorizontalSpacing(10);
                gridView.setVerticalSpacing(10);
                gridView.setGravity(Gravity.CENTER);

                // Each page gets its own sublist, so a grid adapter only sees its 16 or fewer
                // apps.
                ShortcutGridAdapter gAdapter = new ShortcutGridAdapter(infoList, mInflater);
                gridView.setAdapter(gAdapter);
                gridViewList.add(gridView);

                ImageView iv = new ImageView(mContext);
                iv.setImageDrawable(mContext.getResources().getDrawable(R.drawable.doc_normal));
                docs.add(iv);

                bottomLayout.addView(iv);
            }
        }

        // The new adapter starts on page 0, so the page index and selected dot are reset to match
        // it; the old index may be past the new last page.
        currentPageIndex = 0;
        showInformation();

        ShortcutVPAdapter vpAdapter = new ShortcutVPAdapter(gridViewList, allAppList, mContext);
        mViewPager.setAdapter(vpAdapter);
        docs.get(currentPageIndex).setImageDrawable(mContext.getResources().getDrawable(R.drawable.doc_selected));
        // Ends the pull indicator started by the gesture, then clears isLoading so the next pull
        // can sort again.
        mPullToRefView.onRefreshComplete();
        isLoading = false;
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Registered in init and unregistered in onDestroy; each package removal triggers a full
     * reload.
     */
    private void initReceiver() {
        mPkgReceiver = new PkgReceiver();
        pkgFilter = new IntentFilter();
        pkgFilter.addDataScheme(strDataSchemePkg);
        pkgFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        registerReceiver(mPkgReceiver, pkgFilter);
    }

    private void unRegReceiver() {
        unregisterReceiver(mPkgReceiver);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegReceiver();
        // Drops any MSG_SET_DATA already queued, so setData does not run on the views of a
        // destroyed screen.
        mHandler.removeCallbacksAndMessages(null);
        gridViewList.clear();
        allAppList.clear();
        docs.clear();
	}

    @Override
    public void onLocaleChanged() {

    }

    @Override
    public boolean onTopBackPressed() {
        return false;
    }
    class PkgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null)
                return;
            String action = intent.getAction();
            // The filter holds only the removal action, so installs do not trigger a reload.
            if (Intent.ACTION_PACKAGE_REMOVED.equals(action))
                refreshAppList();
        }
    }

    class MyPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Clears the previous dot before currentPageIndex is overwritten, since it still names
            // the page being left.
            docs.get(currentPageIndex).setImageDrawable(mContext.getResources().getDrawable(R.drawable.doc_normal));
            docs.get(position).setImageDrawable(mContext.getResources().getDrawable(R.drawable.doc_selected));

            currentPageIndex = position;

            // show the range covered by the selected page
            showInformation();
        }
    }

    /**
     * Takes the first and last index of the current page, clamped to the list end; with 35 apps,
     * page 2 gives 32 and 47, clamped to 34.
     */
    private void showInformation() {
        int startIndex = currentPageIndex * MAX_CONUT_IN_PAGE;
        int endIndex = startIndex + MAX_CONUT_IN_PAGE - 1;
        if (endIndex >= allAppList.size())
            endIndex = allAppList.size() - 1;

        // In color mode a left-to-right gradient runs from the page's first icon color to its
        // last.
        if (currentSortType % TYPE_COUNT == SORT_TYPE_ICON_COLOR) {
            int[] arr;
            arr = new int[]{allAppList.get(startIndex).iconColor, allAppList.get(endIndex).iconColor};

            mDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, arr);
            colorInfo.setBackground(mDrawable);
            textInfo.setVisibility(View.GONE);
            colorInfo.setVisibility(View.VISIBLE);
        } else if (currentSortType % TYPE_COUNT == SORT_TYPE_APP_NAME) {
            fromStr = allAppList.get(startIndex).label;
            toStr = allAppList.get(endIndex).label;

            textInfo.setVisibility(View.VISIBLE);
            colorInfo.setVisibility(View.GONE);
            // Shows only the first letters, for example "A --> G" when a page runs from Alarm to
            // Gallery.
            textInfo.setText(fromStr.subSequence(0, 1) + " --> " + toStr.subSequence(0, 1));
        } else if (currentSortType % TYPE_COUNT == SORT_TYPE_PKG_NAME) {
            fromStr = allAppList.get(startIndex).packageName;
            toStr = allAppList.get(endIndex).packageName;

            textInfo.setVisibility(View.VISIBLE);
            colorInfo.setVisibility(View.GONE);
            textInfo.setText(fromStr + " --> " + toStr);
        }

        // Restarting the fade each time keeps the range visible only briefly after it changes.
        informationLayout.startAnimation(mAlphaAnimation);
    }

    /**
     * These values must stay 0 to TYPE_COUNT - 1, since currentSortType modulo TYPE_COUNT picks
     * among them.
     */
    private final int SORT_TYPE_APP_NAME = 0;
    private final int SORT_TYPE_PKG_NAME = 1;
    private final int SORT_TYPE_ICON_COLOR = 2;
    private final int TYPE_COUNT = 3;

    /**
     * Each case hands allAppList to the matching ShortcutViewSortUtil method, then pages that same
     * list through setData.
     */
    private void sortShortcut(int type) {
        switch (type) {
            case SORT_TYPE_APP_NAME:
                ShortcutViewSortUtil.sortByAppName(allAppList);
                setData(allAppList);
                break;
            case SORT_TYPE_PKG_NAME:
                ShortcutViewSortUtil.sortByPkgName(allAppList);
                setData(allAppList);
                break;
            case SORT_TYPE_ICON_COLOR:
                ShortcutViewSortUtil.sortByIconColor(allAppList);
                setData(allAppList);
                break;
            default:
                break;
        }
    }


    /**
     * Receives the list built on the worker thread and applies it on the handler's thread.
     */
    class MyHandler extends Handler {
        WeakReference<ShortcutViewActivity> mActivity;

        MyHandler(ShortcutViewActivity activity) {
            mActivity = new WeakReference<ShortcutViewActivity>(activity);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SET_DATA:
                    allAppList.clear();
                    // The cast holds because refreshAppList only ever posts a List of AppInfo with
                    // MSG_SET_DATA.
                    allAppList.addAll((List<AppInfo>) msg.obj);
                    // A reload re-sorts by the type already chosen, so removing a package keeps
                    // the user's current order.
                    sortShortcut(currentSortType % TYPE_COUNT);
                    break;
            }
        }
    }

    /**
     * Palette.generate runs synchronously; icons with no vibrant swatch get 0 and sort together by
     * color.
     */
    private int getPixColor(Bitmap bm) {
        Palette palette = Palette.generate(bm);
        return  palette.getVibrantColor(0);
    }

}
