package com.braratec.apps.lib.fss.i;

import com.braratec.apps.lib.syscompat.model.FileStat;

import java.util.List;

/**
 * Contract for a scanner that can be started and stopped; its listener gets a start call, batches
 * of file stats and a finish call.
 */
public interface IScanner {
	interface StateListener {
		void onStart();
		void onProgress(List<FileStat> stats);
		void onFinish();
	}

	void start();
	void stop();
}
