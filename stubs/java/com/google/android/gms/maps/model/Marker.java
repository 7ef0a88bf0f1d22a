/* Stand-in for Google Play services maps (the renderer is not rebuilt; nothing is drawn): only the members the app calls. */
package com.google.android.gms.maps.model;

/** A marker added to the map: its options and the tag the app gives it. */
public final class Marker {

    public final MarkerOptions opcoes;
    private Object tag;

    public Marker(MarkerOptions opcoes) {
        this.opcoes = opcoes;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
