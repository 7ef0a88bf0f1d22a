/* Stand-in for Google Play services maps (the renderer is not rebuilt; nothing is drawn): only the members the app calls. */
package com.google.android.gms.maps.model;

public final class CircleOptions {

    public LatLng centro;
    public double raio;
    public float larguraBorda;
    public int corBorda, corPreenchimento;
    public boolean clicavel;

    public CircleOptions center(LatLng center) {
        centro = center;
        return this;
    }

    public CircleOptions radius(double metres) {
        raio = metres;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        larguraBorda = width;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        corBorda = color;
        return this;
    }

    public CircleOptions fillColor(int color) {
        corPreenchimento = color;
        return this;
    }

    public CircleOptions clickable(boolean clickable) {
        clicavel = clickable;
        return this;
    }
}
