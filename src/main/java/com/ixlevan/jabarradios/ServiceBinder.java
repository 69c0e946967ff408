/*
 * The service is reachable only through serviceReference. get() returns null once the service has
 * been garbage-collected, so every caller must check for null.
 */
package com.ixlevan.jabarradios;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService return from onBind: a weak reference to the
 * service, so a client that outlives the service does not keep it in memory.
 */
public class ServiceBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
