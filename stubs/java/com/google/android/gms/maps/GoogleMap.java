/* Stand-in for Google Play services maps (the renderer is not rebuilt; nothing is drawn): only the members the app calls. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PointOfInterest;

import java.util.ArrayList;
import java.util.List;

/** Keeps what it is given (markers, circles, camera, listeners) so that the host can read it and tap on it. */
public class GoogleMap {

    public interface OnPoiClickListener {
        void onPoiClick(PointOfInterest poi);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public final List<Marker> marcadores = new ArrayList<>();
    public final List<CircleOptions> circulos = new ArrayList<>();
    public OnPoiClickListener onPoiClickListener;
    public OnMarkerClickListener onMarkerClickListener;
    private CameraPosition camera;
    private final UiSettings uiSettings = new UiSettings();

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        marcadores.add(marker);
        return marker;
    }

    public void addCircle(CircleOptions options) {
        circulos.add(options);
    }

    public void clear() {
        marcadores.clear();
        circulos.clear();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.posicao;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        return true;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnPoiClickListener(OnPoiClickListener listener) {
        onPoiClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }
}
