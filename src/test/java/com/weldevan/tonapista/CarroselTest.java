/*
 * Robolectric tests for the photo carousel screen CarroselPrincipal, run against the server that
 * Anfitriao.servidor starts. Each test creates users with Anfitriao.cadastra and puts them on a
 * pista with HomeTest.entraNaPista. It then stores the user's POI in ControladorGeral before
 * building the screen. Anfitriao.espera drives the main looper until the photos arrive, because
 * the server answers on other threads. The cases cover liking a photo into a chat, an empty pista,
 * a pista of someone else, the offline dialog, resuming after the last photo seen, and paging.
 */
package com.weldevan.tonapista;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CarroselTest {

    /**
     * Passes the POI as the "idPOI" extra and runs setup, which creates, starts and resumes the
     * screen. The controller is returned so that a test can drive later lifecycle steps, as
     * aoPararGuardaAUltimaFotoVista does.
     */
    static ActivityController<CarroselPrincipal> carrossel(int idPOI) {
        return Robolectric.buildActivity(CarroselPrincipal.class, new Intent().putExtra("idPOI", idPOI)).setup();
    }

    static ViewPager fotos(final CarroselPrincipal tela, final int total) throws Exception {
        // The null check lets the wait begin before the screen has set viewPager. A count that
        // never reaches total makes espera fail after its time limit.
        Anfitriao.espera(() -> tela.viewPager != null && tela.viewPager.getAdapter().getCount() == total);
        return tela.viewPager;
    }

    @Test
    public void curtirUmaFotoAbreOChat() throws Exception {
        int eu = HomeTest.usuario("Joca");
        int idPOI = HomeTest.entraNaPista(eu, "carrossel", -10, -40);
        int kika = Anfitriao.cadastra("aparelho-kika", "Kika");
        HomeTest.entraNaPista(kika, "carrossel", -10, -40);
        HomeTest.entraNaPista(Anfitriao.cadastra("aparelho-lia", "Lia"), "carrossel", -10, -40);
        ControladorGeral.getInstance().putIdPOI(idPOI);
        CarroselPrincipal tela = carrossel(idPOI).get();
        // Joca, Kika and Lia all entered the pista, yet 2 photos are expected, because the user's
        // own photo is not in the carousel.
        ViewPager fotos = fotos(tela, 2);

        // first visit: the two tutorial dialogs
        Anfitriao.dialogo().findViewById(R.id.botaoEntendiCarrosel).performClick();
        assertEquals(tela.getString(R.string.PRIMEIRO_USO_FOTO_TELA_CHEIA), Anfitriao.textoDoDialogo());
        Anfitriao.dialogo().findViewById(R.id.botaoEntendi).performClick();

        // Page 0 holds Kika's photo, since she entered before Lia. A click asks for confirmation
        // with FOTO_CLICADA, and only the yes button starts the chat.
        fotos.getChildAt(0).performClick();
        assertEquals(tela.getString(R.string.FOTO_CLICADA), Anfitriao.textoDaConfirmacao());
        Anfitriao.dialogo().findViewById(R.id.botaoSim).performClick();
        Intent chat = Anfitriao.proxima(tela).getIntent();
        assertEquals(kika, chat.getIntExtra("idUsuario", 0));
        assertEquals("Kika", chat.getStringExtra("txtApelido"));
        // Kika likes back: a match, in both users' "Seus Chats"
        Anfitriao.espera(() -> new JSONArray(Anfitriao.posta(R.string.urlAtualizaCombinacao, "idUsuario1", "" + kika,
                "idUsuario2", "" + eu, "tokenUsuario1", "", "tokenUsuario2", "", "txtApelido", "Kika")).getJSONObject(0).getBoolean("combinacao"));
        // The wait keeps posting Kika's like until the server reports a match, because Joca's like
        // travels on another thread. Only after the match does Joca's chat list with temMatch 1
        // start with Kika.
        assertEquals(kika, new JSONArray(Anfitriao.posta(R.string.urlConsultaChats, "idUsuario", "" + eu, "temMatch", "1")).getJSONObject(0).getInt("idUsuario"));
    }

    @Test
    public void pistaVaziaEPistaDeOutro() throws Exception {
        int eu = HomeTest.usuario("Leo");
        int minha = HomeTest.entraNaPista(eu, "vazia", -11, -40);
        int outra = HomeTest.entraNaPista(Anfitriao.cadastra("aparelho-mel", "Mel"), "de-outro", -12, -40);
        ControladorGeral.getInstance().putIdPOI(minha);
        // Marks the carousel tutorial as learned in the preferences file named by R.string.versao,
        // so no tutorial dialog appears ahead of the empty-pista dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getString(R.string.versao), 0).edit().putBoolean("APRENDEU_CARROSEL", true).commit();

        CarroselPrincipal tela = carrossel(minha).get();
        // Leo is alone on "vazia", so the screen shows POI_VAZIA, and confirming it sends the user
        // back to Home.
        assertEquals(tela.getString(R.string.POI_VAZIA), Anfitriao.textoDoDialogo());
        Anfitriao.dialogo().findViewById(R.id.botaoEntendi).performClick();
        assertTrue(Anfitriao.proxima(tela) instanceof Home);

        tela = carrossel(outra).get();
        // Leo's stored POI is minha while this screen shows outra, so clicking Mel's photo shows
        // USUARIO_DE_OUTRA_PISTA instead of the like confirmation.
        fotos(tela, 1).getChildAt(0).performClick();
        assertEquals(tela.getString(R.string.USUARIO_DE_OUTRA_PISTA), Anfitriao.textoDoDialogo());
        Anfitriao.dialogo().dismiss();

        // the server is down: the user is told
        Anfitriao.servidor().foraDoAr = true;
        tela = carrossel(outra).get();
        assertEquals(tela.getString(R.string.ERRO_CONEXAO), Anfitriao.textoDoDialogo());
        // Here the connection error comes as a dialog, not as the toast that the form screens use,
        // and the progress overlay must be hidden again.
        assertEquals(View.GONE, tela.findViewById(R.id.progress_overlay).getVisibility());
    }

    @Test
    public void aoPararGuardaAUltimaFotoVista() throws Exception {
        int eu = HomeTest.usuario("Nina");
        int idPOI = HomeTest.entraNaPista(eu, "ultima", -13, -40);
        HomeTest.entraNaPista(Anfitriao.cadastra("aparelho-otto", "Otto"), "ultima", -13, -40);
        int pedro = Anfitriao.cadastra("aparelho-pedro", "Pedro");
        HomeTest.entraNaPista(pedro, "ultima", -13, -40);
        ControladorGeral.getInstance().putIdPOI(idPOI);
        ActivityController<CarroselPrincipal> controle = carrossel(idPOI);
        fotos(controle.get(), 2);
        // Otto and Pedro give 2 photos, and stopping the screen is what records the last photo
        // seen.
        controle.pause().stop();
        // The wait ends once the server's list for Nina holds a single user even when asked from
        // the earliest date, which shows that the stop has been recorded.
        Anfitriao.espera(() -> new JSONArray(Anfitriao.posta(R.string.urlConsultaUsuariosPOI, "idUsuario", "" + eu, "idPOI", "" + idPOI,
                "totalImagensPorPagina", "10", "dtUltimaFoto", "1900-01-01 00:00:00.000000")).length() == 1);
        // the next load starts after the photo seen last
        assertEquals(pedro, fotos(carrossel(idPOI).get(), 1).getChildAt(0).getTag(R.id.idUsuario));
    }

    @Test
    public void paginaAsFotos() throws Exception {
        int eu = HomeTest.usuario("Quele");
        int idPOI = HomeTest.entraNaPista(eu, "paginas", -14, -40);
        // Eleven other users, P1 to P11, enter the pista. That is one more than the page of 10
        // awaited below, so P11 is left for the next page.
        for (int i = 1; i <= 11; i++) HomeTest.entraNaPista(Anfitriao.cadastra("aparelho-p" + i, "P" + i), "paginas", -14, -40);
        ControladorGeral.getInstance().putIdPOI(idPOI);
        CarroselPrincipal tela = carrossel(idPOI).get();
        ViewPager fotos = fotos(tela, 10);
        // swiping back drops a page ahead, which loads nothing
        for (int pagina : new int[]{1, 2, 3, 4, 3}) {
            fotos.setCurrentItem(pagina, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Moving from page 4 back to 3 starts no new screen.
        assertNull(shadowOf(tela).getNextStartedActivity());
        // Stepping through pages 1 to 9 reaches index 9, the tenth and last photo of the page.
        // Arriving there starts a new CarroselPrincipal for the next page.
        for (int pagina = 1; pagina <= 9; pagina++) {
            fotos.setCurrentItem(pagina, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the last photo of the page loads the next page, after it
        CarroselPrincipal proxima = (CarroselPrincipal) Anfitriao.proxima(tela);
        // The next screen holds one photo, P11, the only user after the first ten.
        assertEquals("P11", fotos(proxima, 1).getChildAt(0).getTag(R.id.txtApelido));
    }
}
