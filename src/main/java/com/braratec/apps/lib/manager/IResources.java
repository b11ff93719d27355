/*
 * Declares a resource with explicit load and unload steps and a typed get accessor.
 */
package com.braratec.apps.lib.manager;

public interface IResources<T> {
	public void load();
	public void unload();
	public T get();
}
