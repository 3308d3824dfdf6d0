/*
 * Keeps one current session and builds that session's services lazily. The constructor registers
 * three service classes by name; getBioService builds an instance through newService on the first
 * lookup and caches it for the session. Local services are cached per process, keyed by class, and
 * do not depend on any session. Instance methods lock the instance and local lookups lock the
 * shared map, so concurrent callers get one instance per service.
 */
package com.alipay.mobile.security.bio.service;

import android.content.Context;

import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.zoloz.config.ConfigCenter;
import com.ap.drabelio.hot.reload.ViewLoadService;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the services of one bio session. A service is registered by class and made on its first
 * lookup, with a (Context) constructor when it has one, else a no-argument one. Local services
 * live for the whole process and need no session.
 */
public class BioServiceManager {

    private static final String TAG = "BioServiceManager";

    /**
     * Replaced by every createInstance call. Services already built stay with the old instance and
     * are not carried over.
     */
    private static BioServiceManager sInstance;

    /**
     * Keyed by the requested class rather than by name. Nothing in this class ever removes an
     * entry.
     */
    private static final Map<Class<?>, Object> sLocalServices = new HashMap<>();

    private final Context mContext;

    private final Map<String, Class<?>> mServiceClasses = new HashMap<>();

    private final Map<String, Object> mServices = new HashMap<>();

    private BioServiceManager(Context context) {
        mContext = context;
        // Each name is the class's own name, which matches the key getBioService derives from the
        // class it is asked for.
        putBioService(BioAppManager.class.getName(), BioAppManager.class);
        putBioService(BioUploadService.class.getName(), BioUploadService.class);
        putBioService(ViewLoadService.class.getName(), ViewLoadService.class);
    }

    /**
     * Starts a new session, replacing the current one.
     */
    public static synchronized BioServiceManager createInstance(Context context) {
        // Only the application context is kept, so a session never holds a reference to the
        // calling activity.
        Context appContext = context.getApplicationContext();
        // ConfigCenter receives the context before anything else. R2 reads its texts through that
        // context, so those texts can only be read once a session exists.
        ConfigCenter.getInstance().setApplicationContext(appContext);
        sInstance = new BioServiceManager(appContext);
        return sInstance;
    }

    public static synchronized BioServiceManager getCurrentInstance() {
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * A class registered again under the same name keeps the instance already made.
     */
    public synchronized void putBioService(String name, Class<?> serviceClass) {
        Class<?> old = mServiceClasses.put(name, serviceClass);
        if (old != null && old != serviceClass) {
            // A different class registered under a known name drops the cached instance, so the
            // next getBioService call builds the new class.
            mServices.remove(name);
        }
    }

    /**
     * Returns null for a service that was never registered.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> T getBioService(Class<T> serviceClass) {
        String name = serviceClass.getName();
        // Lookups go by class name. For example, getBioService(BioUploadService.class) reads the
        // entry the constructor registered under BioUploadService.class.getName().
        Object service = mServices.get(name);
        if (service == null) {
            Class<?> implClass = mServiceClasses.get(name);
            if (implClass == null) {
                return null;
            }
            service = newService(implClass, mContext);
            // A failed build is not cached, so each later lookup tries again.
            if (service != null) {
                mServices.put(name, service);
            }
        }
        // The cast is unchecked. If the registered class does not implement T, the
        // ClassCastException appears at the caller's assignment.
        return (T) service;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getLocalService(Context context, Class<T> serviceClass) {
        synchronized (sLocalServices) {
            Object service = sLocalServices.get(serviceClass);
            if (service == null) {
                service = newService(serviceClass, context.getApplicationContext());
                if (service != null) {
                    sLocalServices.put(serviceClass, service);
                }
            }
            return (T) service;
        }
    }

    private static Object newService(Class<?> serviceClass, Context context) {
        try {
            try {
                // getConstructor finds only public constructors. A class whose (Context)
                // constructor is not public therefore falls back to its public no-argument
                // constructor.
                return serviceClass.getConstructor(Context.class).newInstance(context);
            } catch (NoSuchMethodException e) {
                return serviceClass.getConstructor().newInstance();
            }
        } catch (Exception e) {
            BioLog.e(TAG, e);
            return null;
        }
    }
}
