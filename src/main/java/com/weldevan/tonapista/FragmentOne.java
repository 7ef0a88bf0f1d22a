package com.weldevan.tonapista;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PointOfInterest;

/**
 * Map screen showing the user's position, a circle of radius raio metres around it, and the chosen
 * POI marker. Location updates start in onResume and stop in onPause.
 */
public class FragmentOne extends Fragment implements OnMapReadyCallback,
        GoogleMap.OnPoiClickListener, GoogleMap.OnMarkerClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,  LocationListener  {

    // google maps
    private SupportMapFragment mapFragment;
    private GoogleMap mapa;
    private String ligar_gps;
    private String escolher_pista;
    private String poi_clicada_distante;
    private String poi_fora_do_mapa;
    private int zoom;
    private int raio;
    private Location localizacao;
    /**
     * These are static, so they are shared by every instance. Each onCreate replaces the client,
     * but once the request is built it stays non-null and is reused.
     */
    private static GoogleApiClient mGoogleApiClient;
    private static LocationRequest mLocationRequest;

    /**
     * Null until onCreate sets it. controlaInteracao unboxes it, so it must not run before
     * onCreate.
     */
    Boolean semPista= null;
    Boolean usuarioAvisadoSemPista = false;

    private Context contextoPai;
    private Boolean mostra_mensagem_fora_do_circulo = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        contextoPai = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        semPista = ControladorGeral.getInstance().getIdPOI() == null;

        // Textos e parâmetros do mapa
        ligar_gps			=	getString(R.string.LIGAR_GPS);
        escolher_pista		=	getString(R.string.ESCOLHER_PISTA);
        poi_clicada_distante = getString(R.string.POI_CLICADA_DISTANTE);
        poi_fora_do_mapa = getString(R.string.POI_FORA_DO_MAPA);
        zoom = contextoPai.getResources().getInteger(R.integer.zoom_mapa);
        // raio is in metres. It is the threshold for movement, for POI clicks and for the
        // out-of-range check, and it is also the radius of the drawn circle.
        raio = contextoPai.getResources().getInteger(R.integer.raio_escolher_pista);

        mGoogleApiClient = new GoogleApiClient.Builder(contextoPai)
                .addOnConnectionFailedListener(this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_one, container, false);

        // LOCALIZAÇÕES
        // Inicializa o mapa
        mapFragment = (SupportMapFragment)  getChildFragmentManager().findFragmentById(R.id.mapConsulta);
        mapFragment.getMapAsync(this);

        return view;
    }

    /**
     * connect() returns before the connection is made, so updates normally start from onConnected.
     * The direct call covers a client that is already connected, for which onConnected does not
     * fire again.
     */
    public  void contectaEinicializaLocalidades(){

        //Se por algum motivo mostra mensagem fora do círculo está desligada (quando entrou em outra fragment) liga automaticamente
        atualiza_mostra_mensagem_fora_do_circulo(true);


        if(mGoogleApiClient != null) {
            mGoogleApiClient.connect();

            // Vai pegar a localização depois de confirmar a conexão com o Goolgle Services
            if(mGoogleApiClient.isConnected()){
                inicializaAtualizacaoLocalidades();
            }
        }
    }

    public  void desconectaEencerraLocalidades(){

        // The flag is cleared before disconnecting. The next contectaEinicializaLocalidades turns
        // it back on.
        atualiza_mostra_mensagem_fora_do_circulo(false);

        // Desliga serviços de localização
        if(mGoogleApiClient != null) {

            // removeLocationUpdates needs a connected client, so it is guarded and runs before
            // disconnect.
            if (mGoogleApiClient.isConnected())
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);

            if(mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }

    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onResume(){
        super.onResume();
        contectaEinicializaLocalidades();
    }

    @Override
    public void onPause(){
        super.onPause();
        // Updates stop here and restart in onResume.
        desconectaEencerraLocalidades();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    // Para atualização das localidades do usuário e testes de dentro e fora do círculo
    @Override
    public void onConnected(Bundle bundle) {
        inicializaAtualizacaoLocalidades();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Nothing is requested while the GPS provider is off or the client is not connected. The first
     * branch builds the request once, and the second reuses it on later calls.
     */
    public void inicializaAtualizacaoLocalidades() {
        // Se tiver GPS & Google Maps & LocationRequest

        // Seta as variáveis do serviço por local map
        if (mGoogleApiClient != null && mLocationRequest == null && testaGPS()) {

            // Se estiver conectado ao googleplayservices pode executar novas configurações e intents
            if (mGoogleApiClient.isConnected()) {
                if (mLocationRequest == null) {
                    mLocationRequest = LocationRequest.create();
                    // 10000 ms between updates. An update is only delivered after moving at least
                    // 10 metres.
                    mLocationRequest.setInterval(10000); // a cada 10s
                    mLocationRequest.setSmallestDisplacement(10); // muda de minimo do fusedLocation

                }
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            }
        }   // Não Seta as variáveis da localização
        else if(mGoogleApiClient != null && mLocationRequest != null && testaGPS() && mGoogleApiClient.isConnected() ){
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        if(location != null) {

            // Pela primeira vez ou quando se moveu além do raio
            if (localizacao == null || location.distanceTo(localizacao) > raio) {
                localizacao = atualizaLocalizacao(location);
                atualizaMapa();
            }
        }
    }

    /**
     * Stores the fix in the controller and returns the same object so callers can assign it in one
     * step.
     */
    public Location atualizaLocalizacao(Location location){
        ControladorGeral.getInstance().putMinhaLocalizacao(location);
        return location;
    }


    public void controlaInteracao() {
        // With GPS off, only the GPS dialog is shown. Its button retries and calls this method
        // again.
        if (!testaGPS()) {
            caixaDialogo("LIGAR_GPS", ligar_gps);
        } else {

            // Se estiver sem pista
            if (semPista) {

                SharedPreferences prefs = getContext().getSharedPreferences(getString(R.string.versao), Context.MODE_PRIVATE);

                // Se nunca entrou
                if (!prefs.contains("AVISO_ESCOLHER")) {

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("AVISO_ESCOLHER", true);
                    editor.commit();

                    caixaDialogo("ESCOLHA_PISTA", escolher_pista);
                }

                // Fecha até a próxima entrada
                semPista = false;
            }
        }
    }

    /**
     * tipo selects what the button does. An unrecognised tipo leaves the dialog open.
     */
    void caixaDialogo(final String tipo, String texto) {
        final Dialog dialog = new Dialog(contextoPai);

        dialog.setContentView(R.layout.dialog_geral);
        TextView mensagem = dialog.findViewById(R.id.mensagemDialogo);
        mensagem.setText(texto);

        Button dialogButton = dialog.findViewById(R.id.botaoEntendi);

        dialog.show();

        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (tipo) {
                    case "ESCOLHA_PISTA":

                        //Se está no repositorio de inicialização
                        SharedPreferences prefs = contextoPai.getSharedPreferences(getString(R.string.versao), Context.MODE_PRIVATE);

                        //Se o mapa foi baixado antes / garantindo que baixe somente uma vêz
                        if(prefs.contains("BAIXOU_MAPA")){
                            dialog.dismiss();
                            atualizaMapa();
                        } else {
                            // Grava no container que já baixou o mapa
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("BAIXOU_MAPA", true);
                            editor.commit();

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    atualizaMapa();

                                    // Fecha depois de três segundos
                                    dialog.dismiss();
                                }
                            }, 3 * 1000);
                        }
                        break;
                    case "SAIU_DO_RAIO":
                        dialog.dismiss();
                        new Util().sairPista(contextoPai, ControladorGeral.getInstance().getMeuId(), ControladorGeral.getInstance().getIdPOI());
                        break;
                    case "LIGAR_GPS":
                        dialog.dismiss();

                        // Chama de novo a localizacao
                        inicializaAtualizacaoLocalidades();

                        if (mGoogleApiClient.isConnected()) {

                            // getLastLocation can return null. In that case localizacao becomes
                            // null and atualizaMapa draws nothing.
                            localizacao = atualizaLocalizacao(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient));
                            atualizaMapa();
                        }

                        // Re-inicializa o processo
                        controlaInteracao();
                        break;
                    case "GERAL":
                        dialog.dismiss();
                        break;
                }
            }
        });
    }

    public Boolean testaGPS(){
        LocationManager service = (LocationManager) contextoPai.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts; network location alone fails this test.
        return service.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Aplica o estilo do mapa
        googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(contextoPai, R.raw.style_json_cidade));

        // Trata o clique nos markers
        googleMap.setOnMarkerClickListener(this);

        // Gestures are disabled, so the camera stays where atualizaMapa puts it.
        UiSettings settings = googleMap.getUiSettings();
        settings.setMapToolbarEnabled(false);
        settings.setCompassEnabled(false);
        settings.setTiltGesturesEnabled(false);
        settings.setZoomControlsEnabled(false);
        settings.setZoomGesturesEnabled(false);
        settings.setRotateGesturesEnabled(false);

        // mapa must be assigned before controlaInteracao, because its dialogs lead to
        // atualizaMapa, which uses mapa. A fix that came before the map is drawn now.
        mapa = googleMap;
        atualizaMapa();
        controlaInteracao();
    }

    @Override
    public void onPoiClick(PointOfInterest poi) {

        Location poiClicado = new Location("GOOGLE_MAPS");
        poiClicado.setLatitude(poi.latLng.latitude);
        poiClicado.setLongitude(poi.latLng.longitude);

        String placeId = poi.placeId;
        LatLng coordenada = poi.latLng;
        String name = poi.name;

        // This listener is registered only inside atualizaMapa after a fix, so localizacao is set
        // here. POIs farther than raio from the user are rejected.
        if (poiClicado.distanceTo(localizacao) > raio) {
            caixaDialogo("GERAL", poi_clicada_distante);
        } else {
            // The accepted POI is stored locally before the redraw, because atualizaMapa reads it
            // from the controller.
            ControladorGeral.getInstance().putPlaceId(placeId);
            ControladorGeral.getInstance().putLatitude(coordenada.latitude);
            ControladorGeral.getInstance().putLongitude(coordenada.longitude);
            ControladorGeral.getInstance().putName(name);
            atualizaMapa();

            // Informa ao sevidor o lugar escolhido
            new Util().atualizaPOIUsuario(contextoPai, placeId, coordenada.latitude, coordenada.longitude, name);
        }
    }

    public void atualizaMapa() {

        //Se ja tiver conseguido localizar o usário (e o mapa estiver pronto)
        if (localizacao != null && mapa != null) {
            // Define se tem uma casa de encontro.
            LatLng minhaPosicao = new LatLng(localizacao.getLatitude(), localizacao.getLongitude());
            LatLng posicaoPOI = null;
            Location poi = null;
            String name = null;

            // Se tem POI definido
            if (ControladorGeral.getInstance().getPlaceId() != null) {
                name = ControladorGeral.getInstance().getName();

                posicaoPOI = new LatLng(ControladorGeral.getInstance().getLatitude(), ControladorGeral.getInstance().getLongitude());

                poi = new Location("GOOGLE_MAPS");
                poi.setLatitude(posicaoPOI.latitude);
                poi.setLongitude(posicaoPOI.longitude);
            }

            // Limpa o mapa / pra não dá multi markers etc
            mapa.clear();

            // The camera is re-centred on the user at the fixed zoom, pointing north with no tilt.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(minhaPosicao)
                    .zoom(zoom)
                    .bearing(0)
                    .tilt(0)
                    .build();

            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
            mapa.moveCamera(cameraUpdate);


            if (poi != null) {

                // Caso o usuário está muito distante da pista - ele saiu automaticamein e não poe marker
                if(poi.distanceTo(localizacao) > raio && mostra_mensagem_fora_do_circulo ){
                    caixaDialogo("SAIU_DO_RAIO", poi_fora_do_mapa + name);
                    // One such dialog at a time; the next connect turns the message back on.
                    atualiza_mostra_mensagem_fora_do_circulo(false);
                } else {
                     // The tag holds the POI id that onMarkerClick reads back as an Integer.
                     mapa.addMarker(
                        new MarkerOptions()
                                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_pista_principal))
                                .position(posicaoPOI))
                                .setTag(ControladorGeral.getInstance().getIdPOI());
                }
            }

            // Desenha o circulo
            mapa.addCircle(new CircleOptions()
                    .center(minhaPosicao)
                    .radius(raio)
                    .strokeWidth(4)
                    .strokeColor(getResources().getColor(R.color.colorBordaCirculo))
                    .fillColor(Color.argb(150, 255,255, 255))
                    .clickable(true));

            // Coloca o listener na localidade, pois ele pode ser um marker
            mapa.setOnPoiClickListener(this);
        }
    }

    public void atualiza_mostra_mensagem_fora_do_circulo(Boolean status){
        mostra_mensagem_fora_do_circulo = status;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        Intent i = new Intent(contextoPai, CarroselPrincipal.class);

        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The tag must be an Integer; it is set in atualizaMapa.
        i.putExtra("idPOI", (Integer) marker.getTag());
        startActivity(i);
        // Returning false lets the map's default marker handling run as well.
        return false;
    }
}
