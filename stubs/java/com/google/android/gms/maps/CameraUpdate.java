/* Stand-in for Google Play services maps (the renderer is not rebuilt; nothing is drawn): only the members the app calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdate {

    final CameraPosition posicao;

    CameraUpdate(CameraPosition posicao) {
        this.posicao = posicao;
    }
}
