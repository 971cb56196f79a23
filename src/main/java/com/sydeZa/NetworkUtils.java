package com.sydeZa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Static checks of the network and of storage. Callers pass no Context, so the application
 * context is recorded once by init(), which AudioCacheService calls when it is created.
 */
public final class NetworkUtils {

    private static volatile Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    static Context getContext() {
        return appContext;
    }

    /**
     * True while a network connection is up. Without a recorded context this is false.
     */
    public static boolean isAvailable() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when external storage, where the cached files live, is mounted, read-write or read-only.
     */
    public static boolean isStorageReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
