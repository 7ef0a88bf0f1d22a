/* Stand-in for Google Play services maps (the renderer is not rebuilt; nothing is drawn): only the members the app calls. */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    public LatLng posicao;
    public BitmapDescriptor icone;
    public float alpha = 1.0f;

    public MarkerOptions position(LatLng latLng) {
        posicao = latLng;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor descriptor) {
        icone = descriptor;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }
}
