/* Stand-in for Google Play services (a device service; the maps renderer is not rebuilt): only the members the app calls. */
package com.google.android.gms.common;

/** Why a connection to Play services failed. */
public class ConnectionResult {
}
