package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.os.Binder;

/**
 * The binder a local service returns from onBind; a client in the same process casts the
 * IBinder it is given to this class and calls {@link #getService()}.
 *
 * @param <T> The service's class
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Returns the service that created this binder.
     *
     * @return The bound service
     */
    public T getService() {
        return service;
    }
}
