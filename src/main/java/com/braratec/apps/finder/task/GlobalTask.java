/*
 * An empty marker interface that declares no methods.
 */
package com.braratec.apps.finder.task;

public interface GlobalTask {
}
