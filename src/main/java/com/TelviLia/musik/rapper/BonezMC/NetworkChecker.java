package com.TelviLia.musik.rapper.BonezMC;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the device's connectivity. context is the application context, set by
 * AudioCacheService.onCreate, which runs before any caller can ask.
 */
public final class NetworkChecker
{
    static Context context;

    private NetworkChecker()
    {
    }

    private static NetworkInfo activeNetwork()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * True while there is a connected active network to download over.
     */
    public static boolean isAllowed()
    {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected()
    {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
