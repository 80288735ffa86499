/*
 * Stand-in for Google Play services, which is not rebuilt here: only what the app calls.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
