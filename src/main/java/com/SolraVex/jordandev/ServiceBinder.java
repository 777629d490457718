/*
 * A generic Binder holding one service reference, fixed at construction, so a bound client can
 * call that service directly.
 */
package com.SolraVex.jordandev;

import android.os.Binder;

/**
 * The Binder that a service's onBind returns; getService hands the bound client the service.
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
