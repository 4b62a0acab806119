package com.selrilin.lagubtsoffline.rasendria;

import android.os.Binder;

/**
 * Hands a service to the callers that bind to it in this process.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    /**
     * Keeps a reference to the service for as long as the binder lives.
     */
    LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
