package com.alriren.com;

import android.os.Binder;

/**
 * The binder a service returns from onBind. Bound clients in the same process get the service.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    /**
     * Every client that calls getService gets this same instance.
     */
    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
