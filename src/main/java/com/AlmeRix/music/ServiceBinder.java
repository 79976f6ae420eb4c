package com.AlmeRix.music;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients; it holds its service weakly so a client cannot keep a destroyed
 * service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
