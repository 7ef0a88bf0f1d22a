/*
 * Robolectric tests that drive the Home activity and its map fragments against the backend brought
 * up by Anfitriao.servidor. Static helpers do the setup. usuario leaves ControladorGeral with a
 * registered user who has no pista, entraNaPista checks a user in through the backend, posicao
 * delivers GPS fixes through the shadow LocationManager, and mapa fetches the GoogleMap a fragment
 * hosts. Every test calls usuario before building Home. The tests then switch pager tabs, click
 * places, markers and menu items, and read dialog texts, toasts and the next started activity to
 * see where Home sends the user.
 */
package com.weldevan.tonapista;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Base coordinates shared by the tests. A latitude offset of 0.0005 degree is about 55 m, and
     * 0.01 degree is about 1.1 km. The first test shows that the nearer offset falls inside the
     * circle of radius 100 and the farther one outside it.
     */
    static final double LAT = -23.55, LON = -46.63;

    /** A registered user with no pista, as Splash or MainActivity leave ControladorGeral. */
    static int usuario(String apelido) throws Exception {
        // Brings up the backend that cadastra and posta talk to, so it has to run before the
        // registration two lines below.
        Anfitriao.servidor();
        // Both location permissions are granted up front, so Home's location requests do not stop
        // at a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Registers this device's Firebase token on the backend; the returned id is the one
        // ControladorGeral then holds as the user's own.
        int id = Anfitriao.cadastra(FirebaseInstanceId.getInstance().getToken(), apelido);
        ControladorGeral.getInstance().putMeuId(id);
        ControladorGeral.getInstance().putMeuApelido(apelido);
        ControladorGeral.getInstance().putMeuToken(FirebaseInstanceId.getInstance().getToken());
        // Clearing the POI, place id and last location leaves a user with no pista and no known
        // position, the state in which the first test expects Home to ask for a pista.
        ControladorGeral.getInstance().putIdPOI(null);
        ControladorGeral.getInstance().putPlaceId(null);
        ControladorGeral.getInstance().putMinhaLocalizacao(null);
        // Profile choices live in static fields. PerfilTest.alteraPerfil reads them back: idIdade
        // 2 shows as age spinner position 2, and idPreIdade2 = 1 shows as checkBox20 ticked.
        ControladorGeral.idIdade = 2;
        ControladorGeral.idSexo = 1;
        ControladorGeral.idPreSexual = 2;
        ControladorGeral.idPreIdade1 = ControladorGeral.idPreIdade3 = ControladorGeral.idPreIdade4 = ControladorGeral.idPreIdade5 = 0;
        ControladorGeral.idPreIdade2 = 1;
        return id;
    }

    /** The user checks in at a place through the backend; the pista's id. */
    static int entraNaPista(int id, String placeId, double lat, double lon) throws Exception {
        // Posts the check-in to urlAtualizaPOIUsuario and reads idPOI from the first object of the
        // JSON array in the answer. The first test calls it again for a place Home already checked
        // into and expects the same id that Home put in its intent.
        return new JSONArray(Anfitriao.posta(R.string.urlAtualizaPOIUsuario, "idUsuario", "" + id, "placeId", placeId,
                "latitude", "" + lat, "longitude", "" + lon, "name", "Bar " + placeId)).getJSONObject(0).getInt("idPOI");
    }

    /** A GPS fix, as the device gives it. */
    static void posicao(double lat, double lon) {
        // the fixes come at the interval the app asked for
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // A GPS-provider fix stamped with the current wall clock and elapsed-realtime clock, as a
        // device fix carries both.
        Location fixo = new Location(LocationManager.GPS_PROVIDER);
        fixo.setLatitude(lat);
        fixo.setLongitude(lon);
        fixo.setTime(System.currentTimeMillis());
        fixo.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Hands the fix to the listeners registered on the shadow LocationManager. The idle that
        // follows runs what they post to the main looper, so the camera has moved before the
        // caller asserts.
        shadowOf(gps).simulateLocation(fixo);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getMapAsync answers through a callback, so the one-slot array keeps the map until the looper
     * is idled. The result is null if the callback has not run by then.
     */
    static GoogleMap mapa(Fragment fragmento, int id) {
        final GoogleMap[] mapa = new GoogleMap[1];
        ((SupportMapFragment) fragmento.getChildFragmentManager().findFragmentById(id)).getMapAsync(m -> mapa[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return mapa[0];
    }

    @Test
    public void suaPistaEscolheUmLugarDentroDoRaio() throws Exception {
        usuario("Ana");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // A user without a pista is first asked to choose one; dismissing the dialog lets later
        // dialog texts be read.
        assertEquals(home.getString(R.string.ESCOLHER_PISTA), Anfitriao.textoDoDialogo());
        Anfitriao.dialogo().dismiss();

        // The first fix both centres the camera on it and draws the circle of radius 100 that
        // bounds which places can be picked.
        posicao(LAT, LON);
        GoogleMap mapa = mapa(home.fragmentOne, R.id.mapConsulta);
        assertEquals(LAT, mapa.getCameraPosition().target.latitude, 1e-9);
        assertEquals(100, mapa.circulos.get(0).raio, 0);

        // 0.01 degree north is about 1.1 km away, beyond the circle, so the place is refused with
        // POI_CLICADA_DISTANTE and no place id is stored.
        mapa.onPoiClickListener.onPoiClick(new PointOfInterest(new LatLng(LAT + 0.01, LON), "longe", "Longe"));
        assertEquals(home.getString(R.string.POI_CLICADA_DISTANTE), Anfitriao.textoDoDialogo());

        // 0.0005 degree north is about 55 m away, inside the circle, so the place id is stored and
        // the carousel opens for the new pista.
        mapa.onPoiClickListener.onPoiClick(new PointOfInterest(new LatLng(LAT + 0.0005, LON), "perto", "Bar Perto"));
        assertEquals("perto", ControladorGeral.getInstance().getPlaceId());
        Intent carrossel = Anfitriao.proxima(home).getIntent();
        assertEquals(CarroselPrincipal.class.getName(), carrossel.getComponent().getClassName());
        assertEquals(entraNaPista(ControladorGeral.getInstance().getMeuId(), "perto", LAT, LON), carrossel.getIntExtra("idPOI", 0));

        // leaving the tab stops the updates; coming back starts them
        home.viewPager.setCurrentItem(2);
        // With the pager on page 2 the map stops following: a fix 0.01 degree north leaves the
        // camera at LAT.
        posicao(LAT + 0.01, LON);
        assertEquals(LAT, mapa.getCameraPosition().target.latitude, 1e-9);
        home.viewPager.setCurrentItem(0);
        // Idling lets the switch back to page 0 register for fixes again before the next one
        // arrives, so the camera follows to LAT + 0.02.
        shadowOf(Looper.getMainLooper()).idle();
        posicao(LAT + 0.02, LON);
        assertEquals(LAT + 0.02, mapa.getCameraPosition().target.latitude, 1e-9);

        // ESCOLHER_PISTA shows once
        ControladorGeral.getInstance().putIdPOI(null);
        // Counts the dialogs shown so far. A second Home for a user who still has no pista must
        // add none, so ESCOLHER_PISTA is not asked again.
        int dialogos = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(Home.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(dialogos, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void saindoDoRaioDaPistaSaiDela() throws Exception {
        int id = usuario("Beto");
        int idPOI = entraNaPista(id, "raio", LAT, LON);
        // The user is already in a pista, with its coordinates and name in ControladorGeral,
        // before Home opens.
        ControladorGeral.getInstance().putIdPOI(idPOI);
        ControladorGeral.getInstance().putPlaceId("raio");
        ControladorGeral.getInstance().putLatitude(LAT);
        ControladorGeral.getInstance().putLongitude(LON);
        ControladorGeral.getInstance().putName("Bar raio");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        posicao(LAT, LON);
        GoogleMap mapa = mapa(home.fragmentOne, R.id.mapConsulta);
        // The current pista is drawn as a marker whose tag is its idPOI.
        assertEquals(idPOI, mapa.marcadores.get(0).getTag());

        // A fix 0.01 degree away, about 1.1 km, is outside the pista. The warning ends with the
        // name stored through putName.
        posicao(LAT + 0.01, LON);
        assertEquals(home.getString(R.string.POI_FORA_DO_MAPA) + "Bar raio", Anfitriao.textoDoDialogo());
        // Confirming reopens Home and clears the stored idPOI; the backend then answers
        // urlSairPista for that pista with an empty array.
        Anfitriao.dialogo().findViewById(R.id.botaoEntendi).performClick();
        assertTrue(Anfitriao.proxima(home) instanceof Home);
        assertNull(ControladorGeral.getInstance().getIdPOI());
        assertEquals("[]", Anfitriao.posta(R.string.urlSairPista, "idUsuario", "" + id, "idPOI", "" + idPOI));
    }

    @Test
    public void oMapaSegueDepoisDePausaERecriacao() throws Exception {
        usuario("Jana");
        // a fix may come before the map is ready
        Location fixo = new Location(LocationManager.GPS_PROVIDER);
        fixo.setLatitude(LAT);
        // A FragmentOne that was never attached receives a fix before any map exists. The test
        // only passes if this call throws nothing.
        new FragmentOne().onLocationChanged(fixo);

        ActivityController<Home> controle = Robolectric.buildActivity(Home.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // After a pause and resume the fragment must still get fixes, so the later fix still moves
        // the camera.
        controle.pause().resume();
        posicao(LAT, LON);
        assertEquals(LAT, mapa(controle.get().fragmentOne, R.id.mapConsulta).getCameraPosition().target.latitude, 1e-9);

        // after a rotation the tabs drive the fragments that are shown
        controle.recreate();
        assertTrue(controle.get().fragmentOne.isAdded());
        controle.get().viewPager.setCurrentItem(1);
        assertTrue(controle.get().fragmentTwo.isAdded());
    }

    @Test
    public void gpsDesligadoPedeParaLigar() throws Exception {
        usuario("Caco");
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With GPS switched off, Home shows the LIGAR_GPS dialog.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.LIGAR_GPS), Anfitriao.textoDoDialogo());
    }

    @Test
    public void pistasDaCidadeMostraAsPistasPerto() throws Exception {
        // Four check-ins around a second city. Two users are in cidade-minha, one is in
        // cidade-outra 0.0003 degree (about 33 m) north, and one is 0.01 degree (about 1.1 km)
        // away. Only the first two places are expected on the map.
        double lat = -22.90, lon = -43.20;
        int id = usuario("Duda");
        int minha = entraNaPista(id, "cidade-minha", lat, lon);
        entraNaPista(Anfitriao.cadastra("aparelho-eva", "Eva"), "cidade-minha", lat, lon);
        int outra = entraNaPista(Anfitriao.cadastra("aparelho-fabi", "Fabi"), "cidade-outra", lat + 0.0003, lon);
        entraNaPista(Anfitriao.cadastra("aparelho-gil", "Gil"), "cidade-longe", lat + 0.01, lon);
        ControladorGeral.getInstance().putIdPOI(minha);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // without a location Home is opened again
        home.viewPager.setCurrentItem(1);
        // Opening the city tab with no stored location sends the user back to Home.
        assertTrue(Anfitriao.proxima(home) instanceof Home);

        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        aqui.setLatitude(lat);
        aqui.setLongitude(lon);
        // The location is stored first, then the tab is left and reopened, so the city tab loads
        // again, now with a position.
        ControladorGeral.getInstance().putMinhaLocalizacao(aqui);
        home.viewPager.setCurrentItem(0);
        home.viewPager.setCurrentItem(1);
        final GoogleMap mapa = mapa(home.fragmentTwo, R.id.mapCidade);
        // Markers arrive after the backend answers, so the test polls until there are exactly two.
        // That is one per nearby place, even though cidade-minha holds two users.
        Anfitriao.espera(() -> mapa.marcadores.size() == 2);
        for (Marker marcador : mapa.marcadores) {
            boolean minhaPista = marcador.getTag().equals(minha);
            assertTrue(minhaPista || marcador.getTag().equals(outra));
            // The user's own pista gets the user icon at full opacity; the other pista gets the
            // general icon at alpha 0.8.
            assertEquals(minhaPista ? R.mipmap.ic_pista_usuario_1_mais : R.mipmap.ic_pista_geral_1, marcador.opcoes.icone.recurso);
            assertEquals(minhaPista ? 1.0f : 0.8f, marcador.opcoes.alpha, 0);
        }
        // Clicking a marker opens the carousel with the idPOI taken from that marker's tag.
        mapa.onMarkerClickListener.onMarkerClick(mapa.marcadores.get(1));
        Intent carrossel = Anfitriao.proxima(home).getIntent();
        assertEquals(mapa.marcadores.get(1).getTag(), carrossel.getIntExtra("idPOI", 0));
    }

    /**
     * Simple class name of the activity Home started next, used to check which screen a menu item
     * opened.
     */
    static String aberta(Home home) throws Exception {
        return Anfitriao.proxima(home).getClass().getSimpleName();
    }

    @Test
    public void menuDaHome() throws Exception {
        int id = usuario("Hugo");
        // The CHAT extra makes Home open on page 2.
        Home home = Robolectric.buildActivity(Home.class, new Intent().putExtra("CHAT", true)).setup().get();
        assertEquals(2, home.viewPager.getCurrentItem());
        // Leaving a pista while in none only shows the SEM_PISTA toast.
        shadowOf(home).clickMenuItem(R.id.action_sair_pista);
        assertEquals(home.getString(R.string.SEM_PISTA), ShadowToast.getTextOfLatestToast());

        // first use of the carousel: its dialog, then the pista is needed
        shadowOf(home).clickMenuItem(R.id.action_carrosel_principal);
        // The first tap on the carousel item shows its explanation. After Entendi, the missing
        // pista still blocks it with SEM_PISTA.
        assertEquals(home.getString(R.string.PRIMEIRO_USO_ICONE_CARROSEL), Anfitriao.textoDoDialogo());
        Anfitriao.dialogo().findViewById(R.id.botaoEntendi).performClick();
        assertEquals(home.getString(R.string.SEM_PISTA), ShadowToast.getTextOfLatestToast());
        int idPOI = entraNaPista(id, "menu", LAT, LON);
        ControladorGeral.getInstance().putIdPOI(idPOI);
        // Once a pista is stored, the same item opens the carousel.
        shadowOf(home).clickMenuItem(R.id.action_carrosel_principal);
        assertEquals("CarroselPrincipal", aberta(home));

        shadowOf(home).clickMenuItem(R.id.action_chats_abertos);
        assertEquals(home.getString(R.string.PRIMEIRO_USO_CHATS_ABERTOS), Anfitriao.textoDoDialogo());
        Anfitriao.dialogo().findViewById(R.id.botaoEntendi).performClick();
        assertEquals("ChatsAbertos", aberta(home));
        // The explanation for open chats appears only on first use; the second tap goes straight
        // to ChatsAbertos.
        shadowOf(home).clickMenuItem(R.id.action_chats_abertos);
        assertEquals("ChatsAbertos", aberta(home));

        shadowOf(home).clickMenuItem(R.id.action_settings);
        assertEquals("AlteraPerfil", aberta(home));
        home.onBackPressed();
        // Back from Home starts Splash.
        assertEquals(Splash.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Leaving the pista reopens Home and clears the stored idPOI.
        shadowOf(home).clickMenuItem(R.id.action_sair_pista);
        assertEquals("Home", aberta(home));
        assertNull(ControladorGeral.getInstance().getIdPOI());
    }

    @Test
    public void sairDoAppApagaAConta() throws Exception {
        int id = usuario("Iara");
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Sets the registered flag in the preferences file named by R.string.versao. The exit must
        // still lead Splash on to MainActivity with this flag set beforehand.
        home.getSharedPreferences(home.getString(R.string.versao), 0).edit().putBoolean("USUARIO_CADASTRADO", true).commit();
        shadowOf(home).clickMenuItem(R.id.action_sair_app);
        Splash splash = (Splash) Anfitriao.proxima(home);
        assertTrue(Anfitriao.proxima(splash) instanceof MainActivity);
        // The account is removed in the background, so the test polls the token's record until it
        // no longer carries this user's id.
        Anfitriao.espera(() -> !Anfitriao.posta(R.string.urlConsultaUsuario, "tokenUsuario",
                FirebaseInstanceId.getInstance().getToken()).contains("\"idUsuario\":" + id + ","));
    }
}
