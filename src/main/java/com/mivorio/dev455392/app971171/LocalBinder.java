/*
 * A bound client in the same process reaches the service through serviceRef.get(), which gives
 * null once the service object has been collected, so the result has to be checked.
 */
package com.mivorio.dev455392.app971171;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service returns from onBind, so a bound client can reach the service object.
 * The reference is weak, so a client holding the binder does not keep the service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
