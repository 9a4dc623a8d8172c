/*
 * Binder carrying a weakly held service, so a bound client reaches it through
 * serviceReference.get(), which can return null.
 */
package com.mivorio.dev417767.app825811;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the reference lets the service go once it ends.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
