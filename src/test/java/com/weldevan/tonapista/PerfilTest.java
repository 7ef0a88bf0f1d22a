/*
 * Robolectric tests of profile editing in AlteraPerfil, of PainelDeControle choosing between
 * registering and looking a user up, of the Teste screen that uploads a camera photo, and of two
 * small utilities. cadastrado reads this device's user record by its Firebase token, and foto
 * opens an id's photo URL so its content type and bytes can be checked. perfilPreenchido wipes the
 * static profile choices, as a fresh process would. It then walks PainelDeControle, Home and
 * AlteraPerfil and asserts that the form shows the values from the extras.
 */
package com.weldevan.tonapista;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.firebase.iid.FirebaseInstanceId;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PerfilTest {

    static JSONObject cadastrado() throws Exception {
        return new JSONArray(Anfitriao.posta(R.string.urlConsultaUsuario, "tokenUsuario", FirebaseInstanceId.getInstance().getToken())).getJSONObject(0);
    }

    /**
     * The URL always ends in .JPEG. The content type the server reports tells which format is
     * actually stored, image/png after a PNG upload.
     */
    static URLConnection foto(int id) throws Exception {
        URLConnection conexao = new URL(RuntimeEnvironment.getApplication().getString(R.string.urlFotos) + id + ".JPEG").openConnection();
        conexao.connect();
        return conexao;
    }

    @Test
    public void alteraPerfil() throws Exception {
        int eu = HomeTest.usuario("Gabi");
        // no photo to preview yet: the tap opens the cropper
        AlteraPerfil semFoto = Robolectric.buildActivity(AlteraPerfil.class).setup().get();
        // With no photo yet, the tap opens CropImageActivity directly.
        semFoto.findViewById(R.id.foto).performClick();
        assertEquals(CropImageActivity.class.getName(), shadowOf(semFoto).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Uploading a PNG for this user gives the next AlteraPerfil a photo to load and preview.
        Anfitriao.posta(R.string.urlEnviarFoto, "idUsuario", "" + eu, "mimeFoto", "image/png", "blobFoto", Anfitriao.pngBase64());
        final AlteraPerfil tela = Robolectric.buildActivity(AlteraPerfil.class).setup().get();
        EditText apelido = tela.findViewById(R.id.txtApelido);
        assertEquals("Gabi", apelido.getText().toString());
        // These values come from HomeTest.usuario: idIdade 2 shows as position 2, and idPreIdade2
        // = 1 shows as checkBox20 ticked.
        assertEquals(2, ((Spinner) tela.findViewById(R.id.idade)).getSelectedItemPosition());
        assertTrue(((CheckBox) tela.findViewById(R.id.checkBox20)).isChecked());
        // The photo loads in the background, so the test polls until the ImageView has a drawable.
        Anfitriao.espera(() -> ((ImageView) tela.findViewById(R.id.foto)).getDrawable() != null);

        tela.findViewById(R.id.foto).performClick();
        assertEquals(View.VISIBLE, tela.findViewById(R.id.foto_overlay).getVisibility());
        // From the preview, botaoAlterar goes on to the cropper, which escolheFoto answers with a
        // yellow image.
        tela.findViewById(R.id.botaoAlterar).performClick();
        Anfitriao.escolheFoto(tela, Color.YELLOW);

        apelido.setText("");
        tela.findViewById(R.id.home_btn).performClick();
        assertEquals("Preencha seu APELIDO!", ShadowToast.getTextOfLatestToast());
        apelido.setText("Gabi Nova");
        // After a send that meets the server down, the next tap saves the profile and returns to
        // Home.
        Anfitriao.enviaSemServidor(tela);
        tela.findViewById(R.id.home_btn).performClick();
        assertTrue(Anfitriao.proxima(tela) instanceof Home);
        assertEquals("Gabi Nova", ControladorGeral.getInstance().getMeuApelido());
        // The id stays the same, the nickname changes, and the new photo is served as JPEG even
        // though the previous one was PNG.
        assertEquals(eu, cadastrado().getInt("idUsuario"));
        assertEquals("Gabi Nova", cadastrado().getString("txtApelido"));
        assertEquals("image/jpeg", foto(eu).getContentType());
    }

    /** A fresh process holds no choices; Home's "Alterar perfil" must show the panel's. */
    static void perfilPreenchido(Intent extras) throws Exception {
        // Nulls every static choice, so the form can show only what PainelDeControle loads.
        ControladorGeral.idIdade = ControladorGeral.idSexo = ControladorGeral.idPreSexual = null;
        ControladorGeral.idPreIdade1 = ControladorGeral.idPreIdade2 = ControladorGeral.idPreIdade3 = ControladorGeral.idPreIdade4 = ControladorGeral.idPreIdade5 = null;
        // Here PainelDeControle forwards straight to Home, and Home's settings item opens
        // AlteraPerfil.
        Home home = (Home) Anfitriao.proxima(Robolectric.buildActivity(PainelDeControle.class, extras).setup().get());
        shadowOf(home).clickMenuItem(R.id.action_settings);
        AlteraPerfil tela = (AlteraPerfil) Anfitriao.proxima(home);
        assertEquals("Hele", ((EditText) tela.findViewById(R.id.txtApelido)).getText().toString());
        // Extras idIdade "1", idSexo "2" and idPreSexual "1" become spinner positions 1, 2 and 1,
        // and idPreIdade3 "1" ticks checkBox30.
        assertEquals(1, ((Spinner) tela.findViewById(R.id.idade)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) tela.findViewById(R.id.sexo)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) tela.findViewById(R.id.preSexual)).getSelectedItemPosition());
        assertTrue(((CheckBox) tela.findViewById(R.id.checkBox30)).isChecked());
        assertFalse(((CheckBox) tela.findViewById(R.id.checkBox20)).isChecked());
    }

    @Test
    public void painelDeControleCadastraOuConsulta() throws Exception {
        Anfitriao.servidor();
        // a token that no user has opens the registration
        String resposta;
        // Deletes each record for this token until the lookup answers "[]". PainelDeControle then
        // sees an unknown device and opens MainActivity.
        while (!(resposta = Anfitriao.posta(R.string.urlConsultaUsuario, "tokenUsuario", FirebaseInstanceId.getInstance().getToken())).equals("[]")) {
            Anfitriao.posta(R.string.urlExcluiUsuario, "idUsuario", "" + new JSONArray(resposta).getJSONObject(0).getInt("idUsuario"));
        }
        assertTrue(Anfitriao.proxima(Robolectric.buildActivity(PainelDeControle.class).setup().get()) instanceof MainActivity);
        Intent extras = new Intent().putExtra("NOVO_USUARIO", true).putExtra("txtApelido", "Hele").putExtra("idIdade", "1")
                .putExtra("idSexo", "2").putExtra("idPreSexual", "1").putExtra("blobFoto", Anfitriao.pngBase64());
        // Only idPreIdade3 is "1"; the other four are "0".
        for (int i = 1; i <= 5; i++) extras.putExtra("idPreIdade" + i, i == 3 ? "1" : "0");
        // NOVO_USUARIO registers with these extras, so idPreIdade1 comes back as 0 and the new id
        // ends up in ControladorGeral.
        perfilPreenchido(extras);
        JSONObject usuario = cadastrado();
        assertEquals(0, usuario.getInt("idPreIdade1"));
        assertEquals(usuario.getInt("idUsuario"), (int) ControladorGeral.getInstance().getMeuId());

        ControladorGeral.getInstance().putMeuId(null);
        // Without NOVO_USUARIO and with no stored id, the panel looks the user up by token and
        // restores the same id and profile.
        perfilPreenchido(new Intent());
        assertEquals(usuario.getInt("idUsuario"), (int) ControladorGeral.getInstance().getMeuId());

        // the server is down: each branch tells so and closes the blank screen
        Anfitriao.servidor().foraDoAr = true;
        // Both branches, registration and lookup, run with the server down; each must report the
        // error and finish the panel.
        for (Intent intencao : new Intent[]{extras, new Intent()}) {
            ShadowToast.reset();
            PainelDeControle painel = Robolectric.buildActivity(PainelDeControle.class, intencao).setup().get();
            Anfitriao.esperaErro();
            assertTrue(painel.isFinishing());
        }
    }

    @Test
    public void testeEnviaFotoDaCamera() throws Exception {
        int eu = HomeTest.usuario("Ivo");
        Teste tela = Robolectric.buildActivity(Teste.class).setup().get();
        tela.findViewById(R.id.btTakePhoto).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(tela).getNextStartedActivityForResult();
        // The test writes a cyan PNG to img.png in external storage, where Teste reads its camera
        // result, before returning RESULT_OK.
        FileOutputStream saida = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "img.png"));
        Anfitriao.imagem(Color.CYAN).compress(Bitmap.CompressFormat.PNG, 100, saida);
        saida.close();
        shadowOf(tela).receiveResult(camera.intent, Teste.RESULT_OK, null);
        Bitmap mostrada = ((BitmapDrawable) ((ImageView) tela.findViewById(R.id.imageView)).getDrawable()).getBitmap();
        // The bitmap shown on screen is 300 pixels wide.
        assertEquals(300, mostrada.getWidth());

        tela.findViewById(R.id.btSend).performClick();
        // The upload runs in the background, so the test polls until the server serves image/png.
        // It then checks the PNG signature bytes 0x89 and 'P'.
        Anfitriao.espera(() -> "image/png".equals(foto(eu).getContentType()));
        InputStream png = foto(eu).getInputStream();
        assertEquals(0x89, png.read());
        assertEquals('P', png.read());
    }

    @Test
    public void statusDoAppEOuvinteDeMensagens() {
        // The app status starts false and then reads back the value atualizaStatusAPP stored.
        assertFalse(Util.recebeStatusAPP(RuntimeEnvironment.getApplication()));
        Util.atualizaStatusAPP(RuntimeEnvironment.getApplication(), true);
        assertTrue(Util.recebeStatusAPP(RuntimeEnvironment.getApplication()));

        final int[] avisos = new int[1];
        FirebaseMessagingServiceControlador servico = Robolectric.setupService(FirebaseMessagingServiceControlador.class);
        servico.setOnMessageListener(() -> avisos[0]++);
        servico.setOnMessageListener(null);
        servico.onNewMessage();
        assertEquals(1, avisos[0]);
    }
}
