/*
 * Prepares Robolectric's emulated device before a screen starts. setUp wipes and refills one temp
 * folder, registers it as the only mounted storage volume and gives the app's package a signature.
 * write and png create files under that folder along with their parent directories, so tests can
 * add their own entries after setUp.
 */
package com.braratec.apps.finder;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a device gives the app and Robolectric does not: a mounted storage volume with a few
 * files on it, and a signature on the app's package.
 */
public final class Host {
    /** One folder for the whole run: StorageDeviceManager keeps the first volumes it sees. */
    public static final File STORAGE = newStorage();

    private Host() {
    }

    private static File newStorage() {
        try {
            // Created once when the class loads; a failure here fails class initialization.
            return Files.createTempDirectory("finder-sd").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Mounts STORAGE with fresh sample files and signs the app's package. */
    public static void setUp() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // Emptied first so files added by an earlier test don't appear in this one; the folder
        // itself stays.
        clear(STORAGE);
        write("Documents/notes.txt", "shopping list\n");
        write("Documents/report.txt", "quarterly report\n");
        write("Music/song.mp3", "ID3");
        write("readme.txt", "hello\n");
        png("DCIM/photo.png", Color.rgb(40, 120, 200));
        StorageManager sm = context.getSystemService(StorageManager.class);
        // Reset before adding, so repeated setUp calls leave exactly one volume.
        shadowOf(sm).resetStorageVolumeList();
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("sd", STORAGE, "SD",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        ShadowEnvironment.setExternalStorageState(STORAGE, Environment.MEDIA_MOUNTED);
        PackageInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        // Replaces the signatures in the shadow's stored PackageInfo, so later lookups of this
        // package see this one signature.
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
    }

    public static File write(String path, String text) throws IOException {
        File file = new File(STORAGE, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    public static File png(String path, int color) throws IOException {
        File file = new File(STORAGE, path);
        file.getParentFile().mkdirs();
        // A 64x64 image of one colour, written as a real PNG so code that decodes images gets a
        // valid file.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void clear(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Directories are emptied before they are deleted, since File.delete fails on a
                // non-empty directory.
                if (f.isDirectory()) {
                    clear(f);
                }
                f.delete();
            }
        }
    }
}
