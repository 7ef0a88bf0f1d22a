/*
 * Robolectric tests of the registration screen, MainActivity, against the backend from
 * Anfitriao.servidor. One test fills the whole form, including a photo chosen through the cropper,
 * and first sends while the server is down. It then checks the user record, the state left in
 * ControladorGeral, the registered flag in preferences and the stored photo. The other test starts
 * from an empty form and fills one field per send, expecting each toast to name the next missing
 * field. The shared helpers preenche and escolhe idle the looper after spinner changes so
 * selection callbacks run in order.
 */
package com.weldevan.tonapista;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;
import java.io.InputStream;
import java.net.URL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Fills the form as a user does; the photo through the cropper. */
    static void preenche(android.app.Activity tela) throws Exception {
        // The photo tap comes first, and escolheFoto then supplies a blue image to the screen.
        tela.findViewById(R.id.foto).performClick();
        Anfitriao.escolheFoto(tela, Color.BLUE);
        ((EditText) tela.findViewById(R.id.txtApelido)).setText("Caio");
        // Age position 3, sex 1 and preference 2, plus checkBox40 below. cadastraComFotoEAbreHome
        // reads these back as idIdade 3, idPreSexual 2 and idPreIdade4 1.
        escolhe(tela, R.id.idade, 3);
        escolhe(tela, R.id.sexo, 1);
        escolhe(tela, R.id.preSexual, 2);
        ((CheckBox) tela.findViewById(R.id.checkBox40)).setChecked(true);
    }

    @Test
    public void cadastraComFotoEAbreHome() throws Exception {
        Anfitriao.servidor();
        MainActivity tela = Robolectric.buildActivity(MainActivity.class).setup().get();
        preenche(tela);

        // a second tap on the photo shows its preview; "manter" closes it
        tela.findViewById(R.id.foto).performClick();
        // Once a photo exists, a tap shows the preview overlay. botaoManter hides it with GONE,
        // not INVISIBLE.
        View previa = tela.findViewById(R.id.foto_overlay);
        assertEquals(View.VISIBLE, previa.getVisibility());
        tela.findViewById(R.id.botaoManter).performClick();
        assertEquals(View.GONE, previa.getVisibility());

        // the server is down: the user is told and may send again
        Anfitriao.enviaSemServidor(tela);

        // Two taps in a row still register only once: the next cadastra below receives idUsuario +
        // 1.
        tela.findViewById(R.id.home_btn).performClick();
        tela.findViewById(R.id.home_btn).performClick();
        assertTrue(Anfitriao.proxima(tela) instanceof Home);
        JSONObject usuario = new JSONArray(Anfitriao.posta(R.string.urlConsultaUsuario, "tokenUsuario", FirebaseInstanceId.getInstance().getToken())).getJSONObject(0);
        assertEquals("Caio", usuario.getString("txtApelido"));
        assertEquals(3, usuario.getInt("idIdade"));
        assertEquals(1, usuario.getInt("idPreIdade4"));
        // The new id and choices are left in ControladorGeral, and no pista is set yet.
        assertEquals(usuario.getInt("idUsuario"), (int) ControladorGeral.getInstance().getMeuId());
        assertEquals(2, (int) ControladorGeral.idPreSexual);
        assertNull(ControladorGeral.getInstance().getIdPOI());
        assertTrue(tela.getSharedPreferences(tela.getString(R.string.versao), 0).getBoolean("USUARIO_CADASTRADO", false));
        // sent once: the next user gets the next id
        assertEquals(usuario.getInt("idUsuario") + 1, Anfitriao.cadastra("outro-aparelho", "Dani"));
        // the photo is served as the user's JPEG
        InputStream foto = new URL(tela.getString(R.string.urlFotos) + usuario.getInt("idUsuario") + ".JPEG").openStream();
        // Bytes 0xFF 0xD8 begin every JPEG file, so the photo is stored as JPEG.
        assertEquals(0xFF, foto.read());
        assertEquals(0xD8, foto.read());
    }

    @Test
    public void cadaCampoQueFaltaTemSeuAviso() throws Exception {
        Anfitriao.servidor();
        MainActivity tela = Robolectric.buildActivity(MainActivity.class).setup().get();
        View enviar = tela.findViewById(R.id.home_btn);
        // The checks run in form order: photo, nickname, age, sex, preference, then age ranges.
        // Each toast names only the first field still missing.
        enviar.performClick();
        assertEquals("Insira sua FOTO!", ShadowToast.getTextOfLatestToast());
        tela.findViewById(R.id.foto).performClick();
        Anfitriao.escolheFoto(tela, Color.RED);
        enviar.performClick();
        assertEquals("Preencha seu APELIDO!", ShadowToast.getTextOfLatestToast());
        ((EditText) tela.findViewById(R.id.txtApelido)).setText("Caio");
        enviar.performClick();
        assertEquals("Escolha sua IDADE!", ShadowToast.getTextOfLatestToast());
        escolhe(tela, R.id.idade, 1);
        enviar.performClick();
        assertEquals("Escolha seu SEXO!", ShadowToast.getTextOfLatestToast());
        escolhe(tela, R.id.sexo, 2);
        enviar.performClick();
        assertEquals("Escolha sua PREFERÊNCIA SEXUAL!", ShadowToast.getTextOfLatestToast());
        escolhe(tela, R.id.preSexual, 3);
        enviar.performClick();
        assertEquals("Marque pelo menos uma FAIXA ETÁRIA que quer encontrar!", ShadowToast.getTextOfLatestToast());
    }

    static void escolhe(android.app.Activity tela, int spinner, int posicao) {
        ((Spinner) tela.findViewById(spinner)).setSelection(posicao);
        // Idling lets the spinner's selection callback run before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
