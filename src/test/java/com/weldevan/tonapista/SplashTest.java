/*
 * Tests for Splash, the first screen. Each test gets the local backend from Anfitriao.servidor()
 * and sets what that screen will meet: the server's reported version, whether it answers at all
 * (foraDoAr), the USUARIO_CADASTRADO flag in the preferences, and the answers to permission
 * requests. Then it builds a fresh Splash and checks which screen it opens next, which dialog text
 * it shows, or what ControladorGeral holds afterwards. Anfitriao.espera and its helpers run the
 * main looper, because the backend answers on other threads.
 */
package com.weldevan.tonapista;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import servidor.Servidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void semCadastroVaiParaOCadastro() throws Exception {
        // No USUARIO_CADASTRADO flag is written here, so Splash is expected to open MainActivity
        // next.
        Anfitriao.servidor();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertTrue(Anfitriao.proxima(splash) instanceof MainActivity);
    }

    @Test
    public void versaoAntigaBloqueiaOApp() throws Exception {
        Servidor servidor = Anfitriao.servidor();
        // The server now reports 1.1 as its current version, which the test expects Splash to
        // treat as newer than the installed app.
        servidor.versaoAtual = "1.1";
        try {
            Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
            assertEquals(splash.getString(R.string.NOVA_VERSAO), Anfitriao.textoDoDialogo());
            Anfitriao.dialogo().findViewById(R.id.botaoEntendi).performClick();
            assertTrue(splash.isFinishing());
        } finally {
            // Restored in finally, so the server's version is set back even when an assertion
            // above fails.
            servidor.versaoAtual = "1.0";
        }
    }

    @Test
    public void semServidorAvisaEFecha() throws Exception {
        Servidor servidor = Anfitriao.servidor();
        // With the server down, the version check itself fails; pressing the dialog's button must
        // finish Splash.
        servidor.foraDoAr = true;
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals(splash.getString(R.string.ERRO_CONEXAO), Anfitriao.textoDoDialogo());
        Anfitriao.dialogo().findViewById(R.id.botaoEntendi).performClick();
        assertTrue(splash.isFinishing());

        // the version check passes, then the user's lookup fails
        servidor.foraDoAr = false;
        Context app = RuntimeEnvironment.getApplication();
        // The flag marks the user as registered, so Splash goes past the version check to the
        // user's lookup. commit() writes at once, before the next Splash is built.
        app.getSharedPreferences(app.getString(R.string.versao), 0).edit().putBoolean("USUARIO_CADASTRADO", true).commit();
        // Granting every permission up front keeps this Splash from stopping at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_NETWORK_STATE);
        final Splash tela = Robolectric.buildActivity(Splash.class).setup().get();
        // The test takes a started service as the sign that the version check has passed. Only
        // then does it take the server down, so the lookup that follows is what fails.
        Anfitriao.espera(() -> shadowOf(tela).getNextStartedService() != null);
        servidor.foraDoAr = true;
        assertEquals(splash.getString(R.string.ERRO_CONEXAO), Anfitriao.textoDoDialogo());
        Anfitriao.dialogo().findViewById(R.id.botaoEntendi).performClick();
        assertTrue(tela.isFinishing());
    }

    @Test
    public void cadastradoPedePermissoesEAbreHomeComSuaPista() throws Exception {
        Anfitriao.servidor();
        // The user is registered under the same token the app reads from FirebaseInstanceId, so
        // the app's lookup finds Bia.
        int id = Anfitriao.cadastra(FirebaseInstanceId.getInstance().getToken(), "Bia");
        // A place is saved for Bia. Its idPOI and name are compared later with what
        // ControladorGeral loaded.
        int idPOI = new JSONArray(Anfitriao.posta(R.string.urlAtualizaPOIUsuario, "idUsuario", "" + id,
                "placeId", "lugar-splash", "latitude", "-23.5", "longitude", "-46.6", "name", "Bar da Bia")).getJSONObject(0).getInt("idPOI");
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(app.getString(R.string.versao), 0).edit().putBoolean("USUARIO_CADASTRADO", true).commit();
        final Splash tela = Robolectric.buildActivity(Splash.class).setup().get();
        // Permissions were not granted in this test, so Splash asks for them; the test waits for
        // that request.
        Anfitriao.espera(() -> shadowOf(tela).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest pedido = shadowOf(tela).getLastRequestedPermission();

        // Denying the request first must show the PERMISSOES dialog. The same request is then
        // answered again with a grant.
        Anfitriao.respondePermissoes(tela, pedido, PackageManager.PERMISSION_DENIED);
        assertEquals(tela.getString(R.string.PERMISSOES), Anfitriao.textoDoDialogo());

        Anfitriao.respondePermissoes(tela, pedido, PackageManager.PERMISSION_GRANTED);
        // After the grant, Splash starts a new Splash, and that one opens Home once the user's
        // data is loaded.
        Activity novaSplash = Anfitriao.proxima(tela);
        assertTrue(novaSplash instanceof Splash);
        assertTrue(Anfitriao.proxima(novaSplash) instanceof Home);
        assertEquals(id, (int) ControladorGeral.getInstance().getMeuId());
        assertEquals(idPOI, (int) ControladorGeral.getInstance().getIdPOI());
        assertEquals("Bar da Bia", ControladorGeral.getInstance().getName());
    }
}
