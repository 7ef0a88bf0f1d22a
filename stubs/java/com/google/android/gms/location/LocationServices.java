/* Stand-in for Google Play services (a device service; the maps renderer is not rebuilt): only the members the app calls. */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/** The fused location hands on to the platform LocationManager's GPS provider. */
public class LocationServices {

    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    @SuppressLint("MissingPermission")
    public static class FusedLocationProviderApi {

        private final Map<LocationListener, android.location.LocationListener> ouvintes = new HashMap<>();

        private static LocationManager gerenciador(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener plataforma = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            ouvintes.put(listener, plataforma);
            // Play services' fused provider mixes several location sources. This stub asks the
            // platform for GPS fixes only, and it always delivers them on the main looper.
            gerenciador(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval,
                    request.smallestDisplacement, plataforma, Looper.getMainLooper());
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener plataforma = ouvintes.remove(listener);
            if (plataforma != null) gerenciador(client).removeUpdates(plataforma);
        }

        public Location getLastLocation(GoogleApiClient client) {
            return gerenciador(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
    }
}
