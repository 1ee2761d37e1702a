/*
 * A Binder that carries a weak reference to its service, so a bound client can call the service
 * directly. get() returns null once the service is collected.
 */
package com.mivorio.dev245803.app667319;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the weak reference lets the service go once unbound.
 */
public class ServiceBinder<S> extends Binder
{
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service)
    {
        serviceReference = new WeakReference<S>(service);
    }
}
