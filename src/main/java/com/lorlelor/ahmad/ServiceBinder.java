package com.lorlelor.ahmad;

import android.os.Binder;

/**
 * Binder returned by onBind(); a bound client gets the running service back through it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
