/*
 * Keeps a map from each tag to a millisecond timestamp. begin stores the current time under a tag,
 * mark overwrites it with the current time, and either end overload drops that tag. clear empties
 * the whole map.
 */
package com.braratec.apps.lib.util;

import java.util.HashMap;
import java.util.Map;

public class CostCounter {
    private static final String TAG = CostCounter.class.getSimpleName();
    private Map<String, Long> mMap = new HashMap<String, Long>();
    private long mS = System.currentTimeMillis();
    private static final boolean DEBUG = false;

    public void begin(String tag) {
        mMap.put(tag, System.currentTimeMillis());
    }

    public void mark(String tag, String subtag) {
        long now = System.currentTimeMillis();
        Long be = mMap.get(tag);
        // Replacing the stored time moves the tag's reference point to now, so a later mark or end
        // reads this time rather than the begin time.
        mMap.put(tag, now);
    }

    public void end(String tag) {
        long now = System.currentTimeMillis();
        Long be = mMap.get(tag);
        mMap.remove(tag);
    }

    public void end(String tag, String subtag) {
        long now = System.currentTimeMillis();
        Long be = mMap.get(tag);
        mMap.remove(tag);
    }

    public void clear() {
        mMap.clear();
    }
}
