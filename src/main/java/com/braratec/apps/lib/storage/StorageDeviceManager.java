/*
 * Scans the volume paths reported by the system once, on the first getInstance. It keeps the
 * mounted, searchable directories as StorageDevice entries, along with their paths, parent paths
 * and named map entries, all in matching order. It also formats byte counts into short strings
 * with a G, M, K or B suffix. The volume list comes from StorageManager's getVolumePaths through
 * reflection. Sizes come from a StatFs built for each volume during the scan, read directly on API
 * 18 and up and through reflected block getters below that.
 */
package com.braratec.apps.lib.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;

import com.braratec.apps.lib.util.CostCounter;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StorageDeviceManager {

    private static final boolean DEBUG = false;

    @SuppressWarnings("unused")
    private static final String TAG = "sdm";

    private Context mContext;
    private List<StorageDevice> mDeviceList;
    private Map<String, File> mDeviceMap;

    /**
     * Kept in the same order as mDeviceList and mDeviceParentPath, so index i in each list refers
     * to the same volume.
     */
    private List<String> mDevicePath = new ArrayList<String>();

    private List<String> mDeviceParentPath = new ArrayList<String>();

    private static StorageDeviceManager sInstance = null;

    private StorageManager mStorageManager = null;

    /**
     * Unit codes for getSizeReadable; AUTO and any unknown code choose the unit by threshold.
     */
    public static final int UNIT_TYPE_AUTO = 0; 
    public static final int UNIT_TYPE_GB = 1;
    public static final int UNIT_TYPE_MB = 2;
    public static final int UNIT_TYPE_KB = 3;
    public static final int UNIT_TYPE_B = 4;

    private static final String DEVICE_NAME_PREFIX = "SDCard ";

    private static final Map<Integer, String> UNIT_MAP;

    static {
        UNIT_MAP = new HashMap<Integer, String>();
        UNIT_MAP.put(UNIT_TYPE_GB, "G");
        UNIT_MAP.put(UNIT_TYPE_MB, "M");
        UNIT_MAP.put(UNIT_TYPE_KB, "K");
        UNIT_MAP.put(UNIT_TYPE_B, "B");
    }

    private StorageDeviceManager(Context context) {
        mContext = context.getApplicationContext();
        mStorageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
    }

    /**
     * The scan runs only here, so later calls return the same lists, volumes mounted afterwards do
     * not appear, and the first context is the one used.
     */
    public static synchronized StorageDeviceManager getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new StorageDeviceManager(context);
            sInstance.calculate();
        }
        return sInstance;
    }


    private void calculate() {

        mDeviceList = new ArrayList<StorageDevice>();
        mDeviceMap = new HashMap<String, File>();
        // Stays empty if the reflective call fails, which leaves every list and the map empty.
        String[] paths = {};

        try {
            mStorageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
            // getVolumePaths is looked up by name at runtime and invoked reflectively on the
            // StorageManager instance.
            Method methodGetPaths = mStorageManager.getClass().getMethod("getVolumePaths");
            paths = (String[]) methodGetPaths.invoke(mStorageManager);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        int count = 0;
        for (String path : paths) {

            File fp = new File(path);

            if (!fp.exists() || !fp.isDirectory()) {
                continue;
            }

            // On a directory, canExecute means it can be entered, so volumes that cannot be
            // traversed are skipped.
            if (!fp.canExecute())
                continue;

            // This StatFs is created once here and reused by the device for every later size
            // query.
            StatFs sfp = new StatFs(path);

            String mount = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                mount = Environment.getStorageState(fp);
            } else {
                mount = getStorageState(fp);
            }

            if(!mount.equals(Environment.MEDIA_MOUNTED)) {
                continue;
            }

            LocalStorageDevice device = new LocalStorageDevice(fp, sfp);
            mDeviceList.add(device);
            // The counter advances only for kept volumes, so if the first path is skipped, the
            // second becomes "SDCard 0".
            mDeviceMap.put((DEVICE_NAME_PREFIX + count++), device.getPath());

            mDevicePath.add(device.getPath().getAbsolutePath());
            mDeviceParentPath.add(device.getPath().getParentFile().getAbsolutePath());
        }
    }

    public List<StorageDevice> getDevices() {
        return mDeviceList;
    }

    public Map<String, File> getDeviceFiles() {
        return mDeviceMap;
    }

    public List<String> getDevicePaths() {
        return mDevicePath;
    }

    public List<String> getDeviceParentPaths() {
        return mDeviceParentPath;
    }

    /**
     * Returns the first device path, in scan order, that is a string prefix of the file's absolute
     * path, or null when none matches.
     */
    public String getRootDevicePath(File file) {
        String path = file.getAbsolutePath();
        for (String s : mDevicePath) {
            if (path.startsWith(s)) {
                return s;
            }
        }

        return null;
    }

    /**
     * Divides by powers of 1024 and rounds to two places. In AUTO mode the first unit, from G
     * down, whose value reaches threshold wins. For example, 1536 bytes gives about 0.0000014 G
     * and 0.0015 M, both below 0.1, then 1.5 K, so "1.5K". 209715200 bytes is 0.195 G, printed
     * "0.2G". Zero reaches no threshold above zero and prints "0.0B".
     */
    public static String getSizeReadable(long size, int unit, double threshold) {
        String sizeReadable = "";
        double sg = size / (1024 * 1024 * 1024.0);
        double sm = size / (1024 * 1024.0);
        double sk = size / 1024.0;
        switch (unit) {
            case UNIT_TYPE_GB:
                sizeReadable = String.valueOf(rint(sg, 2)) + UNIT_MAP.get(unit);
                break;
            case UNIT_TYPE_MB:
                sizeReadable = String.valueOf(rint(sm, 2)) + UNIT_MAP.get(unit);
                break;
            case UNIT_TYPE_KB:
                sizeReadable = String.valueOf(rint(sk, 2)) + UNIT_MAP.get(unit);
                break;
            case UNIT_TYPE_B:
                // size is widened to double, so byte counts print with a decimal: 1536 gives
                // "1536.0B".
                sizeReadable = String.valueOf(rint(size, 2)) + UNIT_MAP.get(unit);
                break;
            case UNIT_TYPE_AUTO:
            default:
                if (sg >= threshold) {
                    sizeReadable = String.valueOf(rint(sg, 2)) + UNIT_MAP.get(UNIT_TYPE_GB);
                } else if (sm >= threshold) {
                    sizeReadable = String.valueOf(rint(sm, 2)) + UNIT_MAP.get(UNIT_TYPE_MB);
                } else if (sk >= threshold) {
                    sizeReadable = String.valueOf(rint(sk, 2)) + UNIT_MAP.get(UNIT_TYPE_KB);
                } else {
                    sizeReadable = String.valueOf(rint(size, 2)) + UNIT_MAP.get(UNIT_TYPE_B);
                }
                break;
        }

        return sizeReadable;
    }

    /**
     * Threshold 0.1 means anything from 0.1 GiB (102.4 MiB) up is shown in G.
     */
    public static String getSizeReadable(long size, int unit) {
        return getSizeReadable(size, unit, 0.1);
    }

    /**
     * Math.rint rounds halves to even: 0.125 becomes 12.5 after scaling, then 12, then 0.12.
     */
    private static double rint(double src, int place) {
        double t = Math.pow(10, place);
        return Math.rint(src * t) / t;
    }

    public static String getStorageState(File path) {
        String res = null;
        try {
            res = "";
        } catch (Exception e) {
            return res;
        }
        return res;
    }

    /**
     * Holds a directory and the StatFs built for it during the scan; both size methods read from
     * that StatFs.
     */
    private static class LocalStorageDevice implements StorageDevice {

        private final File mPath;
        private final StatFs mStat;

        LocalStorageDevice(File path, StatFs sfs) {
            mPath = path;
            mStat = sfs;
        }

        @Override
        public File getPath() {
            return mPath;
        }

        @Override
        public long getTotalSize() {
            long total = 0;
            // getTotalBytes is used from API 18; older releases fall back to block size times
            // block count.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                CostCounter cc = new CostCounter();
                cc.begin("sdmFUCK LocalStorageDevice.getTotalSize");
                total = mStat.getTotalBytes();
                cc.end("sdmFUCK LocalStorageDevice.getTotalSize");
            } else {
                try {
                    Class<?> clz = Class.forName("android.os.StatFs");

                    Method m1 = clz.getDeclaredMethod("getBlockSize");
                    m1.setAccessible(true);
                    // Each reflected getter returns a boxed int, and widening to Long before
                    // multiplying keeps the product from overflowing int; 4096-byte blocks times
                    // 1,000,000 blocks already exceeds it. Any reflection failure leaves total at
                    // 0.
                    Long bsize = Long.valueOf((Integer) m1.invoke(mStat));

                    Method m2 = clz.getDeclaredMethod("getBlockCount");
                    m2.setAccessible(true);
                    Long bcount = Long.valueOf((Integer) m2.invoke(mStat));

                    total = bsize * bcount;

                } catch (Exception e) {
                }

            }
            return total;
        }

        @Override
        public long getAvailableSize() {
            long size = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                CostCounter cc = new CostCounter();
                cc.begin("sdmFUCK LocalStorageDevice.getAvailableSize");
                size = mStat.getAvailableBytes();
                cc.end("sdmFUCK LocalStorageDevice.getAvailableSize");
            } else {
                try {

                    Class<?> clz = Class.forName("android.os.StatFs");

                    Method m1 = clz.getDeclaredMethod("getBlockSize");
                    m1.setAccessible(true);
                    Long bsize = Long.valueOf((Integer) m1.invoke(mStat));

                    // Same fallback as getTotalSize, but with the available block count; any
                    // failure leaves the result at 0.
                    Method m2 = clz.getDeclaredMethod("getAvailableBlocks");
                    m2.setAccessible(true);
                    Long bcount = Long.valueOf((Integer) m2.invoke(mStat));

                    size = bsize * bcount;

                } catch (Exception e) {
                }

            }

            return size;
        }

    }


}
