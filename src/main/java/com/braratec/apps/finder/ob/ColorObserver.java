package com.braratec.apps.finder.ob;

/**
 * Finder Colorful Observer
 */
public interface ColorObserver {
	/**
	 * Receives the new color as a single int.
	 */
	public void update(int newColor);
}
