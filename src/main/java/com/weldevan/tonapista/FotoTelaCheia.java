/*
 * Full-screen viewer for one user's photo. The URL is the photo base address from resources plus
 * the "idUsuario" string extra plus ".JPEG". Picasso loads the image into the view, and tapping
 * the image closes the screen.
 */
package com.weldevan.tonapista;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class FotoTelaCheia extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_foto_tela_cheia);

        //region VARIAVEIS PARA CARREGAR IMAGEM NO PERFIL:

        Intent in = getIntent();
        // If the extra is absent, the null id is appended as the text "null". With id "42", the
        // URL ends in "42.JPEG".
        String caminhoFoto = "" ;
        String id = in.getStringExtra("idUsuario");
        caminhoFoto += getString(R.string.urlFotos);
        caminhoFoto += id + ".JPEG";

        final ImageView mImageView = findViewById(R.id.foto_tela_cheia);

        //endregion

        //region CARREGA IMAGEM COM PICASSO:

        Picasso.get()
                .load(caminhoFoto)
                .fit()
                .centerCrop()
                .into(mImageView);

        //endregion

        //region OUVINTE DE CLIQUE PARA FECHAR TELA CHEIA:

        mImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Tapping anywhere on the image finishes this activity and returns to the screen
                // that opened it.
                FotoTelaCheia.this.finish();

            }

        });

        //endregion

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

}
