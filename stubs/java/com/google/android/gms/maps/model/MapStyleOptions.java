/* Stand-in for Google Play services maps (the renderer is not rebuilt; nothing is drawn): only the members the app calls. */
package com.google.android.gms.maps.model;

import android.content.Context;

import java.io.InputStream;
import java.util.Scanner;

/** A map style: the JSON read from a raw resource. */
public final class MapStyleOptions {

    public final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        InputStream entrada = context.getResources().openRawResource(resourceId);
        Scanner leitor = new Scanner(entrada, "UTF-8").useDelimiter("\\A");
        String json = leitor.hasNext() ? leitor.next() : "";
        leitor.close();
        return new MapStyleOptions(json);
    }
}
