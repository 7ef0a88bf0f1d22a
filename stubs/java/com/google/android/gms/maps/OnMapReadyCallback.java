/* Stand-in for Google Play services maps (the renderer is not rebuilt; nothing is drawn): only the members the app calls. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
