/*
 * Gives the app one shared pool of three worker threads. Callers submit Callables through the
 * singleton and get back Futures for the results.
 */
package com.braratec.apps.lib.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PreLoader {
    private ExecutorService mExecutor = Executors.newFixedThreadPool(3);
    private static PreLoader sLoader = new PreLoader();
    public <T> Future<T> submit(Callable<T> callable) {
        return mExecutor.submit(callable);
    }
    public static synchronized PreLoader getInstance() {
        return sLoader;
    }
    
}
