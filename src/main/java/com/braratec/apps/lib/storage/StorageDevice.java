/*
 * Describes one storage volume by its root directory and its total and free byte counts.
 */
package com.braratec.apps.lib.storage;

import java.io.File;

public interface StorageDevice {
    public long getTotalSize();
    public long getAvailableSize();
    public File getPath();
}
