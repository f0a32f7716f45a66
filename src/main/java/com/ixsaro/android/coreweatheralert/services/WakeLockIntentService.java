package com.ixsaro.android.coreweatheralert.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService that runs doWork on its worker thread under a partial wake lock. Receivers
 * take the lock with acquireStaticLock before starting the service; it is released once doWork
 * has run.
 */
public abstract class WakeLockIntentService extends IntentService {

    static final String LOCK_NAME_STATIC = "com.ixsaro.android.coreweatheralert.services.WakeLockIntentService";
    /**
     * One lock shared by every subclass and by the receivers, created lazily inside the
     * synchronized getLock.
     */
    private static PowerManager.WakeLock lockStatic = null;

    public WakeLockIntentService(String name) {
        super(name);
    }

    public static void acquireStaticLock(Context context) {
        getLock(context).acquire();
    }

    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_STATIC);
            // Not reference counted, so a single release frees it no matter how many
            // acquireStaticLock calls came before.
            lockStatic.setReferenceCounted(false);
        }
        return lockStatic;
    }

    abstract void doWork(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        // The release sits in finally, so it happens even when doWork throws.
        try {
            doWork(intent);
        } finally {
            PowerManager.WakeLock lock = getLock(this);
            // The service can run without acquireStaticLock having been called, so the lock may
            // not be held.
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }
}
