/* Stand-in for the image cropper library (not served): only the members the app calls. */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Asks for an image (ACTION_GET_CONTENT, image/*), crops it centred to the aspect ratio, scales it to
 * the requested size, writes a JPEG at the requested quality and returns RESULT_OK with that file's Uri.
 */
public class CropImageActivity extends Activity {

    private static final int ESCOLHER_IMAGEM = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getCharSequenceExtra("titulo"));
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), ESCOLHER_IMAGEM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent opcoes = getIntent();
        try {
            if (resultCode != RESULT_OK || data == null || data.getData() == null) throw new IllegalStateException("sem imagem");
            InputStream entrada = getContentResolver().openInputStream(data.getData());
            Bitmap original = BitmapFactory.decodeStream(entrada);
            entrada.close();

            // Corte central na proporção pedida
            int largura = original.getWidth(), altura = original.getHeight();
            int px = opcoes.getIntExtra("proporcaoX", 1), py = opcoes.getIntExtra("proporcaoY", 1);
            int corteL = Math.min(largura, altura * px / py), corteA = Math.min(altura, corteL * py / px);
            Bitmap recorte = Bitmap.createBitmap(original, (largura - corteL) / 2, (altura - corteA) / 2, corteL, corteA);
            Bitmap saida = Bitmap.createScaledBitmap(recorte,
                    opcoes.getIntExtra("largura", corteL), opcoes.getIntExtra("altura", corteA), true);

            File arquivo = new File(getCacheDir(), "recorte_" + System.currentTimeMillis() + ".jpg");
            OutputStream gravacao = new FileOutputStream(arquivo);
            saida.compress(Bitmap.CompressFormat.JPEG, opcoes.getIntExtra("qualidade", 90), gravacao);
            gravacao.close();
            setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULTADO, Uri.fromFile(arquivo)));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
