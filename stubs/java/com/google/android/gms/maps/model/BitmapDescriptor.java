/* Stand-in for Google Play services maps (the renderer is not rebuilt; nothing is drawn): only the members the app calls. */
package com.google.android.gms.maps.model;

/** An icon for a marker: the image resource it was made from. */
public final class BitmapDescriptor {

    public final int recurso;

    BitmapDescriptor(int recurso) {
        this.recurso = recurso;
    }
}
