/* Stand-in for Google Play services maps (the renderer is not rebuilt; nothing is drawn): only the members the app calls. */
package com.google.android.gms.maps.model;

/** Keeps the radius, which the host reads; the looks are not drawn. */
public final class CircleOptions {

    public double raio;

    public CircleOptions center(LatLng center) {
        return this;
    }

    public CircleOptions radius(double metres) {
        raio = metres;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions clickable(boolean clickable) {
        return this;
    }
}
