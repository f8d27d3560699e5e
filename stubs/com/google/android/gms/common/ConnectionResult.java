package com.google.android.gms.common;

/**
 * Stand-in for Play services' status codes (Play services is a program on the device, not here).
 */
public class ConnectionResult
{
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
