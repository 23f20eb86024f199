package com.bradador.ozuna;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a bound service hands its clients; {@link #serviceRef} reaches the service. */
public class AudioBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public AudioBinder(T service) { serviceRef = new WeakReference<>(service); }
}
