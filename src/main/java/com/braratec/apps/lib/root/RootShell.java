/*
 * Runs shell commands as root by keeping one su process alive behind a background HandlerThread.
 * start launches the thread, whose onLooperPrepared spawns su, probes it with ls and reports
 * through the RootCallback. A failed probe posts to the main-thread handler, which calls stop.
 * Every command passes through execShellCmd, which follows it with an exit-status echo and a
 * marker line. start throws on a second call and nothing resets the stopped flag, so a new
 * instance is needed for another attempt.
 */
package com.braratec.apps.lib.root;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one su process open, writing commands to its stdin and reading replies from stdout.
 * asyncExec runs commands on the sudaemon thread. syncExec runs them on the caller's thread over
 * the same streams, one command at a time.
 */
public class RootShell implements IRoot {

	private static final boolean DEBUG = RootConfig.DEBUG;

	private static final String TAG = "rs";

	private static final String FILE_SU = "su";

	private Context mContext;

	private Handler mHandler;

	private HandlerThread mDaemonThread;

	private Handler mUIHandler;
	/**
	 * Bound to the main looper, so after a failed probe stop runs on the main thread.
	 */
	private class UIHandler extends Handler {
		static final int MESSAGE_FAIL_CLOSE_SELF = 1;
		public UIHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MESSAGE_FAIL_CLOSE_SELF:
				stop();
				break;
			}
		}
	}

	private class DaemonHandler extends Handler {
		static final int MESSAGE_QUIT = 0;
		static final int MESSAGE_EXEC_CMD = 1;
		public DaemonHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MESSAGE_QUIT:
				getLooper().quit();
				break;
			case MESSAGE_EXEC_CMD:
				Args args = (Args)msg.obj;
				// With a null callback the command is not run at all.
				if (args.callback != null) {
					// The probe may have failed or stop may have cleared the process; the callback
					// then gets false and a null list.
					if (mRootProcess == null || mProcessReader == null || mProcessWriter == null) {
						args.callback.onResult(false, null);
					} else {
						List<String> results = new ArrayList<>();
						boolean success =  execShellCmd(args.cmd, mProcessReader, mProcessWriter, results);
						args.callback.onResult(success, results);
					}
				}
				break;
			}
		}
	}

	private class Args {
		String  cmd;
		ExecCallback callback;
	}

	private Process mRootProcess = null;

	private BufferedReader mProcessReader = null;

	private BufferedWriter mProcessWriter = null;

	/**
	 * isStarted and isStopped only ever change from false to true, so once stopped the shell stays
	 * unusable.
	 */
	private boolean isStarted = false;

	private boolean isStopped = false;

	private RootCallback mCallback = null;

	private RootShell(Context context) {
		mContext = context.getApplicationContext();
		mUIHandler = new UIHandler(mContext.getMainLooper());
	}

	public static IRoot getIRoot(Context context) {
		return new RootShell(context);
	}

	@Override
	public void start() {

		if (isStarted) 
			throw new RuntimeException(" RootShell can't be start twice ");

		isStarted = true;

		if (mDaemonThread == null) {

			mDaemonThread = new HandlerThread("sudaemon") {
				@Override
				protected void onLooperPrepared() {

					// Runs on sudaemon before its looper starts looping, so EXEC messages posted
					// meanwhile wait until the probe returns.
					boolean rooted = runRootShell(mContext);

					if (!rooted)
						mUIHandler.sendMessage(mUIHandler.obtainMessage(UIHandler.MESSAGE_FAIL_CLOSE_SELF));

					// The callback is invoked on the sudaemon thread, not the main thread.
					if (mCallback != null)
						mCallback.onResult(rooted);
				}
			};

			mDaemonThread.start();

			// getLooper blocks only until the thread has created its looper, which happens before
			// onLooperPrepared. start therefore returns while su may still be being probed.
			mHandler = new DaemonHandler(mDaemonThread.getLooper());
		}
	}

	@Override
	public void setCallback(RootCallback callback) {
		// Only the first callback is kept and later ones are ignored; the probe result reaches
		// mCallback only if it is set before the probe finishes.
		if (mCallback == null) {
			mCallback = callback;
		}
	}

	@Override
	public boolean syncExec(String cmd, List<String> results) {

		// Blocks the caller until the marker line is read. Before the probe has set up the process
		// and streams, this returns false.
		if (!isStarted || isStopped)
			return false;

		return (mRootProcess == null || mProcessReader == null || mProcessWriter == null) ?
				false : execShellCmd(cmd, mProcessReader, mProcessWriter, results);
	}

	@Override
	public void asyncExec(String cmd, ExecCallback callback) {

		if (!isStarted || isStopped)
			return;

		Message m = mHandler.obtainMessage(DaemonHandler.MESSAGE_EXEC_CMD);
		Args args = new Args();
		args.cmd = cmd;
		args.callback = callback;
		m.obj = args;
		mHandler.sendMessage(m);
	}

	@Override
	public void stop() {

		if (isStarted) {
			stopRootShell();
			// Drops queued commands so their callbacks never fire, then queues a quit that ends
			// the daemon looper after any message already running.
			mHandler.removeMessages(DaemonHandler.MESSAGE_EXEC_CMD);
			mHandler.sendMessage(mHandler.obtainMessage(DaemonHandler.MESSAGE_QUIT));
			isStopped = true;
		}
	}

	private boolean runRootShell(Context context) {

		boolean ok = false;

		// If su cannot be spawned, this returns false with no process, and the failure still leads
		// to stop through the UI handler.
		mRootProcess = null;
		try {
			mRootProcess = Runtime.getRuntime().exec(FILE_SU);
		} catch (Exception e) {
			return false;
		}

		if (mRootProcess != null) { 
			mProcessReader = null;
			mProcessWriter = null;
			try {
				mProcessReader = new BufferedReader(new InputStreamReader(mRootProcess.getInputStream(), "UTF-8"), 512);
				mProcessWriter = new BufferedWriter(new OutputStreamWriter(mRootProcess.getOutputStream(), "UTF-8"), 512);

				// The probe decides the rooted result: ls must finish with exit status 0 before
				// the marker. On failure the process stays open until stop destroys it.
				ok = execShellCmd("ls", mProcessReader, mProcessWriter, null);

			} catch (Exception e) {
				// Only errors from building the reader or writer reach this catch, because
				// execShellCmd catches its own.
				mRootProcess.destroy();
				mRootProcess = null;
			}   
		}

		return ok;
	}

	private void stopRootShell() {
		if (mRootProcess != null) {
			mRootProcess.destroy();
			mRootProcess = null;
		}
		try {
			if (mProcessWriter != null) {
				mProcessWriter.close();
			}
			if (mProcessReader != null) {
				mProcessReader.close();
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Writes cmd, then echoes its exit status and a timestamp marker, and reads lines until the
	 * marker. Every line before the marker goes to out, including the trailing status line.
	 * Example: "id" yields its output, then "0", then the marker. Synchronized, so a syncExec and
	 * a command on the daemon thread never share the streams at once.
	 */
	private synchronized boolean execShellCmd(String cmd, BufferedReader reader, BufferedWriter writer, List<String> out) {

		if (cmd == null || reader == null || writer == null)
			return false;

		try {

			String mark = String.valueOf(System.currentTimeMillis());

			// Echo the exit status, then a unique marker that ends the output
			writer.write((!cmd.endsWith("\n") ? cmd + "\n" : cmd)); 
			writer.flush();
			writer.write("echo $?\n");
			writer.flush();
			writer.write("echo " + mark + "\n");
			writer.flush();

			List<String> results = new ArrayList<>();

			String line = null;

			while (true) {
				// readLine blocks until the shell prints; null means the stream closed, and the
				// catch turns the thrown exception into a false return.
				line = reader.readLine();
				if (mark.equals(line))
					break;
				if (line == null)
					throw new RuntimeException(" communation terminaled ... ");
				// When out is null, lines are kept only in results for the status check.
				if (out != null)
					out.add(line);
				results.add(line);
			}

			// The last line before the marker is the status from echo $?. A listing followed by
			// "0" passes; "1", or no lines at all, fails.
			if (!(results.size() >= 1 && "0".equals(results.get(results.size() - 1))))
				return false;

		} catch (Exception e) {
			return false;
		}

		return true;
	}
}
