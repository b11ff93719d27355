/*
 * Checks getSizeReadable. With UNIT_TYPE_AUTO it picks the largest of B, K, M and G whose value
 * reaches a threshold, given as the third argument or else a default. A fixed unit type uses that
 * unit whatever the size.
 */
package com.braratec.apps.lib.storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.braratec.apps.lib.storage.StorageDeviceManager.getSizeReadable;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StorageDeviceManagerTest {

    @Test
    public void sizeReadablePicksTheLargestUnitReachingTheThresholdAndRoundsHalfEven() {
        assertEquals("6.0B", getSizeReadable(6, StorageDeviceManager.UNIT_TYPE_AUTO, 1.0));
        assertEquals("1023.0B", getSizeReadable(1023, StorageDeviceManager.UNIT_TYPE_AUTO, 1.0));
        assertEquals("1.0K", getSizeReadable(1024, StorageDeviceManager.UNIT_TYPE_AUTO, 1.0));
        // 1152 / 1024 = 1.125, which rounds half even to 1.12.
        assertEquals("1.12K", getSizeReadable(1152, StorageDeviceManager.UNIT_TYPE_AUTO, 1.0));
        assertEquals("1.5M", getSizeReadable(1572864, StorageDeviceManager.UNIT_TYPE_AUTO));
        assertEquals("100.0M", getSizeReadable(100L << 20, StorageDeviceManager.UNIT_TYPE_AUTO));
        // 110000000 bytes is about 104.9M or 0.1024G, and G is picked, while 100M (0.0977G) stays
        // in M; so the default threshold lies between those two values.
        assertEquals("0.1G", getSizeReadable(110000000, StorageDeviceManager.UNIT_TYPE_AUTO));
        assertEquals("3.0G", getSizeReadable(3L << 30, StorageDeviceManager.UNIT_TYPE_AUTO, 1.0));
        // 1024 bytes is about a millionth of a G and rounds to 0.0.
        assertEquals("0.0G", getSizeReadable(1024, StorageDeviceManager.UNIT_TYPE_GB));
        assertEquals("1536.0K", getSizeReadable(3L << 19, StorageDeviceManager.UNIT_TYPE_KB));
        assertEquals("2048.0B", getSizeReadable(2048, StorageDeviceManager.UNIT_TYPE_B));
    }
}
