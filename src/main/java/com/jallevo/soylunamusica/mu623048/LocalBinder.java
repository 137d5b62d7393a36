/*
 * Hands clients in the same process the service instance given at construction, typed as T, with
 * no cross-process marshalling.
 */
package com.jallevo.soylunamusica.mu623048;

import android.os.Binder;

/**
 * A binder for clients in the same process, handing them the bound service
 */
public class LocalBinder< T > extends Binder {
    
    private final T service;
    
    public LocalBinder( final T service ) {
        this.service = service;
    }
    
    public T getService() {
        return service;
    }
}
