package com.TelviLia.musik.rapper.BonezMC;

// SKELETON: issue 6 fills this in.
public final class NetworkChecker
{
    public static boolean isAllowed() { throw new UnsupportedOperationException("TODO"); }
    public static boolean isWifiConnected() { throw new UnsupportedOperationException("TODO"); }
}
