package com.alratia.lagusunda.terlengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks. init(Context) must be called once (AudioCacheService.onCreate does);
 * before that both checks answer false.
 */
public final class ConnectivityUtils {
    /**
     * volatile so a context set by init on one thread is seen by checks running on any other
     * thread.
     */
    private static volatile Context appContext;

    private ConnectivityUtils() {
    }

    /** Keeps the application context of the given context. */
    public static void init(Context context) {
        if(context != null) {
            Context app = context.getApplicationContext();
            // The application context is kept so that no activity or service is held for the life
            // of the process. The given context is used only when it has none.
            appContext = (app != null) ? app : context;
        }
    }

    /** True when the active network is connected. */
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return (info != null) && info.isConnected();
    }

    /** True when the active network is a connected wifi network. */
    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        return (info != null) && info.isConnected()
          && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    private static NetworkInfo activeNetwork() {
        Context context = appContext;
        if(context == null)
            return null;
        try {
            ConnectivityManager cm = (ConnectivityManager)
              context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return (cm != null) ? cm.getActiveNetworkInfo() : null;
        } catch(SecurityException e) {
            // ACCESS_NETWORK_STATE missing
            return null;
        }
    }
}
