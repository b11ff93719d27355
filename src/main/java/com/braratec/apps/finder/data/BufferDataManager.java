/*
 * Keeps a process-wide selection of paths, split into a set of files and a set of directories, in
 * a compact form: a selected directory stands for everything beneath it. onFilesChanged is the
 * single place where selection and deselection happen, and the item helpers wrap one path into a
 * list for it. After each change it drops paths that no longer exist on disk, then notifies
 * listeners held through soft references. Every upward walk stops at a storage device root
 * reported by StorageDeviceManager. Only getInstance is synchronized.
 */
package com.braratec.apps.finder.data;

import android.content.Context;

import com.braratec.apps.lib.storage.StorageDeviceManager;
import com.braratec.apps.lib.util.CostCounter;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 关于路径集合运算
 * 对于子集和父集的覆盖视为以覆盖集为主的集合存在。
 *
 */
public class BufferDataManager {

	private static final boolean DEBUG = false;
	private static final String TAG = "bdm";

	private static BufferDataManager sInstance;

	private Context mContext;
	/**
	 * Selected files whose covering directory is not itself in mDirs.
	 */
	private Set<String> mFiles = new HashSet<String>();
	private Set<String> mDirs = new HashSet<String>();
	private Set<String> mOnlyFiles = new HashSet<String>();

	/**
	 * Soft references let a listener be garbage-collected. Cleared entries are pruned in
	 * notifyBufferChanged and unregister.
	 */
	private List<SoftReference<BufferListener>> mBufferListeners = new ArrayList<SoftReference<BufferListener>>();

	private BufferDataManager(Context context) {
		// Keeps the application context, so the singleton does not hold on to the caller's
		// context.
		mContext = context.getApplicationContext();
	}

	public static synchronized BufferDataManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new BufferDataManager(context);
		}
		return sInstance;
	}

	/**
	 * isdir is ignored here; onFilesChanged checks the file system itself.
	 */
	public void onItemChanged(String path, boolean isdir, boolean sel) {
		List<String> paths = new ArrayList<String>();
		paths.add(path);
		onFilesChanged(paths, sel);
	}

	public void onFilesChanged(List<String> paths, boolean sel) {
		CostCounter cc = new CostCounter();
		long startTime = System.currentTimeMillis();
		cc.begin("bdm:onFilesChanged");
		if (paths == null || paths.size() == 0) {
			// do nothing;
		} else if (sel) {
			List<String> plist = new ArrayList<String>();
			for (String path : paths) {
				File file = new File(path);
				File parent = file.getParentFile();
				String ppath = parent.getAbsolutePath();
				// The directory is skipped when it or any of its ancestors is already selected.
				if (file.isDirectory()) { // 剔除下屬元素添加本元素
					if (setContainsAnyParent(mDirs, path) == null) {
						Iterator<String> iteratord = mDirs.iterator();
						while (iteratord.hasNext()) {
							String d = iteratord.next();
							// The trailing slash spares siblings that share a prefix: selecting
							// /a/b leaves /a/bc untouched.
							if (d.startsWith(path + "/")) {
								iteratord.remove();
							}
						}
						Iterator<String> iteratorf = mFiles.iterator();
						while (iteratorf.hasNext()) {
							String f = iteratorf.next();
							if (f.startsWith(path + "/")) {
								iteratorf.remove();
							}
						}
						mDirs.add(path);
						// The parent is queued so it can be tested for full selection later.
						// Storage roots are never queued.
						if (!plist.contains(ppath)) {
							if (!StorageDeviceManager.getInstance(mContext).getDevicePaths().contains(ppath)) {
								plist.add(ppath);
							}
						}
					}
				} else { // 父不包含，本身不包含
					// A file is added only when neither the file itself nor any ancestor directory
					// is selected.
					if (!mFiles.contains(path) && setContainsAnyParent(mDirs, ppath) == null) {
						mFiles.add(path);
						if (!plist.contains(ppath)) {
							if (!StorageDeviceManager.getInstance(mContext).getDevicePaths().contains(ppath)) {
								plist.add(ppath);
							}
						}
					}
				}
			}

			// In reverse lexicographic order each ancestor sorts after its descendants, so /s/a/b
			// is handled before /s/a and merges can climb upward within one pass.
			Collections.sort(plist);
			Collections.reverse(plist);
			while (plist.size() > 0) {
				String item = plist.remove(0);
				File itemDir = new File(item);
				File[] list = itemDir.listFiles();
				// When every child is selected, the children are replaced by their directory, and
				// the directory's parent is queued for the same test. An empty directory is never
				// merged this way.
				if (list != null && list.length > 0 && allContains(list)) {
					for (File f : list) {
						if (f.isFile()) {
							mFiles.remove(f.getAbsolutePath());
						} else {
							mDirs.remove(f.getAbsolutePath());
						}
					}
					mDirs.add(item);

					String itemParent = itemDir.getParentFile().getAbsolutePath();
					if (!plist.contains(itemParent)) {
						if (!StorageDeviceManager.getInstance(mContext).getDevicePaths().contains(itemParent)) {
							plist.add(itemParent);
							// Re-sorting after the insert keeps descendants ahead of their
							// ancestors.
							Collections.sort(plist);
							Collections.reverse(plist);
						}
					}
				}
			}
		} else {
			// A path that is selected directly is simply removed. A path covered only by a
			// selected ancestor ep forces that ancestor to be broken open into its children.
			List<String> plist = new ArrayList<String>();
			Set<String> dl = new HashSet<String>();
			Set<String> fl = new HashSet<String>();
			for (String path : paths) {
				File file = new File(path);
				String ppath = file.getParentFile().getAbsolutePath();
				if (file.isDirectory()) {
					String ep = setContainsAnyParent(mDirs, ppath);
					if (mDirs.contains(path)) {
						mDirs.remove(path);
					} else {
						if (ep != null) { // 当存在一个父级, 找出父级下所有的父父级到根
							// Walks from the parent up to ep, queueing each directory on the way.
							// For example, deselecting /s/a/b/f under a selected /s/a queues
							// /s/a/b and then /s/a.
							String p = ppath;
							File t = new File(p);
							while (!StorageDeviceManager.getInstance(mContext).getDevicePaths().contains(p)) {
								if (!plist.contains(p)) {
									plist.add(p);
								}
								if (ep.equals(p)) {
									break;
								}
								t = t.getParentFile();
								p = t.getAbsolutePath();
							}
							// This path is remembered so it can be removed again after its
							// parent's children are added.
							dl.add(path);
						}
					}
				} else {
					String ep = setContainsAnyParent(mDirs, ppath); // 当存在一个父级
					if (mFiles.contains(path)) {
						mFiles.remove(path);
					} else {
						if (ep != null) {
							String p = ppath;
							File t = new File(p);
							while (!StorageDeviceManager.getInstance(mContext).getDevicePaths().contains(p)) {
								if (!plist.contains(p)) {
									plist.add(p);
								}
								if (ep.equals(p)) {
									break;
								}
								t = t.getParentFile();
								p = t.getAbsolutePath();
							}
							fl.add(path);
						}
					}
				}
			}
			// 遍历open
			Collections.sort(plist);
			// Each queued directory is expanded into its children, which become selected one by
			// one. This step also re-adds the deselected paths and the inner queued directories,
			// and the removals below take them out again.
			for (String item : plist) {
				File[] list = new File(item).listFiles();
				if (list != null && list.length > 0) {
					for (File f : list) {
						if (f.isFile()) {
							mFiles.add(f.getAbsolutePath());
						} else {
							mDirs.add(f.getAbsolutePath());
						}
					}
				}
			}
			// 移除被打开父级
			mDirs.removeAll(dl);
			// ep itself was queued, so this also drops it. Keeping any expanded directory would
			// cover the deselected path once more.
			mDirs.removeAll(plist);
			mFiles.removeAll(fl);
		}

		// 直接删除缓冲区每一个文件或文件夹全部不存在了
		Iterator<String> iteratord = mDirs.iterator();
		while (iteratord.hasNext()) {
			String d = iteratord.next();
			if (!new File(d).exists()) {
				iteratord.remove();
			}
		}
		Iterator<String> iteratorf = mFiles.iterator();
		while (iteratorf.hasNext()) {
			String f = iteratorf.next();
			if (!new File(f).exists()) {
				iteratorf.remove();
			}
		}
		// Listeners receive the live sets, not copies.
		notifyBufferChanged();
		long elapsed = System.currentTimeMillis() - startTime;
		cc.end("bdm:onFilesChanged");
	}

	public void register(BufferListener bl) {
		if (bl != null) {
			mBufferListeners.add(new SoftReference<BufferListener>(bl));
			// The new listener is told the current selection right away.
			bl.onRegistered(mFiles, mDirs);
		}
	}

	public void unregister(BufferListener bl) {
		if (bl != null) {
			Iterator<SoftReference<BufferListener>> iterator = mBufferListeners.iterator();
			while (iterator.hasNext()) {
				SoftReference<BufferListener> sr = iterator.next();
				if (sr.get() == null || sr.get() == bl) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Unlike clear, this also drops every listener and sends no notification.
	 */
	public void reset() {
		mBufferListeners.clear();
		mFiles.clear();
		mDirs.clear();
	}

	public void clear() {
		mFiles.clear();
		mDirs.clear();
		notifyBufferChanged();
	}

	/**
	 * Both steps deselect. If dst lies under a selected directory, that directory is broken open
	 * and dst ends up unselected.
	 */
	public void onItemRenamed(String src, String dst, boolean isdir) {
		onItemRemoved(src, isdir);
		onItemAdded(dst);
	}

	public void onItemRemoved(String path, boolean isdir) {
		List<String> paths = new ArrayList<String>();
		paths.add(path);
		onFilesChanged(paths, false);
	}

	public void onItemAdded(String path) {
		List<String> paths = new ArrayList<String>();
		paths.add(path);
		onFilesChanged(paths, false);
	}

	private void notifyBufferChanged() {
		Iterator<SoftReference<BufferListener>> iterator = mBufferListeners.iterator();
		while (iterator.hasNext()) {
			SoftReference<BufferListener> sl = iterator.next();
			if (sl.get() == null) {
				iterator.remove();
			} else {
				sl.get().onBufferChanged(mFiles, mDirs);
			}
		}
	}

	/**
	 * Returns the nearest of path and its ancestors found in set, or null if there is none. For
	 * /s/a/b it tests /s/a/b, /s/a and /s, but never /. The walk also ends at a storage root; a
	 * root that is itself in the set still matches, because containment is checked first.
	 */
	private String setContainsAnyParent(Set<String> set, String path) {
		String p = path;
		if (set == null || path == null) {
			return null;
		}
		int firstIdx = p.indexOf("/");
		while (!set.contains(p)) {
			if (StorageDeviceManager.getInstance(mContext).getDevicePaths().contains(p)) {
				return null;
			}
			int lastIdx = p.lastIndexOf("/");
			if (lastIdx < 0 || lastIdx == firstIdx) {
				return null;
			}
			p = p.substring(0, lastIdx);
		}
		return p;
	}

	public interface BufferListener {
		void onRegistered(Set<String> files, Set<String> dirs);

		void onBufferChanged(Set<String> files, Set<String> dirs);
	}

	/**
	 * Files come first, then directories, each in HashSet iteration order.
	 */
	public List<File> getBufferDataList() {
		List<File> list = new ArrayList<File>();
		for (String f : mFiles) {
			list.add(new File(f));
		}
		for (String d : mDirs) {
			list.add(new File(d));
		}
		return list;
	}

	/**
	 * Returns true only when every child is in the matching set. Entries that are neither a file
	 * nor a directory are ignored. An empty array yields true, and null yields false.
	 */
	public boolean allContains(File[] list) {
		if (list != null) {
			for (File file : list) {
				if (file.isDirectory()) {
					if (!mDirs.contains(file.getAbsolutePath())) {
						return false;
					}
				}
				if (file.isFile()) {
					if (!mFiles.contains(file.getAbsolutePath())) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}
}
