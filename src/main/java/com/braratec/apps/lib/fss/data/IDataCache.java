/*
 * Contract for a cache that can persist its contents on save.
 */
package com.braratec.apps.lib.fss.data;

public interface IDataCache {

	void save();
}
