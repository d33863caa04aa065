package com.solnezo.Mp3.Ani.Carera.Offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients; holds the service weakly so a client cannot keep it alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been collected.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
