package com.weldevan.tonapista;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;

import servidor.Servidor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The host's part, as a device gives it: the backend stand-in, Picasso's provider, the main looper, the next screen. */
class Anfitriao {

    private static boolean provedorCriado;

    static Servidor servidor() throws Exception {
        int porta = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.urlControarVersoes)).getPort();
        Servidor servidor = Servidor.inicia(porta);
        servidor.foraDoAr = false;
        Robolectric.setupContentProvider(MediaDoAparelho.class, MediaStore.AUTHORITY);
        if (!provedorCriado) {
            Robolectric.setupContentProvider(PicassoProvider.class);
            provedorCriado = true;
        }
        return servidor;
    }

    /** A POST to one of the app's urls, as another device of the app would send it; the JSON answer. */
    static String posta(int url, String... campos) throws Exception {
        StringBuilder corpo = new StringBuilder();
        for (int i = 0; i < campos.length; i += 2) {
            corpo.append(i == 0 ? "" : "&").append(campos[i]).append('=').append(URLEncoder.encode(campos[i + 1], "UTF-8"));
        }
        HttpURLConnection conexao = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(url)).openConnection();
        conexao.setDoOutput(true);
        conexao.getOutputStream().write(corpo.toString().getBytes("UTF-8"));
        Scanner leitor = new Scanner(conexao.getInputStream(), "UTF-8").useDelimiter("\\A");
        return leitor.hasNext() ? leitor.next() : "";
    }

    /** Registers another user through the backend; its id. */
    static int cadastra(String token, String apelido) throws Exception {
        String resposta = posta(R.string.urlInsereUsuario, "tokenUsuario", token, "txtApelido", apelido, "idIdade", "2",
                "idSexo", "1", "idPreSexual", "2", "idPreIdade1", "0", "idPreIdade2", "1", "idPreIdade3", "0",
                "idPreIdade4", "0", "idPreIdade5", "0", "blobFoto", "");
        return new JSONArray(resposta).getJSONObject(0).getInt("idUsuario");
    }

    /** Waits for the toast that tells the user the server could not be reached. */
    static void esperaErro() throws Exception {
        espera(() -> RuntimeEnvironment.getApplication().getString(R.string.ERRO_CONEXAO).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The user sends the screen's form while the server is down: told, and free to send again. */
    static void enviaSemServidor(Activity tela) throws Exception {
        servidor().foraDoAr = true;
        tela.findViewById(R.id.home_btn).performClick();
        esperaErro();
        assertEquals(View.GONE, tela.findViewById(R.id.progress_overlay).getVisibility());
        servidor().foraDoAr = false;
    }

    static Dialog dialogo() throws Exception {
        Anfitriao.espera(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static String textoDoDialogo() throws Exception {
        return ((TextView) dialogo().findViewById(R.id.mensagemDialogo)).getText().toString();
    }

    static String textoDaConfirmacao() throws Exception {
        return ((TextView) dialogo().findViewById(R.id.mensagemDialogoConfirmacao)).getText().toString();
    }

    /** The user answers the screen's permission request: all granted or all denied. */
    static void respondePermissoes(Activity tela, ShadowActivity.PermissionsRequest pedido, int resposta) {
        if (resposta == PackageManager.PERMISSION_GRANTED) {
            shadowOf(tela.getApplication()).grantPermissions(pedido.requestedPermissions);
        }
        int[] respostas = new int[pedido.requestedPermissions.length];
        Arrays.fill(respostas, resposta);
        tela.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, respostas);
    }

    /** Runs the main looper until the condition holds (the backend answers on other threads). */
    static void espera(Callable<Boolean> condicao) throws Exception {
        espera(condicao, 10000);
    }

    static void espera(Callable<Boolean> condicao, long milissegundos) throws Exception {
        long limite = System.currentTimeMillis() + milissegundos;
        while (!condicao.call()) {
            if (System.currentTimeMillis() > limite) throw new AssertionError("esperou demais");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Waits for the screen to start another and opens it. */
    static Activity proxima(final Activity tela) throws Exception {
        final Intent[] proxima = new Intent[1];
        espera(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                proxima[0] = shadowOf(tela).getNextStartedActivity();
                // a permission request goes to the system's installer, not to a screen of the app
                return proxima[0] != null && proxima[0].getComponent() != null;
            }
        });
        return abre(proxima[0]);
    }

    /** The user picks a photo in the cropper that the screen opened: an 800x600 image from the gallery. */
    static void escolheFoto(Activity tela, int cor) throws Exception {
        ShadowActivity.IntentForResult pedido = shadowOf(tela).getNextStartedActivityForResult();
        shadowOf(tela).clearNextStartedActivities();
        Activity cortador = Robolectric.buildActivity(CropImageActivity.class, pedido.intent).setup().get();
        ShadowActivity.IntentForResult galeria = shadowOf(cortador).getNextStartedActivityForResult();
        File imagem = new File(tela.getCacheDir(), "galeria.png");
        FileOutputStream saida = new FileOutputStream(imagem);
        imagem(cor).compress(Bitmap.CompressFormat.PNG, 100, saida);
        saida.close();
        shadowOf(cortador).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imagem)));
        shadowOf(tela).receiveResult(pedido.intent, shadowOf(cortador).getResultCode(), shadowOf(cortador).getResultIntent());
    }

    static Bitmap imagem(int cor) {
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(cor);
        return bitmap;
    }

    static String pngBase64() {
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        imagem(0xFF00FF00).compress(Bitmap.CompressFormat.PNG, 100, saida);
        return Base64.encodeToString(saida.toByteArray(), Base64.DEFAULT);
    }

    @SuppressWarnings("unchecked")
    static Activity abre(Intent intencao) throws Exception {
        Class<? extends Activity> classe = (Class<? extends Activity>) Class.forName(intencao.getComponent().getClassName());
        return Robolectric.buildActivity(classe, intencao).setup().get();
    }
}
