/*
 * Contract for a stack of back-key interrupters: callers push and pop them, and state listeners
 * hear of each push or pop together with the stack size afterwards, as BaseActivity implements it.
 */
package com.braratec.apps.lib.ui;

public interface BackStackHandler {

	public static interface BackKeyInterrupter {
		
		public void after();
		
		public boolean interrupt();
		
	}
	
	public static interface BackStackStateListener {
		void onBackStackPushed(BackKeyInterrupter interrupter, int size);
		void onBackStackPoped(BackKeyInterrupter interrupter, int size);
	}
	
	
	public void pushInterrupter(BackKeyInterrupter backKeyInterrupter);
	
	public boolean popInterrupter(BackKeyInterrupter backKeyInterrupter);
	
	public void popAllInterrupter(BackKeyInterrupter backKeyInterrupter);
	
	public void addBackStackStateListener(BackStackStateListener listener);
	
	public void removeBackStackStateListener(BackStackStateListener listener);
}
