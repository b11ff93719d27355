/*
 * Custom RelativeLayout that shows total, used and free storage as text and animates a round
 * progress bar to the used share. setValue formats each byte count with getHumanReadableSizeMore
 * and turns used/total into a whole percentage for the bar.
 */
package com.obtevo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braratec.apps.finder.R;

import java.text.NumberFormat;

public class MainStorageStatusView extends RelativeLayout {
    private TextView totalTV;
    private TextView usedTV;
    private TextView freeTV;
    private MainRoundProgressBar progressBar;
    private String usedStr;
    private String freeStr;
    public MainStorageStatusView(Context context) {
        super(context);
        initView(context);
    }

    public MainStorageStatusView(Context context, AttributeSet attrs) {
        super(context, attrs,0);
        initView(context);
    }

    private void initView(Context context) {
        // Inflating with this as the root attaches the layout directly to the view, so the lookups
        // below search the view's own children.
        View v = View.inflate(context, R.layout.layout_main_storage_status_view, this);
        totalTV = (TextView) v.findViewById(R.id.total);
        usedTV = (TextView) v.findViewById(R.id.used);
        freeTV = (TextView) v.findViewById(R.id.free);
        progressBar = (MainRoundProgressBar) v.findViewById(R.id.progress_bar);
        // The labels are read once here and prefixed to the used and free values, as in
        // "label:12MB".
        usedStr = context.getString(R.string.main_storage_view_used);
        freeStr = context.getString(R.string.main_storage_view_free);
    }

    public void setValue(long total, long used, long free) {
        totalTV.setText(getHumanReadableSizeMore(total));
        usedTV.setText(usedStr+":"+getHumanReadableSizeMore(used));
        freeTV.setText(freeStr+":"+getHumanReadableSizeMore(free));
        // Long division truncates the percentage: used 3 of total 8 gives 300/8 = 37. total must
        // be non-zero, or the division throws ArithmeticException.
        progressBar.animTo((int)(100 * used / total), 0, null);
    }

    /**
     * Picks a unit by threshold. Below 1 GB the value is cut to a whole unit, so 1536 gives 1.5
     * and then "1KB". The GB branch keeps the fraction, so 1610612736 gives "1.5GB". Zero gives
     * "0M". Digits follow the default locale's NumberFormat.
     */
    private String getHumanReadableSizeMore(long val) {
        String ret = "";
        if (val == 0) {
            ret = "0M";
        } else if (val < 1024) {
            ret = val + "B";
        } else if (val < 1024 * 1024) {
            ret = NumberFormat.getInstance().format((int) (val / 1024f)) + "KB";
        } else if (val < 1024 * 1024 * 1024) {
            ret = NumberFormat.getInstance().format((int) (val / 1024f / 1024f)) + "MB";
        } else {
            ret = NumberFormat.getInstance().format((val / 1024f / 1024f / 1024f)) + "GB";
        }

        return ret;
    }
}
