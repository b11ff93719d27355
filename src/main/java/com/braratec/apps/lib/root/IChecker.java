/*
 * Declares an asynchronous root check that reports its answer through a callback.
 */
package com.braratec.apps.lib.root;

public interface IChecker {
	public interface CheckCallback {
		public void onCheck(boolean hasRoot);
	}
	public void check(CheckCallback callback);
}
