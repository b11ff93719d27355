/*
 * Builds and keeps the list of entries shown by a RecyclerView for one source string, whose scheme
 * picks one of four kinds: a scan, a directory listing, a directory-only listing or the contents
 * of the shared selection buffer. Loading runs on worker threads or arrives through a processor
 * and GlobalTaskManager callbacks; every change to the visible lists is posted to the main looper
 * and ends with a notify on the adapter, if it is still reachable. Selection flags on entries are
 * synced from BufferDataManager through one-shot listeners that unregister themselves on their
 * first registration callback. Sorting cycles through a per-kind order list, and filtering keeps a
 * separate subset that get and getCount switch to while filter mode is on. The sets of first
 * letters and extensions gathered while loading feed the filter choices offered to callers.
 */
package com.braratec.apps.finder.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;

import com.braratec.apps.finder.data.BufferDataManager;
import com.braratec.apps.finder.task.GlobalTaskManager;
import com.braratec.apps.lib.storage.StorageDeviceManager;
import com.braratec.apps.lib.syscompat.model.FileStat;
import com.braratec.apps.lib.util.CostCounter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public class Data {

  private static final String TAG = "dat";
  private static final boolean DEBUG = false;

  public static final int DATA_TYPE_SCAN = 0x00;
  public static final int DATA_TYPE_FILE = 0x01;
  public static final int DATA_TYPE_FDIR = 0x02;
  public static final int DATA_TYPE_BUFF = 0x03;

  public static final String SETTINGS_UI_RV_PADDING = "ui.rv.pd";
  public static final String SETTINGS_UI_RV_BACKGROUND = "ui.rv.bg";
  public static final String SETTINGS_UI_RV_ITEM_BG = "ui.rv.it.bg";
  public static final String SETTINGS_UI_RV_ITEM_FG = "ui.rv.it.fg";
  public static final String SETTINGS_UI_RV_ITEM_MARGIN = "ui.rv.it.mg";
  public static final String SETTINGS_UI_RV_ITEM_IC = "ui.rv.it.ic";

  public static final String SETTINGS_UI_ORDER = "ui.od";
  public static final String SETTINGS_UI_MENU = "ui.me";
  public static final String SETTINGS_UI_STYLE = "ui.st";
  public static final String SETTINGS_UI_NAME = "ui.na";
  public static final String SETTINGS_UI_INHERIT = "ui.ih";

  public static final String[] UI_INHERIT_SETTINGS_INT = new String[]{
      SETTINGS_UI_RV_PADDING,
      SETTINGS_UI_RV_BACKGROUND,
      SETTINGS_UI_MENU,
      SETTINGS_UI_STYLE,
      SETTINGS_UI_RV_ITEM_MARGIN,
      SETTINGS_UI_RV_ITEM_BG,
      SETTINGS_UI_RV_ITEM_FG
  };

  public static final String SCHEME_SCAN = "scan://";
  public static final String SCHEME_FILE = "file://";
  public static final String SCHEME_FDIR = "fdir://";
  public static final String SCHEME_BUFF = "buff://";

  public static final int ORDER_NULL = 0;
  public static final int ORDER_NAME = 10;
  public static final int ORDER_PATH = 13;
  public static final int ORDER_SIZE = 15;
  public static final int ORDER_TYPE = 17;

  public static final int BUFF_AR_DAF = 0;  // default buffer area
  public static final int BUFF_AR_FOL = 1;  // files only


  /**
   * Full list of loaded entries; it is changed only inside runnables posted to mHandler or by the
   * public methods, so the adapter sees it from the main thread.
   */
  private final List<UIData> mUIDataList = new ArrayList<>();
  /**
   * Subset of mUIDataList rebuilt by applyFilter; it holds the same UIData objects, so selection
   * changes made through either list show in both.
   */
  private final List<UIData> mFilteredUIDataList = new ArrayList<>();
  /**
   * Upper-cased first characters of loaded names, for the name filter; this set's monitor also
   * guards mExtSet, so both are read and written under synchronized (mCharSet).
   */
  private final Set<String> mCharSet = new HashSet<>();
  private final Set<String> mExtSet = new HashSet<>();

  /**
   * When true, get, getCount and toggleAll work on mFilteredUIDataList instead of the full list.
   */
  private boolean isFiltered = false;

  private final int mType;
  private final String mSrc;

  /**
   * Absolute path of the listed directory, set only for the file kind; setContainsAnyParent uses
   * it to mark every entry selected when the directory or one of its ancestors is in the buffer.
   */
  private String mParent = null;
  private boolean mDataOld = false;  // for scan data old
  /**
   * Set by reload; while it is set, onDataUpdate leaves the adapter notify to onDataUpdated.
   */
  private boolean mReload = false; // for update handler
  /**
   * Buffer view mode, flipped by toggleBuffAr between BUFF_AR_DAF (buffer entries as stored) and
   * BUFF_AR_FOL (directories expanded into their files).
   */
  private int mBfAr = BUFF_AR_DAF;  // buffer area

  private final Context mContext;
  /**
   * Held softly so this object does not keep the adapter alive; each notify first checks that
   * get() still returns it.
   */
  private final SoftReference<RecyclerView.Adapter> mAdapterRef;
  private IProcesser mProcesser; // for scan type
  private IUICallback mUICallback = null;

  private final Handler mHandler;

  private IProcesser.Callback mProcesserCallback = new IProcesser.Callback() {
    @Override
    public void onInited(Bundle uiSettings, List<UIData> list) {
      // mUISettings must be non-null before onDataInited runs, because that method reads the sort
      // order from it rather than from the bundle it is passed.
      if (uiSettings == null) {
        mUISettings = new Bundle();
      } else {
        mUISettings = uiSettings;
      }
      onDataInited(uiSettings, list);
    }
  };

  /**
   * Private: instances come from from(), which has already stripped the scheme prefix off src, so
   * mSrc is a plain path for the file, directory and buffer kinds.
   */
  private Data(Context context, RecyclerView.Adapter adapter, int type, String src) {
    mType = type;
    mSrc = src;
    mContext = context;
    mAdapterRef = new SoftReference<>(adapter);
    mHandler = new Handler(mContext.getMainLooper());

    // A file-kind source that is missing or not a directory leaves mParent null, and
    // setContainsAnyParent then returns false for it.
    if (isFsType()) {
      File dirFile = new File(mSrc);
      if (dirFile.exists() && dirFile.isDirectory()) {
        mParent = dirFile.getAbsolutePath();
      }
    }
  }

  private static class DataTask implements Callable<String> {

    private Runnable runnable;

    public DataTask(Runnable runnable) {
      this.runnable = runnable;
    }

    @Override
    public String call() {
      runnable.run();
      return "DONE";
    }
  }


  /**
   * Adds a freshly listed batch on the main thread, syncs selection flags from the buffer, applies
   * the current sort and notifies the adapter; a null or empty list changes nothing, so no notify
   * happens and no pending UI callback fires.
   */
  private void onDataLoaded(final List<UIData> list) {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        if (list != null && list.size() > 0) {
          mUIDataList.addAll(list);

          // The listener serves one query: onRegistered removes it again, so later buffer changes
          // do not reach it.
          BufferDataManager.getInstance(mContext).register(new BufferDataManager.BufferListener() {
            @Override
            public void onBufferChanged(Set<String> addedFiles, Set<String> addedDirs) {
              // DO NOTHING
            }

            @Override
            public void onRegistered(Set<String> files, Set<String> dirs) {
              // Unregistering first keeps this listener from being kept by BufferDataManager after
              // its one reading of the buffer.
              BufferDataManager.getInstance(mContext).unregister(this);
              if ((dirs != null && files != null)) {
                // If the directory or any ancestor of it is in the buffer's directory set, every
                // entry counts as selected; otherwise each entry is matched by exact path against
                // the directory or file set that fits its kind.
                if (setContainsAnyParent(dirs, mParent)) {
                  for (UIData dat : mUIDataList) {
                    dat.state = true;
                  }
                } else {
                  for (UIData dat : mUIDataList) {
                    if (dat.isdir && dirs.contains(dat.path)) {
                      dat.state = true;
                    } else if (!dat.isdir && files.contains(dat.path)) {
                      dat.state = true;
                    } else {
                      dat.state = false;
                    }
                  }
                }
              }
            }
          });

          // Sorts by the order at mOrderIndex so the first notify already shows the sorted list.
          sortAtInited();

          // The pending UI callback fires only when the adapter could be notified.
          RecyclerView.Adapter adapter = mAdapterRef.get();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
            tryCallAndClearUICallback();
          }
        }
      }
    });
  }

  /**
   * Handles one batch from GlobalTaskManager: the processor turns the FileStat list into entries,
   * their first letters and extensions are indexed, and the merge into mUIDataList is posted to
   * the main thread.
   */
  private void onDataUpdate(final List<FileStat> list) {
    Thread thread = new Thread() {
      @Override
      public void run() {
        final List<UIData> l = mProcesser.process(mContext, list);

        CostCounter cc = new CostCounter();
        cc.begin("Data.onDataUpdate index Cost:");
        final Set<String> charSet = new HashSet<>();
        final Set<String> extSet = new HashSet<>();
        for (UIData dat : l) {
          // Only names starting with '.', 'A'-'Z' or 'a'-'z' add to the letter index, upper-cased;
          // for example "readme.md" adds "R" and ".nomedia" adds ".", while a name starting with a
          // digit adds nothing.
          int code = dat.name.codePointAt(0);
          if (0x2E == code) { // special code point at .
            charSet.add(dat.name.substring(0, 1).toUpperCase());
          } else if (0x41 <= code && code <= 0x5A) {
            charSet.add(dat.name.substring(0, 1).toUpperCase());
          } else if (0x61 <= code && code <= 0x7a) {
            charSet.add(dat.name.substring(0, 1).toUpperCase());
          }
          // The extension is taken from the last dot, and only when that dot is not the first
          // character: "a.tar.gz" gives ".gz", ".nomedia" gives nothing.
          if (!dat.isdir && dat.name.lastIndexOf('.') > 0) extSet.add(dat.name.substring(dat.name.lastIndexOf('.')));
        }
        synchronized (mCharSet) {
          mCharSet.addAll(charSet);
          mExtSet.addAll(extSet);
        }
        cc.end("Data.onDataUpdate index Cost:");

        mHandler.post(new Runnable() {
          @Override
          public void run() {
            CostCounter cc = new CostCounter();
            cc.begin(" post Data.onDataUpdate ");
            // Directories already listed are indexed by path so that a directory arriving again in
            // a later batch adds its size to the existing entry instead of appearing twice; files
            // are always appended.
            Map<String, UIData> map = new HashMap<>();
            for (UIData item : mUIDataList) {
              if (item.isdir) {
                map.put(item.path, item);
              }
            }
            // Example: with "/x/d" already listed at size 3, a batch entry for "/x/d" with size 2
            // leaves one entry of size 5.
            for (UIData d : l) {
              if (d != null) {
                if (!d.isdir) {
                  mUIDataList.add(d);
                } else {
                  UIData dat = map.get(d.path);
                  if (dat != null) {
                    dat.size += d.size;
                  } else {
                    mUIDataList.add(d);
                  }
                }
              }
            }
            // After a reload the notify is skipped here; onDataUpdated sorts and notifies once the
            // scan signals it is done.
            if (!mReload) {
              RecyclerView.Adapter adapter = mAdapterRef.get();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
            cc.end(" post Data.onDataUpdate ");
          }
        });
      }
    };

    // runs on the calling thread
    thread.run();
  }


  /**
   * Runs when the processor delivers its first result: it builds the sort order list from the
   * settings, indexes names, and posts a merge of the entries without notifying the adapter; the
   * sort and notify come later from onDataUpdated.
   */
  private void onDataInited(Bundle bundle, final List<UIData> list) {
    CostCounter cc = new CostCounter();
    cc.begin(" onDataInited ");
    {
      // get ui settings
      final String order = mUISettings.getString(SETTINGS_UI_ORDER);
      // The order setting is a comma-separated list of names, e.g. "size,name" gives [ORDER_SIZE,
      // ORDER_NAME]; unknown tokens are skipped, and an absent setting gives name, path, size.
      String[] orders = null;
      if (order != null) {
        orders = order.split(",");
      }
      if (orders == null) {
        mOrderList.add(ORDER_NAME);
        mOrderList.add(ORDER_PATH);
        mOrderList.add(ORDER_SIZE);
      } else {
        for (String o : orders) {
          if ("name".equals(o)) {
            mOrderList.add(ORDER_NAME);
          } else if ("size".equals(o)) {
            mOrderList.add(ORDER_SIZE);
          } else if ("type".equals(o)) {
            mOrderList.add(ORDER_TYPE);
          } else if ("path".equals(o)) {
            mOrderList.add(ORDER_PATH);
          }
        }
      }
    }
    // Same letter and extension indexing as in onDataUpdate, run here on the thread that called
    // onInited.
    final Set<String> charSet = new HashSet<>();
    final Set<String> extSet = new HashSet<>();
    for (UIData dat : list) {
      int code = dat.name.codePointAt(0);
      if (0x2E == code) { // special code point at .
        charSet.add(dat.name.substring(0, 1).toUpperCase());
      } else if (0x41 <= code && code <= 0x5A) {
        charSet.add(dat.name.substring(0, 1).toUpperCase());
      } else if (0x61 <= code && code <= 0x7a) {
        charSet.add(dat.name.substring(0, 1).toUpperCase());
      }
      if (!dat.isdir && dat.name.lastIndexOf('.') > 0) extSet.add(dat.name.substring(dat.name.lastIndexOf('.')));
    }
    synchronized (mCharSet) {
      mCharSet.addAll(charSet);
      mExtSet.addAll(extSet);
    }
    cc.end(" onDataInited ");

    // Merged with the same rule as onDataUpdate: directories with a known path add to that entry's
    // size, everything else is appended.
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        CostCounter cc = new CostCounter();
        cc.begin(" post onDataInited ");
        Map<String, UIData> map = new HashMap<>();
        for (UIData item : mUIDataList) {
          if (item.isdir) {
            map.put(item.path, item);
          }
        }
        for (UIData d : list) {
          if (d != null) {
            if (!d.isdir) {
              mUIDataList.add(d);
            } else {
              UIData dat = map.get(d.path);
              if (dat != null) {
                dat.size += d.size;
              } else {
                mUIDataList.add(d);
              }
            }
          }
        }
        cc.end(" post onDataInited ");
      }
    });
  }

  /**
   * Called when GlobalTaskManager reports the update finished: on the main thread it syncs
   * selection flags from the buffer, sorts, notifies the adapter and fires the pending UI
   * callback.
   */
  private void onDataUpdated() {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        CostCounter cc = new CostCounter();
        cc.begin("dat onDataUpdated select state Cost ");
        BufferDataManager.getInstance(mContext).register(new BufferDataManager.BufferListener() {
          @Override
          public void onBufferChanged(Set<String> addedFiles, Set<String> addedDirs) {
            // DO NOTHING
          }

          @Override
          public void onRegistered(Set<String> files, Set<String> dirs) {
            BufferDataManager.getInstance(mContext).unregister(this);
            for (UIData dat : mUIDataList) {
              if (SCHEME_FILE.equals(dat.protocol)) {
                // The parent is taken from the entry's path, so a selected directory marks
                // everything listed inside it without each child being in the file set.
                if (setContainsAnyParent(dirs, new File(dat.path).getParentFile().getAbsolutePath())) {
                  dat.state = true;
                } else if (files.contains(dat.path)) {
                  dat.state = true;
                } else {
                  dat.state = false;
                }
              }
            }
          }
        });


        // Sorting runs after the listener was registered, and the notify follows the sort, so the
        // adapter sees the final order.
        sortAtInited(); // sort data for UI
        RecyclerView.Adapter adapter = mAdapterRef.get();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
          tryCallAndClearUICallback();
        }


        cc.end("dat onDataUpdated select state Cost ");
      }
    });
  }

  /**
   * Starts loading for this object's kind; each kind adds its sort orders and, when no settings
   * exist yet, fills defaults into mUISettings before the work starts.
   */
  public void load() {
    if (DATA_TYPE_FILE == mType) {
      // The file kind cycles between name and size.
      mOrderList.add(ORDER_NAME);
      mOrderList.add(ORDER_SIZE);
      if (mUISettings == null) {
        mUISettings = new Bundle();
        // Default settings are written only the first time, so settings already set survive
        // reload().
        mUISettings.putInt(Data.SETTINGS_UI_MENU, 31);
        File dirFile = new File(mSrc);
        if (dirFile != null && dirFile.exists() && dirFile.isDirectory()) {
          mUISettings.putString(Data.SETTINGS_UI_NAME, dirFile.getName());
        }
      }
      // Listing runs on a new thread; the result reaches the lists only through onDataLoaded,
      // which posts to the main thread.
      new Thread() {
        public void run() {
          File workDir = new File(mSrc);
          if (workDir != null && workDir.exists() && workDir.isDirectory()) {
            // listFiles returns null when the directory cannot be read, and the thread then ends
            // without calling onDataLoaded.
            File[] filelist = workDir.listFiles();
            if (filelist == null) {
              return;
            }
            CostCounter cc = new CostCounter();
            cc.begin("RIRIRI !!! ");
            final List<UIData> datlist = new ArrayList<>();
            final Set<String> charSet = new HashSet<>();
            final Set<String> extSet = new HashSet<>();
            for (File file : filelist) {
              if (file.exists()) {
                long size = 0;
                boolean isdir = file.isDirectory();
                // A file's size is its length in bytes, while a directory's size is its child
                // count, e.g. a folder with 4 entries has size 4; size sorting compares these
                // values as they are.
                if (!isdir) {
                  size = file.length();
                } else {
                  // list() may return null for an unreadable directory, which leaves its size at
                  // 0.
                  String[] files = file.list();
                  if (files != null) {
                    size = files.length;
                  }
                }
                UIData fd = new UIData(
                    SCHEME_FILE,
                    file.getName(),
                    file.getAbsolutePath(),
                    0,
                    file.lastModified(),
                    size,
                    isdir
                );
                // Same first-letter and extension indexing as the other load paths, collected
                // locally and merged under the lock once the whole listing is done.
                int code = fd.name.codePointAt(0);
                if (0x2E == code) { // special code point at .
                  charSet.add(fd.name.substring(0, 1).toUpperCase());
                } else if (0x41 <= code && code <= 0x5A) {
                  charSet.add(fd.name.substring(0, 1).toUpperCase());
                } else if (0x61 <= code && code <= 0x7a) {
                  charSet.add(fd.name.substring(0, 1).toUpperCase());
                }
                if (!fd.isdir && fd.name.lastIndexOf('.') > 0) extSet.add(fd.name.substring(fd.name.lastIndexOf('.')));
                datlist.add(fd);

              }
            }
            synchronized (mCharSet) {
              mCharSet.addAll(charSet);
              mExtSet.addAll(extSet);
            }
            cc.end("RIRIRI !!! ");
            onDataLoaded(datlist);
          }
        }
      }.start();
    } else if (DATA_TYPE_FDIR == mType) {
      mOrderList.add(ORDER_NAME);
      if (mUISettings == null) {
        mUISettings = new Bundle();
        mUISettings.putInt(Data.SETTINGS_UI_MENU, 0);
        File dirFile = new File(mSrc);
        if (dirFile != null && dirFile.exists() && dirFile.isDirectory()) {
          mUISettings.putString(Data.SETTINGS_UI_NAME, dirFile.getName());
        }

        mUISettings.putInt(Data.SETTINGS_UI_RV_ITEM_MARGIN, 9);
        mUISettings.putInt(Data.SETTINGS_UI_RV_ITEM_BG, 0xFF565656);
        mUISettings.putInt(Data.SETTINGS_UI_RV_ITEM_FG, 0xFFA1A1A1);
      }
      // Same listing thread as the file kind, but children that are not directories are skipped.
      new Thread() {
        public void run() {
          File workDir = new File(mSrc);
          if (workDir != null && workDir.exists() && workDir.isDirectory()) {
            File[] filelist = workDir.listFiles();
            if (filelist == null) {
              return;
            }
            CostCounter cc = new CostCounter();
            cc.begin("RIRIRI !!! ");
            final List<UIData> datlist = new ArrayList<>();
            final Set<String> charSet = new HashSet<>();
            final Set<String> extSet = new HashSet<>();
            for (File file : filelist) {
              // Directories use their child count as size, as in the file kind.
              boolean isdir = file.isDirectory();
              if (isdir) {
                long size = 0;
                String[] files = file.list();
                if (files != null) {
                  size = files.length;
                }
                UIData fd = new UIData(
                    SCHEME_FDIR,
                    file.getName(),
                    file.getAbsolutePath(),
                    0,
                    file.lastModified(),
                    size,
                    isdir
                );
                int code = fd.name.codePointAt(0);
                if (0x2E == code) { // special code point at .
                  charSet.add(fd.name.substring(0, 1).toUpperCase());
                } else if (0x41 <= code && code <= 0x5A) {
                  charSet.add(fd.name.substring(0, 1).toUpperCase());
                } else if (0x61 <= code && code <= 0x7a) {
                  charSet.add(fd.name.substring(0, 1).toUpperCase());
                }
                if (!fd.isdir && fd.name.lastIndexOf('.') > 0) extSet.add(fd.name.substring(fd.name.lastIndexOf('.')));
                datlist.add(fd);

              }
            }
            synchronized (mCharSet) {
              mCharSet.addAll(charSet);
              mExtSet.addAll(extSet);
            }
            cc.end("RIRIRI !!! ");
            onDataLoaded(datlist);
          }
        }
      }.start();
    } else if (DATA_TYPE_BUFF == mType) {
      // The buffer kind lists what BufferDataManager holds, with name, path and size orders.
      mOrderList.add(ORDER_NAME);
      mOrderList.add(ORDER_PATH);
      mOrderList.add(ORDER_SIZE);
      if (mUISettings == null) {
        mUISettings = new Bundle();
        mUISettings.putInt(Data.SETTINGS_UI_MENU, 1);
        File dirFile = new File(mSrc);
        if (dirFile != null && dirFile.exists()) {
          mUISettings.putString(Data.SETTINGS_UI_NAME, dirFile.getName());
        }

        mUISettings.putInt(Data.SETTINGS_UI_RV_ITEM_MARGIN, 9);
        mUISettings.putInt(Data.SETTINGS_UI_RV_ITEM_BG, 0xFF999999);
        mUISettings.putInt(Data.SETTINGS_UI_RV_ITEM_FG, 0xFFDFDFDF);
        mUISettings.putBoolean(Data.SETTINGS_UI_INHERIT, true);
      }
      // The buffer's file and directory sets are read through a one-shot listener, and the listing
      // then runs on a new thread.
      BufferDataManager.getInstance(mContext).register(new BufferDataManager.BufferListener() {
        @Override
        public void onBufferChanged(final Set<String> addedFiles, final Set<String> addedDirs) {
          // DO NOTHING
        }

        @Override
        public void onRegistered(final Set<String> files, final Set<String> dirs) {
          // Removed on first use so this listener answers only this load.
          BufferDataManager.getInstance(mContext).unregister(this);

          new Thread() {
            public void run() {
              List<File> filelist = new ArrayList<>();
              if (dirs == null || files == null) {
                return;
              }
              // In BUFF_AR_DAF each buffered path becomes one entry; in BUFF_AR_FOL addOnlyFiles
              // expands every buffered directory into the files below it, at any depth.
              for (String dir : dirs) {
                if (mBfAr == BUFF_AR_DAF) {
                  filelist.add(new File(dir));
                } else {
                  addOnlyFiles(filelist, new File(dir));
                }
              }
              for (String file : files) {
                if (mBfAr == BUFF_AR_DAF) {
                  filelist.add(new File(file));
                } else {
                  addOnlyFiles(filelist, new File(file));
                }
              }

              CostCounter cc = new CostCounter();
              cc.begin("RIRIRI !!! ");
              final List<UIData> datlist = new ArrayList<>();
              final Set<String> charSet = new HashSet<>();
              final Set<String> extSet = new HashSet<>();
              for (File file : filelist) {
                boolean isdir = file.isDirectory();
                long size = 0;
                if (!isdir) {
                  size = file.length();
                } else {
                  String[] fl = file.list();
                  if (fl != null) {
                    size = fl.length;
                  }
                }
                UIData fd = new UIData(
                    SCHEME_FILE,
                    file.getName(),
                    file.getAbsolutePath(),
                    0,
                    file.lastModified(),
                    size,
                    isdir
                );
                datlist.add(fd);
              }
              synchronized (mCharSet) {
                mCharSet.addAll(charSet);
              }
              cc.end("RIRIRI !!! ");

              mHandler.post(new Runnable() {
                @Override
                public void run() {
                  // An empty buffer still reaches this point, so after a reload the cleared list
                  // is shown and the pending callback still fires.
                  if (datlist != null && datlist.size() >= 0) {
                    mUIDataList.addAll(datlist);
                    sortAtInited();
                    RecyclerView.Adapter adapter = mAdapterRef.get();
                    if (adapter != null) {
                      adapter.notifyDataSetChanged();
                      tryCallAndClearUICallback();
                    }
                  }
                }
              });
            }
          }.start();

        }
      });
    } else if (DATA_TYPE_SCAN == mType) {
      // The scan kind reuses its processor across reloads and only points it at the current
      // callback; deepReload clears mProcesser so a new one is built from the scan.dat asset.
      if (mProcesser == null) {
        mProcesser = new ScanProcesser(
            mContext,
            loadAssetsFile(mContext, "scan.dat"),
            mSrc,
            mProcesserCallback
        );
      } else {
        mProcesser.rebind(mProcesserCallback);
      }

      // Registers for scan updates; results then arrive through MyReceiver's onUpdate, onUpdated
      // and onModified.
      GlobalTaskManager.getInstance(mContext).register(mReceiver);
    }
  }

  /**
   * Counts the filtered subset while filter mode is on, so positions from the adapter index the
   * same list as get.
   */
  public int getCount() {
    return (isFiltered ? mFilteredUIDataList : mUIDataList).size();
  }

  public boolean isDataOld() {
    return mDataOld;
  }

  public boolean isFsData(int position) {
    UIData data = get(position);
    return data != null ? SCHEME_FILE.equals(data.protocol) : false;
  }

  public boolean isPhysicsFile(int position) {
    UIData data = get(position);
    return data != null && SCHEME_FILE.equals(data.protocol)
        && !data.isdir;
  }

  public boolean isPhysicsDir(int position) {
    UIData data = get(position);
    return data != null && SCHEME_FILE.equals(data.protocol)
        && data.isdir;
  }

  public boolean isFsType() {
    return mType == DATA_TYPE_FILE;
  }

  public boolean isFdType() {
    return mType == DATA_TYPE_FDIR;
  }

  public boolean isScType() {
    return mType == DATA_TYPE_SCAN;
  }

  public boolean isBfType() {
    return mType == DATA_TYPE_BUFF;
  }

  /**
   * The position must be valid for the list currently shown; an out-of-range position throws from
   * List.get.
   */
  public UIData get(int position) {
    return (isFiltered ? mFilteredUIDataList : mUIDataList).get(position);
  }

  public static Data from(Context context, RecyclerView.Adapter adapter, String src) {
    if (src != null) {
      if (src.startsWith(Data.SCHEME_SCAN)) {
        return new Data(context, adapter, DATA_TYPE_SCAN, src.substring(Data.SCHEME_SCAN.length()));
      } else if (src.startsWith(Data.SCHEME_FILE)) {
        return new Data(context, adapter, DATA_TYPE_FILE, src.substring(Data.SCHEME_FILE.length()));
      } else if (src.startsWith(Data.SCHEME_FDIR)) {
        return new Data(context, adapter, DATA_TYPE_FDIR, src.substring(Data.SCHEME_FDIR.length()));
      } else if (src.startsWith(Data.SCHEME_BUFF)) {
        return new Data(context, adapter, DATA_TYPE_BUFF, src.substring(Data.SCHEME_BUFF.length()));
      }
    }
    return null;
  }

  /**
   * Reads a text asset into one string; lines are joined with their line breaks dropped, and any
   * IOException gives null.
   */
  private static String loadAssetsFile(final Context context, final String fn) {
    BufferedReader br = null;
    try {
      br = new BufferedReader(new
          InputStreamReader(context.getAssets().open(fn)));

      String data;
      StringBuffer sb = new StringBuffer();
      // readLine strips the line terminator, so "a\nb" becomes "ab".
      while ((data = br.readLine()) != null) {
        sb.append(data);
      }

      return sb.toString();

    } catch (final IOException e) {
      return null;
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (Exception ignore) {
        }
      }
    }
  }

  /**
   * Builds a filter from a bundle holding "filter.name" (letters), "filter.exts" (extensions) and
   * "filter.size" (byte threshold); returns false and leaves the view as it was when the bundle is
   * null or gives no criteria.
   */
  public boolean applyFilter(Bundle filter) {
    if (filter != null) {
      Set<Integer> charSet = new HashSet<>();
      Set<String> extSet = new HashSet<>();
      ArrayList<String> nl = filter.getStringArrayList("filter.name");
      if (nl != null) {
        for (String n : nl) {
          // Only the first code point of each name entry counts, so "Ab" filters on 'A'.
          int code = n.codePointAt(0);
          charSet.add(code);
        }
      }

      ArrayList<String> el = filter.getStringArrayList("filter.exts");
      if (el != null) {
        extSet.addAll(el);
      }

      Long size = filter.getLong("filter.size");
      // An entry passes when it meets any one criterion: with extensions {".txt"} and size 1000, a
      // 10-byte "a.txt" and a 2000-byte "b.jpg" both pass.
      IFilter<UIData> dataFilter = Filters.getFilter(charSet, extSet, size == null ? 0 : size);
      if (dataFilter != null) {
        applyFilter(dataFilter);
        return true;
      }
    }
    return false;
  }

  /**
   * Rebuilds the filtered subset from the full list in its current order and switches the view to
   * it; the subset then stays fixed until the next filter or sort.
   */
  private void applyFilter(IFilter<UIData> filter) {
    CostCounter cc = new CostCounter();
    cc.begin("RIRIRI af ");
    isFiltered = true;

    // Cleared first so filtering twice replaces the old subset instead of adding to it.
    mFilteredUIDataList.clear();
    for (UIData dat : mUIDataList) {
      if (filter.accept(dat)) {
        mFilteredUIDataList.add(dat);
      }
    }
    RecyclerView.Adapter adapter = mAdapterRef.get();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
    cc.end("RIRIRI af ");
  }

  private int mOrderIndex = 0;
  private int mOrder = ORDER_NULL;
  private List<Integer> mOrderList = new ArrayList<>();

  /**
   * Sorts both lists with the composite comparator for the given order and returns the order now
   * in effect; an unknown order leaves the lists and mOrder unchanged and returns the previous
   * order.
   */
  public int sort(int order) {
    Comparator<UIData> comparator = null;
    switch (order) {
      case ORDER_NAME:
        mOrder = order;
        comparator = Comparators.getNameComparator();
        break;
      case ORDER_PATH:
        mOrder = order;
        comparator = Comparators.getPathComparator();
        break;
      case ORDER_SIZE:
        mOrder = order;
        comparator = Comparators.getSizeComparator();
        break;
      case ORDER_TYPE:
        mOrder = order;
        comparator = Comparators.getTypeComparator();
        break;
      default:
        break;
    }
    // The filtered subset is sorted too, so the view keeps the new order while filtering.
    if (comparator != null) {
      Collections.sort(mUIDataList, comparator);
      Collections.sort(mFilteredUIDataList, comparator);
    }
    return mOrder;
  }

  /**
   * Returns a sorted copy, so callers can use it while loader threads keep adding letters.
   */
  public ArrayList<String> getCharList() {
    synchronized (mCharSet) {
      ArrayList<String> charList = new ArrayList<>(mCharSet);
      Collections.sort(charList);
      return charList;
    }
  }

  public ArrayList<String> getExtList() {
    // mExtSet is guarded by the mCharSet monitor as well, matching every writer.
    synchronized (mCharSet) {
      ArrayList<String> extList = new ArrayList<>(mExtSet);
      Collections.sort(extList);
      return extList;
    }
  }

  public boolean isFilterMode() {
    return this.isFiltered;
  }

  /**
   * Leaves mFilteredUIDataList as it is; get and getCount return to the full list and the adapter
   * is notified only if filter mode was on.
   */
  public void cancelFilterMode() {
    if (this.isFiltered) {
      this.isFiltered = false;
      RecyclerView.Adapter adapter = mAdapterRef.get();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Flips selection for the visible list of the file and scan kinds: if any visible entry is
   * unselected, all become selected and only the newly selected paths go to the buffer; if all
   * were selected, all are cleared and every visible path is reported as removed.
   */
  public void toggleAll() {
    if (isFsType() || isScType()) {
      if (mUIDataList.size() == 0) {
        return;
      }
      List<String> lu = new ArrayList<>();
      List<String> ls = new ArrayList<>();
      List<UIData> dl = isFiltered ? mFilteredUIDataList : mUIDataList;
      if (dl == null) {
        return;
      }
      for (UIData dat : dl) {
        if (!dat.state) {
          lu.add(dat.path);
        }
        ls.add(dat.path);
      }

      // Example: with 3 visible entries of which 1 is unselected, lu holds 1 path, so all 3 become
      // selected and only that 1 path is reported as added.
      boolean sel = lu.size() > 0 ? true : false;
      if (sel) {
        for (UIData dat : dl) {
          dat.state = true;
        }
        BufferDataManager.getInstance(mContext).onFilesChanged(lu, true);
      } else {
        for (UIData dat : dl) {
          dat.state = false;
        }
        BufferDataManager.getInstance(mContext).onFilesChanged(ls, false);
      }
    }
    RecyclerView.Adapter adapter = mAdapterRef.get();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }


  /**
   * Moves to the next order in mOrderList, wrapping at the end, and returns the order applied;
   * with an empty list it returns the index unchanged.
   */
  public int sortNext() {
    if (mOrderList.size() > 0 && mOrderIndex >= 0 && mOrderIndex < mOrderList.size()) {
      // Example: with orders [NAME, PATH, SIZE] and index 2, the next index is (2 + 1) % 3 = 0, so
      // NAME is applied.
      int index = (mOrderIndex + 1) % mOrderList.size();
      mOrderIndex = index;
      return sort(mOrderList.get(index));
    }
    return mOrderIndex;
  }

  /**
   * The callback is stored before the reload so it fires once the new buffer listing has been
   * shown; for other kinds the mode is left as it is and returned.
   */
  public int toggleBuffAr(IUICallback callback) {
    setUICallback(callback);
    if (isBfType()) {
      // Alternates 0 and 1, i.e. BUFF_AR_DAF and BUFF_AR_FOL.
      mBfAr = (mBfAr + 1) % 2;
      reload(); // do reload here.
    }
    return mBfAr;
  }


  /**
   * Applies the order at mOrderIndex after a load; with no orders nothing is sorted.
   */
  public void sortAtInited() {
    if (mOrderList.size() > 0 && mOrderIndex >= 0 && mOrderIndex < mOrderList.size()) {
      sort(mOrderList.get(mOrderIndex)); // initial order selected
    }

  }


  /**
   * Builds composite comparators: each compares by its first rule and falls through to the next on
   * a tie, starting from priority so lower priority values always sort first.
   */
  private static class Comparators {

    /**
     * Files sort before directories, since a file gives 0 and a directory 1.
     */
    private static class TypeComparator implements Comparator<UIData> {

      @Override
      public int compare(UIData dat1, UIData dat2) {
        return (dat1.isdir ? 1 : 0) - (dat2.isdir ? 1 : 0);
      }

      @Override
      public boolean equals(Object obj) {
        if (obj instanceof TypeComparator) {
          return true;
        }
        return false;
      }
    }

    /**
     * Compares names with String.compareTo, which is case-sensitive: "B" sorts before "a".
     */
    private static class NameComparator implements Comparator<UIData> {

      @Override
      public int compare(UIData dat1, UIData dat2) {
        return dat1.name.compareTo(dat2.name);
      }

      @Override
      public boolean equals(Object obj) {
        if (obj instanceof NameComparator) {
          return true;
        }
        return false;
      }
    }

    private static class PathComparator implements Comparator<UIData> {

      @Override
      public int compare(UIData dat1, UIData dat2) {
        return dat1.path.compareTo(dat2.path);
      }

      @Override
      public boolean equals(Object obj) {
        if (obj instanceof PathComparator) {
          return true;
        }
        return false;
      }
    }

    /**
     * Compares with signs instead of returning the difference, since a long difference does not
     * fit in an int.
     */
    private static class SizeComparator implements Comparator<UIData> {

      @Override
      public int compare(UIData dat1, UIData dat2) {
        long delta = dat1.size - dat2.size;
        return delta > 0 ? 1 : (delta < 0 ? -1 : 0);
      }

      @Override
      public boolean equals(Object obj) {
        if (obj instanceof SizeComparator) {
          return true;
        }
        return false;
      }
    }

    /**
     * Lower priority values come first; UIData starts at 100.
     */
    private static class PriorityComparator implements Comparator<UIData> {

      @Override
      public int compare(UIData dat1, UIData dat2) {
        return dat1.priority - dat2.priority;
      }

      @Override
      public boolean equals(Object obj) {
        if (obj instanceof PriorityComparator) {
          return true;
        }
        return false;
      }
    }

    /**
     * Returns the first non-zero result of its comparators in list order, or 0 when all tie or the
     * list is null.
     */
    private static class ComposeComparator implements Comparator<UIData> {

      private List<Comparator<UIData>> comparators;

      ComposeComparator(List<Comparator<UIData>> comparators) {
        this.comparators = comparators;
      }

      @Override
      public int compare(UIData dat1, UIData dat2) {
        if (comparators != null) {
          for (Comparator<UIData> c : comparators) {
            int cv = c.compare(dat1, dat2);
            if (cv != 0) {
              return cv;
            }
          }
        }
        return 0;
      }

      @Override
      public boolean equals(Object obj) {
        if (obj instanceof ComposeComparator) {
          return true;
        }
        return false;
      }
    }

    private static List<Comparator<UIData>> mNameComparators = new ArrayList<>();
    private static List<Comparator<UIData>> mPathComparators = new ArrayList<>();
    private static List<Comparator<UIData>> mSizeComparators = new ArrayList<>();

    static {
      // Name order: priority, then name, then files before directories, then size; e.g. two
      // entries named "a" with priority 100, one a file, put the file first.
      mNameComparators.add(new PriorityComparator());
      mNameComparators.add(new NameComparator());
      mNameComparators.add(new TypeComparator());
      mNameComparators.add(new SizeComparator());

      mPathComparators.add(new PriorityComparator());
      mPathComparators.add(new PathComparator());
      mPathComparators.add(new TypeComparator());
      mPathComparators.add(new SizeComparator());

      // Size order: priority, then files before directories, then size, then name.
      mSizeComparators.add(new PriorityComparator());
      mSizeComparators.add(new TypeComparator());
      mSizeComparators.add(new SizeComparator());
      mSizeComparators.add(new NameComparator());
    }

    public static Comparator<UIData> getNameComparator() {
      return new ComposeComparator(mNameComparators);
    }

    public static Comparator<UIData> getPathComparator() {
      return new ComposeComparator(mPathComparators);
    }

    public static Comparator<UIData> getSizeComparator() {
      return new ComposeComparator(mSizeComparators);
    }

    public static Comparator<UIData> getTypeComparator() {
      return new ComposeComparator(mSizeComparators);
    }
  }

  /**
   * Test applied to each entry by applyFilter; true keeps the entry in the filtered subset.
   */
  public interface IFilter<T> {

    boolean accept(T dat);

  }

  private static class Filters {

    /**
     * Keeps entries strictly larger than the threshold, which is bytes for files and child count
     * for directories.
     */
    private static class SizeFilter implements IFilter<UIData> {

      private long mSizeThreshold;

      SizeFilter(long threshold) {
        mSizeThreshold = threshold;
      }

      @Override
      public boolean accept(UIData dat) {
        return dat != null && dat.size > mSizeThreshold;
      }
    }


    /**
     * Keeps entries whose name ends with any of the given suffixes, e.g. ".txt" keeps "notes.txt".
     */
    private static class ExtensionFilter implements IFilter<UIData> {

      private Set<String> mSet;

      ExtensionFilter(Set<String> set) {
        mSet = set;
      }

      @Override
      public boolean accept(UIData dat) {
        if (dat != null && mSet != null) {
          String fn = dat.name;
          for (String ext : mSet) {
            if (fn.endsWith(ext)) {
              return true;
            }
          }
        }
        return false;
      }
    }


    /**
     * Upper-cases the name before taking its first code point, matching the upper-cased letters
     * collected into mCharSet while loading, so "readme" passes for 'R'.
     */
    private static class NameFirstCharacterFilter implements IFilter<UIData> {

      private Set<Integer> mSet;

      NameFirstCharacterFilter(Set<Integer> set) {
        mSet = set;
      }

      @Override
      public boolean accept(UIData dat) {
        if (dat != null && mSet != null) {
          int code = dat.name.toUpperCase().codePointAt(0);
          return mSet.contains(code);
        }
        return false;
      }
    }


    /**
     * Logical OR of its filters: the first filter that accepts decides, and an empty or null list
     * rejects everything.
     */
    private static class ComposeFilter implements IFilter<UIData> {

      private List<IFilter<UIData>> mList = new ArrayList<>();

      ComposeFilter(List<IFilter<UIData>> list) {
        mList = list;
      }

      @Override
      public boolean accept(final UIData dat) {
        if (dat != null && mList != null && mList.size() > 0) {
          for (IFilter<UIData> filter : mList) {
            if (filter.accept(dat)) {
              return true;
            }
          }
        }
        return false;
      }
    }


    /**
     * Adds a filter only for each criterion that is set (a non-empty set or a positive threshold)
     * and returns null when none is, which applyFilter reports as false.
     */
    public static IFilter<UIData> getFilter(Set<Integer> nameFilterData, Set<String> extFilterData,
        long sizeThreshold) {
      List<IFilter<UIData>> list = new ArrayList<>();
      if (nameFilterData != null && nameFilterData.size() > 0) {
        list.add(new NameFirstCharacterFilter(nameFilterData));
      }
      if (extFilterData != null && extFilterData.size() > 0) {
        list.add(new ExtensionFilter(extFilterData));
      }
      if (sizeThreshold > 0) {
        list.add(new SizeFilter(sizeThreshold));
      }
      return list.size() > 0 ? new ComposeFilter(list) : null;
    }
  }


  /**
   * One row of the list; protocol is the scheme string the entry came from, size is bytes for
   * files and child count for directories in the load paths shown, and state is its selection
   * flag.
   */
  public static final class UIData {

    String protocol;
    String name;
    String path;
    int drawable = 0;
    boolean state = false;
    long lm_time;
    long size;
    boolean isdir;
    /**
     * Default priority; the comparators place lower values first.
     */
    int priority = 100;

    /**
     * Copies every field except state, so the copy starts unselected.
     */
    UIData(UIData dat) {
      this.protocol = dat.protocol;
      this.name = dat.name;
      this.path = dat.path;
      this.drawable = dat.drawable;
      this.lm_time = dat.lm_time;
      this.size = dat.size;
      this.isdir = dat.isdir;
      this.priority = dat.priority;
    }

    UIData(String protocol, String name, String path, int drawable, long lm_time, long size,
        boolean isdir, int priority) {
      this.protocol = protocol;
      this.name = name;
      this.path = path;
      this.drawable = drawable;
      this.lm_time = lm_time;
      this.size = size;
      this.isdir = isdir;
      this.priority = priority;
    }

    UIData(String protocol, String name, String path, int drawable, long lm_time, long size,
        boolean isdir) {
      this.protocol = protocol;
      this.name = name;
      this.path = path;
      this.drawable = drawable;
      this.lm_time = lm_time;
      this.size = size;
      this.isdir = isdir;
    }

    @Override
    public String toString() {
      return new String(protocol + " | "
          + name + " | "
          + path + " | "
          + drawable + " | "
          + lm_time + " | "
          + size + " | "
          + isdir + " | "
          + priority);
    }
  }

  /**
   * Source of scan entries: process turns a batch of FileStat into entries, and rebind points the
   * processor at a new callback, which load uses instead of building another processor.
   */
  public interface IProcesser {

    List<UIData> process(Context context, List<FileStat> list);

    void rebind(Callback callback);

    interface Callback {
      void onInited(Bundle settings, List<UIData> list);
    }
  }

  /**
   * One-shot hook run after the list has been reloaded and shown; tryCallAndClearUICallback drops
   * it after one call.
   */
  public interface IUICallback {
    void onUpdated();
  }

  /**
   * Replaced with a new instance on each reload, so a receiver unregistered during reload is not
   * registered again.
   */
  private GlobalTaskManager.Receiver mReceiver = new MyReceiver();

  public Bundle getUISettings() {
    return mUISettings;
  }

  private Bundle mUISettings = null;


  /**
   * Bridges GlobalTaskManager to this object: update batches go to onDataUpdate, completion to
   * onDataUpdated, and a modification only flags the data as old.
   */
  private class MyReceiver extends GlobalTaskManager.Receiver {

    public void onUpdate(List<FileStat> list) {
      if (list != null && list.size() > 0) {
        onDataUpdate(list);
      }
    }

    public void onUpdated() {
      onDataUpdated();
    }

    /**
     * Only sets the flag read by isDataOld; the lists are left as they are.
     */
    public void onModified() {
      mDataOld = true;
    }
  }

  /**
   * Clears all entries, indexes and filter mode, then loads again; the receiver is swapped first
   * so the scan kind registers a fresh one in load.
   */
  public void reload() {
    mUIDataList.clear();
    mFilteredUIDataList.clear();
    mCharSet.clear();
    mExtSet.clear();
    isFiltered = false;

    // Unregistered before load so updates for the old receiver stop reaching this object.
    GlobalTaskManager.getInstance(mContext).unregister(mReceiver);
    mReceiver = new MyReceiver();
    mReload = true;
    load();
  }

  /**
   * Dropping the processor makes load build a new ScanProcesser instead of rebinding the old one.
   */
  public void deepReload() {
    mProcesser = null;
    reload();
  }

  /**
   * Re-reads the buffer and sets selection flags with the same rule as onDataLoaded; the adapter
   * is not notified here.
   */
  public void reBind() {
    BufferDataManager.getInstance(mContext).register(new BufferDataManager.BufferListener() {
      @Override
      public void onBufferChanged(Set<String> addedFiles, Set<String> addedDirs) {
        // DO NOTHING
      }

      @Override
      public void onRegistered(Set<String> files, Set<String> dirs) {
        BufferDataManager.getInstance(mContext).unregister(this);
        if ((dirs != null && files != null)) {
          if (setContainsAnyParent(dirs, mParent)) {
            for (UIData dat : mUIDataList) {
              dat.state = true;
            }
          } else {
            for (UIData dat : mUIDataList) {
              if (dat.isdir && dirs.contains(dat.path)) {
                dat.state = true;
              } else if (!dat.isdir && files.contains(dat.path)) {
                dat.state = true;
              } else {
                dat.state = false;
              }
            }
          }
        }
      }
    });
  }

  /**
   * Walks from path up through its parents and returns true as soon as one is in the set, stopping
   * with false at a storage device root or when only the leading segment remains.
   */
  private boolean setContainsAnyParent(Set<String> set, String path) {
    if (set != null && path != null) {
      String p = path;
      // For an absolute path the first '/' is at index 0, so the walk never reaches the bare root.
      int firstIdx = p.indexOf("/");
      for (; !set.contains(p); ) {
        // Storage device roots are never matched, e.g. with "/sdcard" a device path, "/sdcard/a/b"
        // checks "/sdcard/a/b" and "/sdcard/a" and then stops at "/sdcard".
        if (StorageDeviceManager.getInstance(mContext).getDevicePaths().contains(p)) { // device path checked.
          return false;
        }

        int lastIdx = p.lastIndexOf("/");
        // Example: "/sdcard" has its last '/' at index 0, the same as the first, so the walk ends
        // with false.
        if (lastIdx < 0 || lastIdx == firstIdx) { // return false if no '/' or only the first '/' is left
          return false;
        }
        p = p.substring(0, lastIdx);
      }
      return true;
    }
    return false;
  }

  /**
   * Collects regular files under file by walking directories recursively; directories themselves
   * are never added.
   */
  private void addOnlyFiles(List<File> all, File file) {
    if (file == null && !file.exists()) {
      return;
    }
    if (file.isFile()) {
      // Each file is inserted at the front, so the list ends up in the reverse of the walk order;
      // sortAtInited reorders it before display.
      all.add(0, file);
    } else {
      File[] list = file.listFiles();
      if (list != null && list.length > 0) {
        for (int i = 0; i < list.length; i++) {
          addOnlyFiles(all, list[i]);
        }
      }
    }
  }

  /**
   * A null callback keeps any callback already set.
   */
  public void setUICallback(IUICallback callback) {
    if (callback != null) {
      mUICallback = callback;
    }
  }

  /**
   * Runs the pending callback at most once and only on the main thread; it stays pending when
   * called from another thread.
   */
  private void tryCallAndClearUICallback() {
    if (isUIThread() && mUICallback != null) {
      mUICallback.onUpdated();
      mUICallback = null;
    }
  }

  /**
   * Detects the main thread by creating a Handler, whose constructor throws on a thread without a
   * Looper, and comparing its looper with the main one.
   */
  private boolean isUIThread() {
    Handler handler = null;
    try {
      handler = new Handler();
    } catch (Exception e) {
    }
    return handler != null && handler.getLooper() == mContext.getMainLooper();
  }
}
