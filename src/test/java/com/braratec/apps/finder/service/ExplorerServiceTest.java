/*
 * Tests the explorer service that passes the background scan to registered callbacks. One path is
 * in-process, through the bound service manager; the other crosses a binder as another process
 * would. Each test registers Recorder callbacks and waits until onUpdated marks the scan's end. It
 * then compares the storage-relative names collected with Host's sample files. Callbacks that are
 * unregistered before the first batch must hear nothing.
 */
package com.braratec.apps.finder.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.storage.StorageManager;

import com.braratec.apps.finder.Host;
import com.braratec.apps.finder.Ui;
import com.braratec.apps.finder.aidl.IExplorer;
import com.braratec.apps.finder.aidl.IExplorerCallback;
import com.braratec.apps.lib.storage.StorageDeviceManager;
import com.braratec.apps.lib.syscompat.SupportSys;
import com.braratec.apps.lib.syscompat.model.FileStat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The service's scan waits at SupportSys.getInstance while a test holds that class's lock, so
 * callbacks registered under the lock are in place before the first batch.
 */
@RunWith(RobolectricTestRunner.class)
public class ExplorerServiceTest {
    /** Host's sample files that s.dat matches, relative to the storage. */
    private static final String SCANNED = "[DCIM/photo.png, Documents/notes.txt, "
            + "Documents/report.txt, Music/song.mp3, readme.txt]";

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @Test
    public void boundServiceSendsScanToCallbacksUntilUnregistered() {
        Application app = RuntimeEnvironment.getApplication();
        Recorder live = new Recorder();
        Recorder gone = new Recorder();
        // Until this block ends the scan cannot send its first batch, so gone is registered and
        // unregistered with no batch in between.
        synchronized (SupportSys.class) {
            FinderService service = Robolectric.buildService(FinderService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, FinderService.class), service.onBind(new Intent()));
            ExplorerServiceManager esm = ServiceManager.getInstance(app).getExplorerService();
            // register() returns false until the main looper has delivered the bind. After
            // idleMainLooper the same call succeeds.
            assertFalse(esm.register(live));
            ShadowLooper.idleMainLooper();
            assertTrue(esm.register(live) && esm.register(gone) && esm.unregister(gone));
        }
        live.await();
        assertEquals(SCANNED, live.files.keySet().toString());
        Recorder late = new Recorder();
        ServiceManager.getInstance(app).getExplorerService().register(late);
        late.await();
        assertEquals(SCANNED, late.files.keySet().toString());
        // A callback registered after the scan ended still gets the whole result in one batch,
        // followed by the end notice.
        assertEquals(1, late.batches);
        assertEquals(0, gone.batches);
        assertFalse(gone.updated);
    }

    /** Callbacks of another process: calls and FileStats go through the proxies and parcels. */
    @Test
    public void binderRoundTripRegistersUnregistersAndDeliversFileStats() throws Exception {
        Recorder live = new Recorder();
        Recorder gone = new Recorder();
        synchronized (SupportSys.class) {
            // remote() wraps the service so asInterface returns a proxy, and every call is
            // marshalled through a Parcel.
            IExplorer client = IExplorer.Stub.asInterface(remote(
                    new ExplorerService(RuntimeEnvironment.getApplication())));
            client.registerCallback(IExplorerCallback.Stub.asInterface(remote(live)));
            IBinder goneBinder = remote(gone);
            client.registerCallback(IExplorerCallback.Stub.asInterface(goneBinder));
            // A new proxy of the same binder unregisters the callback.
            client.unregisterCallback(IExplorerCallback.Stub.asInterface(goneBinder));
        }
        live.await();
        assertEquals(SCANNED, live.files.keySet().toString());
        FileStat song = live.files.get("Music/song.mp3");
        assertEquals(new File(Host.STORAGE, "Music/song.mp3").getPath(), song.mPath);
        // 3 is song.mp3's size in bytes, read back from the FileStat that crossed the binder in a
        // parcel.
        assertEquals(3, song.st_size);
        assertEquals(0, gone.batches);
        assertFalse(gone.updated);
    }

    /** With no storage device the scan reports no batch; a later callback still hears it end. */
    @Test
    public void scanWithoutDevicesFinishesForLateCallbacks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Empties the shadow StorageManager's volume list and drops the cached device manager, so
        // the scan finds no storage device.
        shadowOf(app.getSystemService(StorageManager.class)).resetStorageVolumeList();
        ReflectionHelpers.setStaticField(StorageDeviceManager.class, "sInstance", null);
        try {
            ExplorerService service = new ExplorerService(app);
            Recorder first = new Recorder();
            service.registerCallback(first);
            first.await();
            Recorder late = new Recorder();
            service.registerCallback(late);
            late.await();
            // The late callback hears the end notice but receives no files.
            assertTrue(late.files.isEmpty());
        } finally {
            // The next user measures Host's storage again.
            ReflectionHelpers.setStaticField(StorageDeviceManager.class, "sInstance", null);
        }
    }

    /** A binder without a local interface, so asInterface hands out the proxy. */
    private static IBinder remote(final Binder local) {
        // An anonymous Binder has no attached local interface, so asInterface builds a proxy.
        // onTransact forwards the raw parcels to the real stub.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                try {
                    return local.transact(code, data, reply, flags);
                } catch (Exception e) {
                    // transact may throw a checked exception, which onTransact cannot declare, so
                    // it is rethrown unchecked.
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    /** Records what the service sends from its handler thread. */
    static class Recorder extends IExplorerCallback.Stub {
        /**
         * Keyed by mOPath plus mName, for example Music/song.mp3. The map is sorted so
         * keySet().toString() can be compared with SCANNED.
         */
        final TreeMap<String, FileStat> files = new TreeMap<String, FileStat>();
        /**
         * volatile because the service's handler thread writes these fields while the test thread
         * polls them.
         */
        volatile int batches;
        volatile boolean updated;

        @Override
        public synchronized void onUpdate(List<FileStat> list) {
            batches++;
            for (FileStat stat : list) {
                files.put(stat.mOPath + stat.mName, stat);
            }
        }

        @Override
        public void onUpdated() {
            updated = true;
        }

        void await() {
            // Polls through Ui.waitFor until the scan's end notice has set updated.
            Ui.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return updated;
                }
            });
        }
    }
}
