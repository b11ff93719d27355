/*
 * Shows storage split into data, system and free bytes. The total is their sum. A horizontal bar
 * shows the used share, and a round bar shows the data and system shares separately. setValues
 * either sets both round values at once or animates data first and then system.
 */
package com.obtevo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braratec.apps.finder.R;

import java.text.NumberFormat;

public class StorageStatusView extends LinearLayout {
    private RoundProgressBar proBar;
    private ProgressBar proBarHor;
    private TextView sysUsedTV;
    private TextView dataUsedTV;
    private TextView freeTV;
    private TextView diskUsedTV;

    public StorageStatusView(Context context) {
        super(context);
        initView(context);
    }

    public StorageStatusView(Context context, AttributeSet attrs) {
        super(context, attrs,0);
        initView(context);
    }

    private void initView(Context context) {
        View v = View.inflate(context, R.layout.layout_storage_status_view, this);
        dataUsedTV = (TextView) v.findViewById(R.id.data_used_value);
        sysUsedTV = (TextView) v.findViewById(R.id.sys_used_value);
        freeTV = (TextView) v.findViewById(R.id.free_used_value);
        diskUsedTV = (TextView) v.findViewById(R.id.disk_used);
        proBar = (RoundProgressBar) v.findViewById(R.id.pro_bar);
        proBarHor = (ProgressBar) v.findViewById(R.id.pro_bar_hor);
    }

    public void setValues(long data_used, long sys_used, long free_used, boolean anim) {
        // The total is derived rather than passed in, and it must be non-zero for the percentage
        // divisions below. For example, data 30, system 20 and free 50 give 100.
        long total = data_used + sys_used + free_used;
        dataUsedTV.setText(getHumanReadableSizeMore(data_used));
        sysUsedTV.setText(getHumanReadableSizeMore(sys_used));
        freeTV.setText(getHumanReadableSizeMore(free_used));
        diskUsedTV.setText(getHumanReadableSizeMore(data_used + sys_used) + "/"
                + getHumanReadableSizeMore(total));
        // With the numbers above, (30 + 20) * 100 / 100 gives 50, and the division truncates.
        proBarHor.setProgress((int) (100 * (data_used + sys_used) / total));
        if (anim) {
            // The system share starts animating only in the done callback of the data animation,
            // so the two run one after the other.
            proBar.animToR((int) (100 * data_used / total), 0,
                    new RoundProgressBar.ProcessAnimationListenerR() {
                        @Override
                        public void onProcessAnimationDone() {
                            proBar.animToG((int) (100 * sys_used / total), 0, null);
                        }
                    });
        } else {
            // Without animation both shares are set at once, for example 30 and 20.
            proBar.setProgress((int) (100 * data_used / total), (int) (100 * sys_used / total));
        }

    }

    /**
     * Unlike MainStorageStatusView, the KB and MB branches keep fractions, so 1536 gives "1.5KB".
     * Zero gives "0M".
     */
    private String getHumanReadableSizeMore(long val) {
        String ret = "";
        if (val == 0) {
            ret = "0M";
        } else if (val < 1024) {
            ret = val + "B";
        } else if (val < 1024 * 1024) {
            ret = NumberFormat.getInstance().format(val / 1024f) + "KB";
        } else if (val < 1024 * 1024 * 1024) {
            ret = NumberFormat.getInstance().format(val / 1024f / 1024f) + "MB";
        } else {
            ret = NumberFormat.getInstance().format((val / 1024f / 1024f / 1024f)) + "GB";
        }

        return ret;
    }
}
