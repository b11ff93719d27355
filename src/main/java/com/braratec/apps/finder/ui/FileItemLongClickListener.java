/*
 * Callback for long presses; the boolean reports whether the press was handled.
 */
package com.braratec.apps.finder.ui;

import android.support.v7.widget.RecyclerView;

/**
 * Told when a list item is long pressed. Returns true when the press was consumed.
 */
public interface FileItemLongClickListener {
	boolean onLongClick(RecyclerView.ViewHolder vh);
}
