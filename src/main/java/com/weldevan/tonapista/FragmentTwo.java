/*
 * Shows a map of the tracks ("pistas") near the user's current location and opens
 * CarroselPrincipal when a track marker is tapped. Home calls atualizaMapa when this tab is
 * selected. atualizaMapa reads the location from ControladorGeral, starts the asynchronous map
 * load on its first use, and queues a Volley request for tracks within a configured radius. The
 * response and onMapReady can arrive in either order: each stores its result in a field, and
 * whichever finds the other already present calls atualizaMarcadores. tudoAtualizado then stops a
 * repeat draw from the same response. Without a location the fragment sends the user back to Home.
 */
package com.weldevan.tonapista;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentTwo extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    /**
     * Set in onAttach; used as the context for both intents and for loading the map style, so
     * those need the fragment to be attached.
     */
    Context contextoPai;

    /**
     * Stays null until the first atualizaMapa call that has a location, which is what marks the
     * one-time getMapAsync registration.
     */
    private SupportMapFragment mapFragment = null;
    /**
     * Null until onMapReady runs; every marker or camera call is guarded by this check.
     */
    private GoogleMap mapa = null;

    private Location minhaLocalizacao = null;
    private LatLng minhaLatLng = null;

    /**
     * Holds the latest track array from the server. It is kept so that onMapReady can draw markers
     * when the response arrives before the map.
     */
    JSONArray pistas = null;
    private JsonArrayRequestCustom jsonArrayReq;

    /**
     * Reset to false on every refresh. It becomes true once markers for the current response are
     * drawn, so the response callback does not redraw them.
     */
    Boolean tudoAtualizado = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        contextoPai = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_two, container, false);

        return rootView;
    }

    /**
     * Refreshes the camera and queues a new track query. A second call before the first response
     * returns simply queues another request, and each response replaces pistas.
     */
    public void atualizaMapa(){

        tudoAtualizado = false;

        // The location comes from the shared ControladorGeral singleton, not from this fragment,
        // so it can be null if nothing has stored one yet.
        minhaLocalizacao = ControladorGeral.getInstance().getMinhaLocalizacao();

        if (minhaLocalizacao != null){

            // Must be set before getMapAsync, because onMapReady centres the camera on this value.
            minhaLatLng = new LatLng(minhaLocalizacao.getLatitude(), minhaLocalizacao.getLongitude());

            // The child map fragment is looked up and getMapAsync is registered only on the first
            // call. Later calls reuse mapa, centre it on the new location and request new data.
            if (mapFragment == null) {
                mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.mapCidade);

                mapFragment.getMapAsync(this);
            } else if (mapa != null) {
                mapa.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(minhaLatLng).zoom(12).build()));
            }

            //  Recupera as pistas para popular o mapa
            String URL_CONSULTA_PISTAS = getString(R.string.urlConsultaPistas);

            Map<String, String> params = new HashMap<String, String>();
            params.put("CHAVE_APP", ControladorGeral.getInstance().getCHAVE_APP());
            params.put("latitude", Double.toString(minhaLocalizacao.getLatitude()));
            params.put("longitude", Double.toString(minhaLocalizacao.getLongitude()));
            // The search radius comes from an integer resource and is sent as its decimal string.
            // For example, a resource value of 5000 is sent as "5000".
            params.put("raio_pistas_cidade", Integer.toString(getResources().getInteger(R.integer.raio_escolher_pista)));

            try
            {
                jsonArrayReq = new JsonArrayRequestCustom(URL_CONSULTA_PISTAS,
                        params,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {

                                // Stored before the map check so that a later onMapReady can still
                                // draw these tracks.
                                pistas = response;

                                // Draws now only if the map is ready. Otherwise onMapReady will
                                // draw from pistas when it runs.
                                if (mapa != null && !tudoAtualizado)
                                    tudoAtualizado = atualizaMarcadores();

                                Log.i("SCRIPT","Pistas Consultadas");

                            } }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.i("SCRIPT","ERRO CONSULTANDO PISTAS: " + error.getMessage());

                    }
                });

                // The request is queued under a tag string from resources; actual delivery happens
                // later on Volley's callbacks.
                ControladorGeral.getInstance().addToRequestQueue(jsonArrayReq,getString(R.string.volleyConsultaPistas));
            }
            catch(Exception e){
                Log.i("SCRIPT",e.getMessage());
            }

        } else {

            // With no known location, Home is restarted with CLEAR_TOP, which removes activities
            // stacked above an existing Home instance.
            Intent backHome = new Intent(contextoPai, Home.class);
            backHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            backHome.putExtra("FRAGMENT",0);
            startActivity(backHome);
        }
    }

    /**
     * Callers ensure pistas and mapa are non-null. The markers of an earlier load are cleared even
     * when the array is empty. The result is true in every case, including a JSONException part way
     * through.
     */
    public boolean atualizaMarcadores(){

        //  Limpa os marcadores existentes no mapa
        mapa.clear();

        if (pistas.length() > 0){

            try {
                // The opt* getters return NaN or 0 for missing keys instead of throwing. Only
                // getJSONObject can raise the JSONException caught below.
                for (int i = 0; i < pistas.length(); i++) {

                    //  Inserindo o marcador destacado da pista em que o usuário está inserido
                    if (ControladorGeral.getInstance().getIdPOI() != null &&
                            ControladorGeral.getInstance().getIdPOI() == pistas.getJSONObject(i).optInt("idPOI"))
                        mapa.addMarker(new MarkerOptions().position(new LatLng(pistas.getJSONObject(i).optDouble("latitude"), pistas.getJSONObject(i).optDouble("longitude")))
                                .alpha(1.0f)
                                .icon(escolheIcone(pistas.getJSONObject(i).optInt("total_usuarios"), true)))
                                .setTag(pistas.getJSONObject(i).optInt("idPOI"));
                    else
                        mapa.addMarker(new MarkerOptions().position(new LatLng(pistas.getJSONObject(i).optDouble("latitude"), pistas.getJSONObject(i).optDouble("longitude")))
                                .alpha(0.8f)
                                .icon(escolheIcone(pistas.getJSONObject(i).optInt("total_usuarios"), false)))
                                .setTag(pistas.getJSONObject(i).optInt("idPOI"));
                }

            } catch (JSONException e) {
                Log.i("SCRIPT", "ERRO DETALHES PISTAS: " + e.getMessage());
            }
        }

        return true;
    }

    //  Método que escolhe o ícone com relação a quantidade de usuários e se o usuário tá na pista ou não
    public BitmapDescriptor escolheIcone(int total_usuarios, boolean usuario_na_pista){

        // Count ranges: 1 uses the "_1" icon, 2 to 10 uses "_1_mais", 11 to 100 uses "_10_mais",
        // and anything else, including 0 from a missing total_usuarios, uses "_100_mais". For
        // example, 0 users with usuario_na_pista false gives ic_pista_geral_100_mais.
        if (usuario_na_pista){
            if (total_usuarios == 1)
                return BitmapDescriptorFactory.fromResource(R.mipmap.ic_pista_usuario_1);
            else if (total_usuarios > 1 && total_usuarios <= 10)
                return BitmapDescriptorFactory.fromResource(R.mipmap.ic_pista_usuario_1_mais);
            else if (total_usuarios > 10 && total_usuarios <= 100)
                return BitmapDescriptorFactory.fromResource(R.mipmap.ic_pista_usuario_10_mais);
            else
                return BitmapDescriptorFactory.fromResource(R.mipmap.ic_pista_usuario_100_mais);
        } else {
            if (total_usuarios == 1)
                return BitmapDescriptorFactory.fromResource(R.mipmap.ic_pista_geral_1);
            else if (total_usuarios > 1 && total_usuarios <= 10)
                return BitmapDescriptorFactory.fromResource(R.mipmap.ic_pista_geral_1_mais);
            else if (total_usuarios > 10 && total_usuarios <= 100)
                return BitmapDescriptorFactory.fromResource(R.mipmap.ic_pista_geral_10_mais);
            else
                return BitmapDescriptorFactory.fromResource(R.mipmap.ic_pista_geral_100_mais);
        }
    }

    //  Método usado para definir o comportamento do click de cada marcador presente no mapa
    @Override
    public boolean onMarkerClick(Marker marker) {

        Intent exibirPerfis = new Intent(contextoPai, CarroselPrincipal.class);
        exibirPerfis.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The tag is the Integer idPOI set in atualizaMarcadores; the cast relies on every marker
        // carrying that tag.
        exibirPerfis.putExtra("idPOI", (Integer) marker.getTag());
        startActivity(exibirPerfis);

        // Returning false lets the map also run its default marker behaviour of centring the
        // camera and showing the info window.
        return false;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mapa = googleMap;
        // Loads the style JSON from a raw resource through the attached context.
        mapa.setMapStyle(MapStyleOptions.loadRawResourceStyle(contextoPai, R.raw.style_json_cidade));
        mapa.setOnMarkerClickListener(this);

        UiSettings configuracoesMapa = mapa.getUiSettings();
        configuracoesMapa.setMapToolbarEnabled(false);
        configuracoesMapa.setCompassEnabled(false);
        configuracoesMapa.setTiltGesturesEnabled(false);
        configuracoesMapa.setRotateGesturesEnabled(false);

        // Uses minhaLatLng from the atualizaMapa call that registered this callback, with north up
        // and no tilt.
        mapa.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(minhaLatLng)
                .zoom(12)
                .bearing(0)
                .tilt(0)
                .build()));

        // Covers the case where the track response arrived before the map was ready.
        if ( pistas != null)
            tudoAtualizado = atualizaMarcadores();
    }
}
