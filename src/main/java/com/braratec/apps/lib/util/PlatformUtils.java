/*
 * Static helpers that read or change Android device state through system services, secure settings
 * and intents. They cover input method, home and live-wallpaper packages, screen metrics, Wi-Fi,
 * location, Bluetooth, three audio streams, shortcuts, process name, thumbnails, MIME types and
 * text assets. Each call gets what it needs from the Context passed in, usually its application
 * context, so the only shared object is the MimeTypeMap used for MIME lookups. setGpsState and
 * setBluetoothEnabled only open a settings screen, and the package queries turn errors into empty
 * results.
 */
package com.braratec.apps.lib.util;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class PlatformUtils {

    private static final String TAG = PlatformUtils.class.getName();
    private static final boolean DEBUG = false;

    /**
     * Secure-settings key read by getWifiEnabled; an absent key reads as WIFI_DISABLED.
     */
    private static final String WIFI_ON = "wifi_on";
    private static final String ACTION_APPOP_SETTINGS = "android.settings.APP_OPS_SETTINGS";
    private static final int WIFI_DISABLED = 0;
    private static final int WIFI_ENABLED = 1;

    /**
     * Numbered like WifiManager's states, because getWifiState returns the manager's value
     * unchanged; only WIFI_STATE_NOT_SUPPORT is added, for a device with no Wi-Fi service.
     */
    public static final int WIFI_STATE_DISABLING = 0;
    public static final int WIFI_STATE_DISABLED = 1;
    public static final int WIFI_STATE_ENABLING = 2;
    public static final int WIFI_STATE_ENABLED = 3;
    public static final int WIFI_STATE_UNKNOWN = 4;
    public static final int WIFI_STATE_NOT_SUPPORT = -1;

    /**
     * Same values as BluetoothAdapter's STATE_ constants, so getBluetoothState results compare
     * directly against them.
     */
    public static final int BLUETOOTH_STATE_OFF = 10;
    public static final int BLUETOOTH_STATE_TURNING_ON = 11;
    public static final int BLUETOOTH_STATE_ON = 12;
    public static final int BLUETOOTH_STATE_TURNING_OFF = 13;
    public static final int BLUETOOTH_STATE_ERROR = Integer.MIN_VALUE;

    /**
     * Values of the secure location_mode setting read on KitKat and later. getLocationState treats
     * any value but OFF as enabled, while getGpsState accepts only SENSORS_ONLY and HIGH_ACCURACY.
     */
    public static final int LOCATION_MODE_BATTERY_SAVING = 2;
    public static final int LOCATION_MODE_HIGH_ACCURACY = 3;
    public static final int LOCATION_MODE_OFF = 0;
    public static final int LOCATION_MODE_SENSORS_ONLY = 1;
    public static final String LOCATION_MODE = "location_mode";

    /**
     * Bounds of the percentage scale used by the setFixed volume methods; values outside 0..100
     * are ignored, not clamped.
     */
    private static final int FIXED_VOLUME_MAX = 100;
    private static final int FIXED_VOLUME_MIN = 0;

    /**
     * Shared singleton for extension-to-MIME lookups in getFileMimeType and openFile.
     */
    private static MimeTypeMap sMimeTypeMap = MimeTypeMap.getSingleton();

    /**
     * Returns the id of the default input method from secure settings, or an empty string when the
     * setting is absent, so callers never get null.
     */
    public static String getCurrentInputMethod(Context context) {
        String curMethodId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                Settings.Secure.DEFAULT_INPUT_METHOD);
        if (curMethodId == null) {
            curMethodId = "";
        }
        return curMethodId;
    }

    /**
     * Collects package names of installed services that answer the wallpaper service action. A
     * package that offers several wallpapers appears once.
     */
    public static List<String> getLiveWallPaperList(Context context) {
        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> list;
        try {
            Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE);
            list = pm.queryIntentServices(intent, PackageManager.GET_META_DATA);
        } catch (Exception e) {
            list = new ArrayList<ResolveInfo>(1);
        }
        List<String> retList = new ArrayList<String>();
        if (list != null) {
            for (ResolveInfo info : list) {
                // An entry that throws, such as one with no serviceInfo, is skipped rather than
                // ending the scan.
                try {
                    String pkgStr = info.serviceInfo.packageName;
                    // The contains check keeps first-seen order while skipping repeats.
                    if (!retList.contains(pkgStr))
                        retList.add(pkgStr);
                } catch (Exception e) {
                }
            }
        }
        return retList;
    }

    /**
     * Lists packages with a home-screen activity, with default entries moved to the front.
     * Duplicates are not removed, and a failed query gives an empty list.
     */
    public static ArrayList<String> getLauncherPackages(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> list;
        try {
            list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (Exception e) {
            list = new ArrayList<ResolveInfo>(1);
        }
        ArrayList<String> retList = new ArrayList<String>();
        if (list != null && list.size() > 0) {
            for (ResolveInfo info : list) {
                try {
                    String pkgStr = info.activityInfo.applicationInfo.packageName;
                    // Default entries are inserted at index 0, so with several defaults the last
                    // one seen ends up first.
                    if (info.isDefault) {
                        retList.add(0, pkgStr);
                    } else {
                        retList.add(pkgStr);
                    }
                } catch (Exception e) {
                }
            }
        }
        return retList;
    }

    /**
     * Returns true when at least one activity resolves the app-ops settings action. The package
     * list is built only to be counted, so its order has no effect on the result.
     */
    public static boolean testAppOpsManagerExists(Context context) {

        Intent intent = new Intent(ACTION_APPOP_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> list;
        try {
            list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (Exception e) {
            list = new ArrayList<ResolveInfo>(1);
        }
        ArrayList<String> retList = new ArrayList<String>();
        if (list != null && list.size() > 0) {
            for (ResolveInfo info : list) {
                try {
                    String pkgStr = info.activityInfo.applicationInfo.packageName;
                    if (info.isDefault) {
                        retList.add(0, pkgStr);
                    } else {
                        retList.add(pkgStr);
                    }
                } catch (Exception e) {
                }
            }
        }
        // For example, one resolved activity gives size 1 and true, while a failed query or
        // entries that all throw give false.
        return retList.size() > 0 ? true : false;
    }

    /**
     * Returns the default display's logical density factor, for example 2.0 on a 320 dpi screen.
     */
    public static float getDensity(Context context) {
        DisplayMetrics displaysMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaysMetrics);
        return displaysMetrics.density;
    }

    /**
     * getMetrics can exclude system decorations such as the navigation bar; getScreenRealWidth
     * reports the full panel where it can.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics displaysMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaysMetrics);
        return displaysMetrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics displaysMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displaysMetrics);
        return displaysMetrics.heightPixels;
    }

    /**
     * On API 17 and later, calls Display.getRealMetrics through reflection. Any reflection
     * failure, or an older API, falls back to getScreenWidth.
     */
    public static int getScreenRealWidth(Context context) {
        int ret = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Class<Display> d = Display.class;
            Display display = wm.getDefaultDisplay();
            Method method;
            try {
                method = d.getMethod("getRealMetrics", new Class[] {DisplayMetrics.class});
                method.invoke(display, new Object[] {realDisplayMetrics});
            } catch (Exception e) {
                return getScreenWidth(context);
            }
            // The invoked method fills realDisplayMetrics in place, so it is read only after
            // invoke succeeded.
            ret = realDisplayMetrics.widthPixels;
        } else {
            ret = getScreenWidth(context);
        }
        return ret;
    }

    /**
     * Same flow as getScreenRealWidth but for height, falling back to getScreenHeight.
     */
    public static int getScreenRealHeight(Context context) {
        int ret = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            Class<Display> d = Display.class;
            Display display = wm.getDefaultDisplay();
            Method method;
            try {
                method = d.getMethod("getRealMetrics", new Class[] {DisplayMetrics.class});
                method.invoke(display, new Object[] {realDisplayMetrics});
            } catch (Exception e) {
                return getScreenHeight(context);
            }
            ret = realDisplayMetrics.heightPixels;
        } else {
            ret = getScreenHeight(context);
        }
        return ret;
    }

    /**
     * Reads the wifi_on secure setting instead of asking WifiManager. Only the value 1 means on;
     * any other value, or an absent key read as 0, means off.
     */
    public static boolean getWifiEnabled(Context context) {
        int wifiEnabled = Settings.Secure.getInt(context.getContentResolver(), WIFI_ON, WIFI_DISABLED);
        return WIFI_ENABLED == wifiEnabled ? true : false;
    }

    /**
     * Returns WifiManager's current state, or WIFI_STATE_NOT_SUPPORT (-1) when there is no Wi-Fi
     * service.
     */
    public static int getWifiState(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int state = wifiMgr == null ? WIFI_STATE_NOT_SUPPORT : wifiMgr
                .getWifiState();
        return state;
    }

    /**
     * Calls setWifiEnabled only when Wi-Fi is neither in nor moving toward the requested state. It
     * returns false without a Wi-Fi service, and otherwise the manager's answer.
     */
    public static boolean setWifiState(Context context, boolean enabled) {
        // Already being in (or moving to) the requested state counts as success
        boolean result = true;
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (wifiMgr == null)
            return false;

        int state = wifiMgr.getWifiState();
        if (enabled) {
            // For example, enabling while DISABLED calls setWifiEnabled(true), but while ENABLING
            // the call is skipped and true is returned.
            if (WifiManager.WIFI_STATE_ENABLED != state
                    && WifiManager.WIFI_STATE_ENABLING != state)
                result = wifiMgr.setWifiEnabled(true);
        } else {
            if (WifiManager.WIFI_STATE_DISABLED != state
                    && WifiManager.WIFI_STATE_DISABLING != state)
                result = wifiMgr.setWifiEnabled(false);
        }
        return result;
    }

    /**
     * On KitKat and later, any location mode other than OFF counts as enabled. Earlier versions
     * report enabled if the GPS, network or passive provider is on.
     */
    public static boolean getLocationState(Context context) {
        boolean isEnabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // An absent setting reads as LOCATION_MODE_OFF, so it reports disabled.
            int locationMode = android.provider.Settings.Secure.getInt(context.getContentResolver(),
                    LOCATION_MODE, LOCATION_MODE_OFF);
            if (locationMode == LOCATION_MODE_OFF) {
                isEnabled = false;
            } else {
                isEnabled = true;
            }
        } else {
            ContentResolver cr = context.getApplicationContext().getContentResolver();
            if (Settings.Secure.isLocationProviderEnabled(cr, LocationManager.GPS_PROVIDER)
                    || Settings.Secure.isLocationProviderEnabled(cr, LocationManager.NETWORK_PROVIDER)
                    || Settings.Secure.isLocationProviderEnabled(cr, LocationManager.PASSIVE_PROVIDER)) {
                isEnabled = true;
            } else {
                isEnabled = false;
            }
        }
        return isEnabled;
    }

    /**
     * GPS counts as on only in SENSORS_ONLY (1) and HIGH_ACCURACY (3), so BATTERY_SAVING (2) and
     * OFF report false. Before KitKat, the GPS provider flag is read directly.
     */
    public static boolean getGpsState(Context context) {
        boolean isEnabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = android.provider.Settings.Secure.getInt(context.getContentResolver(),
                    LOCATION_MODE, LOCATION_MODE_OFF);
            if (LOCATION_MODE_SENSORS_ONLY == locationMode || LOCATION_MODE_HIGH_ACCURACY == locationMode) {
                isEnabled = true;
            } else {
                isEnabled = false;
            }
        } else {
            isEnabled = Settings.Secure.isLocationProviderEnabled(context.getContentResolver(), LocationManager.GPS_PROVIDER);
        }
        return isEnabled;
    }

    /**
     * Does not switch GPS itself: on Honeycomb and later it opens the location settings screen for
     * the user, and on older versions it does nothing.
     */
    public static void setGpsState(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from an Activity.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(intent);
        }
    }

    /**
     * The ring, music and alarm helpers below share one pattern: each reads the maximum or current
     * index straight from AudioManager for its stream.
     */
    public static int getRingtoneMaxVolume(Context context) {
        AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        return am.getStreamMaxVolume(AudioManager.STREAM_RING);
    }

    /**
     * A volume outside 0..max for the ring stream is ignored rather than clamped. FLAG_PLAY_SOUND
     * plays a sample at the new level.
     */
    public static void setRingtoneVolume(Context context, int volume) {
        AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_RING);
        if (volume >= 0 && volume <= max)
            am.setStreamVolume(AudioManager.STREAM_RING, volume, AudioManager.FLAG_PLAY_SOUND);
    }

    public static int getRingtoneVolume(Context context) {
        AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        return am.getStreamVolume(AudioManager.STREAM_RING);
    }

    public static int getMusicMaxVolume(Context context) {
        AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        return am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Same range check and flag as setRingtoneVolume, applied to the music stream.
     */
    public static void setMusicVolume(Context context, int volume) {
        AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (volume >= 0 && volume <= max)
            am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_PLAY_SOUND);
    }

    public static int getMusicVolume(Context context) {
        AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        return am.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public static int getAlarmMaxVolume(Context context) {
        AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        return am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
    }

    /**
     * Same range check and flag as setRingtoneVolume, applied to the alarm stream.
     */
    public static void setAlarmVolume(Context context, int volume) {
        AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        if (volume >= 0 && volume <= max)
            am.setStreamVolume(AudioManager.STREAM_ALARM, volume, AudioManager.FLAG_PLAY_SOUND);
    }

    public static int getAlarmVolume(Context context) {
        AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        return am.getStreamVolume(AudioManager.STREAM_ALARM);
    }

    /**
     * Scales a 0..100 percentage to the stream's own range with integer division, which rounds
     * down. For example, max 7 and 50 percent gives 7 * 50 / 100 = 3.
     */
    public static void setFixedRingtoneVolume(Context context, int volume) {
        if (volume < FIXED_VOLUME_MIN || volume > FIXED_VOLUME_MAX)
            return;
        AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_RING);
        int fixedValue = max * volume / 100;
        am.setStreamVolume(AudioManager.STREAM_RING, fixedValue, AudioManager.FLAG_PLAY_SOUND);
    }

    /**
     * Converts the current index back to a percentage, rounding down, so a round trip can drift:
     * 50 set on max 7 stores 3, which reads back as 3 * 100 / 7 = 42. A reported maximum of 0
     * makes the division throw ArithmeticException.
     */
    public static int getFixedRingtoneVolume(Context context) {
        int fixedValue;
        AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_RING);
        int currValue = am.getStreamVolume(AudioManager.STREAM_RING);
        fixedValue = currValue * 100 / max;
        return fixedValue;
    }

    /**
     * Same percentage scaling as setFixedRingtoneVolume, on the music stream.
     */
    public static void setFixedMusicVolume(Context context, int volume) {
        if (volume < FIXED_VOLUME_MIN || volume > FIXED_VOLUME_MAX)
            return;
        AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int fixedValue = max * volume / 100;
        am.setStreamVolume(AudioManager.STREAM_MUSIC, fixedValue, AudioManager.FLAG_PLAY_SOUND);
    }

    /**
     * Same rounding-down conversion as getFixedRingtoneVolume, on the music stream.
     */
    public static int getFixedMusicVolume(Context context) {
        int fixedValue;
        AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currValue = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        fixedValue = currValue * 100 / max;
        return fixedValue;
    }

    /**
     * Same percentage scaling as setFixedRingtoneVolume, on the alarm stream.
     */
    public static void setFixedAlarmVolume(Context context, int volume) {
        if (volume < FIXED_VOLUME_MIN || volume > FIXED_VOLUME_MAX)
            return;
        AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        int fixedValue = max * volume / 100;
        am.setStreamVolume(AudioManager.STREAM_ALARM, fixedValue, AudioManager.FLAG_PLAY_SOUND);
    }

    /**
     * Same rounding-down conversion as getFixedRingtoneVolume, on the alarm stream.
     */
    public static int getFixedAlarmVolume(Context context) {
        int fixedValue;
        AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        int currValue = am.getStreamVolume(AudioManager.STREAM_ALARM);
        fixedValue = currValue * 100 / max;
        return fixedValue;
    }

    /**
     * Reads the default adapter's state, which is one of the BLUETOOTH_STATE_ values above.
     */
    public static int getBluetoothState() {
        // BLUETOOTH_STATE_ERROR is returned when the device has no adapter.
        int state = BLUETOOTH_STATE_ERROR;
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            state = btAdapter.getState();
        }
        return state;
    }

    /**
     * Opens the Bluetooth settings screen from the application context on Honeycomb and later. It
     * never turns Bluetooth on itself, and it does nothing on older versions.
     */
    public static void setBluetoothEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Builds a launcher intent for comp and broadcasts the install-shortcut action with a name
     * from ridName, an icon from ridIcon and that intent. The duplicate flag rides along as an
     * extra.
     */
    public static void createShortcut(Context context, int ridName, int ridIcon, ComponentName comp, boolean duplicate) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.setComponent(comp);
        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(ridName));
        shortcutIntent.putExtra("duplicate", duplicate);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, ridIcon));
        // Whether a shortcut appears depends on a receiver handling this broadcast; nothing comes
        // back to the caller.
        context.sendBroadcast(shortcutIntent);
    }

    /**
     * Returns the installer name PackageManager has recorded, which can be null. The empty initial
     * value is always overwritten.
     */
    public static String getPackageInstaller(Context context, String pkgName) {
        String pkg = "";
        PackageManager pm = context.getApplicationContext().getPackageManager();
        pkg = pm.getInstallerPackageName(pkgName);
        return pkg;
    }

    /**
     * Finds this process by matching its pid among the running app processes, and returns null
     * when no entry matches.
     */
    public static String getCurrentProcessName(Context context) {
        String pName = null;
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                pName = appProcess.processName;
                break;
            }
        }
        return pName;
    }

    /**
     * Gets a thumbnail of given size for an image file. The image file does not need to be resized prior to thumbnail generation.
     */
    public static Bitmap getImageThumbnail(String imagePath, int width, int height) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass decodes only the image bounds into options, with no pixels allocated; the
        // bitmap it returns is null and is discarded.
        options.inJustDecodeBounds = true;
        bitmap = BitmapFactory.decodeFile(imagePath, options);
        options.inJustDecodeBounds = false;
        int h = options.outHeight;
        int w = options.outWidth;
        // The sample size is the smaller of the two whole-number shrink ratios, so both decoded
        // sides stay at least the target size. For example, 4000x3000 to 200x200 gives ratios 20
        // and 15, so 15, which the decoder rounds down to the power of two 8. A width or height of
        // 0 makes the division throw ArithmeticException.
        int beWidth = w / width;
        int beHeight = h / height;
        int be;
        if (beWidth < beHeight) {
            be = beWidth;
        } else {
            be = beHeight;
        }
        // A target larger than the image gives ratio 0, which is raised to 1 so the image decodes
        // at full size.
        if (be <= 0) {
            be = 1;
        }
        options.inSampleSize = be;
        bitmap = BitmapFactory.decodeFile(imagePath, options);
        // extractThumbnail scales and center-crops to exactly width by height, and
        // OPTIONS_RECYCLE_INPUT recycles the intermediate decoded bitmap.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bitmap;
    }

    /**
     * Gets a thumbnail of given size for a video file.
     *
     * @param kind
     *            Images.Thumbnails#MINI_KIND or Images.Thumbnails#MICRO_KIND
     */
    public static Bitmap getVideoThumbnail(String videoPath, int width, int height, int kind) {
        Bitmap bitmap = null;

        // The platform makes a frame thumbnail sized for kind, which the next line then crops to
        // width by height and recycles.
        bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        return bitmap;
    }

    /**
     * Gets the mime type for a file's extension
     */
    public static String getFileMimeType(String filename) {
        // Looks up the lowercase extension from getFileExtension and returns whatever the map
        // holds for it, null when the type is unknown.
        String type = sMimeTypeMap.getMimeTypeFromExtension(getFileExtension(filename));
        return type;
    }

    /**
     * Opens an existing local file with the type derived from its extension. FLAG_ACTIVITY_NEW_TASK is set
     *
     * @return true if an activity was started for the file, false otherwise
     */
    public static boolean openFile(Context context, String filePath) {
        boolean ret = false;
        File file = new File(filePath);
        // Missing paths and directories return false before any intent is built.
        if (!file.exists() || !file.isFile())
            return ret;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromFile(file);
        intent.setDataAndType(uri, sMimeTypeMap.getMimeTypeFromExtension(getFileExtension(filePath)));
        // Any failure to start an activity, such as no app handling the type, is caught and
        // reported as false.
        try {
            context.startActivity(intent);
            ret = true;
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Takes the text after the last dot, lowercased, or an empty string when there is no dot or
     * the only dot is at index 0. For example, "Photo.JPG" gives "jpg", "archive.tar.gz" gives
     * "gz", and ".bashrc" gives "". It scans the whole string, so "a.b/file" gives "b/file".
     */
    private static String getFileExtension(String filename) {
        return (filename.lastIndexOf(".") == -1 || filename.lastIndexOf(".") == 0) ? "" : filename
                .substring(filename.lastIndexOf(".") + 1).toLowerCase();
    }

    /**
     * Reads a text asset line by line with the default charset and joins the lines with no
     * separator, so line breaks are dropped. An IOException, such as for a missing asset, returns
     * null.
     */
    public static String loadAssetsFile(Context context, String fn) {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(context.getAssets().open(fn)));
            String data = null;
            StringBuffer sb = new StringBuffer();
            while ((data = br.readLine()) != null) {
                sb.append(data);
            }
            return sb.toString();
        } catch (IOException e) {
        } finally {
            // The finally block runs after the return inside try too, so the reader is closed on
            // every path; close errors are ignored.
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }
}
