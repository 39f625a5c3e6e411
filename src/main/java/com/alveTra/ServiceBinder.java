package com.alveTra;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that AudioService and AudioCacheService return: a weak reference to the service. */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> service;

	public ServiceBinder(T service)
	{
		this.service = new WeakReference<T>(service);
	}
}
