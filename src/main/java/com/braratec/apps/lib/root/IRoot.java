/*
 * Contract for a root shell session: start it, receive the root result by callback, run commands
 * synchronously or asynchronously, then stop it.
 */
package com.braratec.apps.lib.root;

import java.util.List;

public interface IRoot {
	public interface RootCallback {
		void onResult(boolean hasRoot);
	}
	public interface ExecCallback {
		void onResult(boolean success, List<String> lines);
	}
	public void start();
	public void setCallback(RootCallback callback);
	public boolean syncExec(String cmd, List<String> res);
	public void asyncExec(String cmd, ExecCallback callback);
	public void stop();
}
