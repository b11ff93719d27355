/*
 * Single-method callback for item taps; the holder carries the position and bound data.
 */
package com.braratec.apps.finder.ui;

import android.support.v7.widget.RecyclerView;

/**
 * Told when a list item is tapped. Adapters pass their own holder, which receivers cast back.
 */
public interface FileItemClickListener {
	void onClick(RecyclerView.ViewHolder vh);
}
