/*
 * Kept apart from plain taps so selection toggles reach their own handler.
 */
package com.braratec.apps.finder.ui;

import android.support.v7.widget.RecyclerView;

/**
 * Told when an item's selection control is tapped in selection mode.
 */
public interface FileItemSelectClickListener {
	void onSelected(RecyclerView.ViewHolder vh);
}
