/*
 * Feeds an AdapterView from a list of AppInfo, binding icon and label into a reused or newly
 * inflated cell. The list is used as given, so its size and order are the page's, and each
 * position is its own id.
 */
package com.rallator.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.braratec.apps.finder.R;
import com.rallator.bean.AppInfo;

import java.util.List;

/**
 * One grid page of apps: each cell shows the app's icon over its label.
 */
public class ShortcutGridAdapter extends BaseAdapter {
    private final List<AppInfo> mApps;
    private final LayoutInflater mInflater;

    public ShortcutGridAdapter(List<AppInfo> apps, LayoutInflater inflater) {
        mApps = apps;
        mInflater = inflater;
    }

    @Override
    public int getCount() {
        return mApps.size();
    }

    @Override
    public Object getItem(int position) {
        return mApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Recycled cells are only rebound, so every field a cell shows must be set here on each
        // call.
        if (v == null)
            v = mInflater.inflate(R.layout.shortcut_grid_item, parent, false);
        AppInfo app = mApps.get(position);
        ((ImageView) v.findViewById(R.id.shortcut_icon)).setImageDrawable(app.appIcon);
        ((TextView) v.findViewById(R.id.shortcut_label)).setText(app.label);
        return v;
    }
}
