/*
 * Lets the user take a photo with the camera or pick one from the gallery, loads it into the
 * Imagem held in foto, shows it and can post it to the server. Both pickers start another
 * activity, and the picture comes back in onActivityResult, which fills foto. sendData then reads
 * the mime type and the base64 text from foto, so it sends whatever foto holds at that moment.
 */
package com.weldevan.tonapista;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import foto.Imagem;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class Teste extends AppCompatActivity {


    /**
     * Request codes that let onActivityResult tell a camera result from a gallery result.
     */
    private static final int IMG_CAM = 1;
    private static final int IMG_SDCARD = 2;
    private ImageView imageView;
    private Button btTakePhoto;
    private Button btSdcardPhoto;
    private Button btSend;
    /**
     * One Imagem serves the whole life of the activity. Each new photo is loaded into this same
     * object, and sendData reads from it.
     */
    private Imagem foto;
    private JsonArrayRequestCustom jsonArrayReq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teste);

        foto = new Imagem();
        imageView = findViewById(R.id.imageView);
        btTakePhoto = findViewById(R.id.btTakePhoto);
        btSdcardPhoto = findViewById(R.id.btSdcardPhoto);
        btSend = findViewById(R.id.btSend);
    }

    public void callIntentImgCam(View view) {
        // The camera writes its image to this fixed file in external storage. onActivityResult
        // reads the same path, so both places must name the same file.
        File photo = new File(Environment.getExternalStorageDirectory(), "img.png");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(intent, IMG_CAM);
    }

    public void callIntentImgSDCard(View view) {
        Intent sdcard = new Intent(Intent.ACTION_PICK);
        sdcard.setType("image/*");
        // The chooser wraps the pick intent, and the result still arrives under IMG_SDCARD.
        startActivityForResult(Intent.createChooser(sdcard, "Selecione uma Foto"), IMG_SDCARD);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /******** IMAGEM VINDA DO SD CARD ********/

        if ((data != null) && (requestCode == IMG_SDCARD) && (resultCode == RESULT_OK)) {


            // A gallery result carries the picked image's content Uri in data. A cancelled pick,
            // or a missing data, skips this block.
            Uri selectedImage = data.getData();

            //Encontra o Caminho da Imagem
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            // The DATA column is queried to turn the content Uri into a file path that can be
            // opened as a File.
            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            cursor.moveToFirst();

            // A provider without the DATA column, or with no path in it, gives no file to read.
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String filePath = columnIndex < 0 ? null : cursor.getString(columnIndex);
            cursor.close();

            //Cria Imagem Redimensionada
            File fotoRedimensionada = filePath == null ? null : new File(filePath);
            if (fotoRedimensionada != null) {
                // Both sources pass the same bounds, 300 and 300, together with the file.
                foto.setResizedBitmap(fotoRedimensionada, 300, 300);
                foto.setMimeFromImgPath(fotoRedimensionada.getPath());
            }


        }

        /******** IMAGEM VINDA DA CAMERA ********/
        if ((requestCode == IMG_CAM) && (resultCode == RESULT_OK)) {

            //Cria Imagem Redimensionada
            File fotoRedimensionada = new File(Environment.getExternalStorageDirectory(), "img.png");

            // This block never reads data. The image is taken from the fixed path that
            // callIntentImgCam gave the camera.
            if (fotoRedimensionada != null) {
                foto.setResizedBitmap(fotoRedimensionada, 300, 300);
                foto.setMimeFromImgPath(fotoRedimensionada.getPath());
            }


        }

        // Runs after either source and also after a cancel. It shows whatever bitmap foto already
        // holds, so a cancel keeps the previous picture on screen.
        if (foto.getBitmap() != null) {
            imageView.setImageBitmap(foto.getBitmap());
        }
    }

    /**
     * Posts the app key, the user's id and the photo as a mime type plus base64 text. The reply
     * and any error are ignored, so nothing on screen confirms the upload.
     */
    public void sendData(View view) {

        //Comunicação com Servidor
        String URL_SERV = getString(R.string.urlEnviarFoto);
        Map<String, String> params = new HashMap<String, String>();
        params.put("CHAVE_APP", ControladorGeral.getInstance().getCHAVE_APP());
        params.put("idUsuario", Integer.toString(ControladorGeral.getInstance().getMeuId())); //ID do Usuário
        params.put("mimeFoto", foto.getMime());
        params.put("blobFoto", foto.getBitmapBase64());

        try {
            jsonArrayReq = new JsonArrayRequestCustom(URL_SERV, params,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });


            // The request is queued under the volleyInserirUsuario tag.
            ControladorGeral.getInstance().addToRequestQueue(jsonArrayReq, getString(R.string.volleyInserirUsuario));
        } catch (Exception e) {
        }


    }


}
