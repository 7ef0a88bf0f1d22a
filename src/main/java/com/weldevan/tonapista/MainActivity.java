/*
 * Runs the registration form: the user picks a photo through the image cropper, types a nickname,
 * chooses age, sex and preference in three spinners and ticks at least one of five age-range
 * boxes. Spinner listeners and onActivityResult keep the chosen numbers and the JPEG bytes in
 * fields. onClick checks those fields in a fixed order, builds a string map and queues one
 * JsonArrayRequestCustom through ControladorGeral. A parsed response stores a registered flag,
 * copies user and place fields into ControladorGeral and opens Home, while an error resets the
 * send flag. At creation it asks for missing runtime permissions, and a refusal shows a dialog
 * that reopens this screen.
 */
package com.weldevan.tonapista;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as click listener for the photo view, the send button and the photo overlay image, and
 * onClick tells them apart by view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Their selections are not read when sending: each listener copies the matching resource value
     * into the Final fields below.
     */
    Spinner idIdade, idSexo, idPreSexual;
    /**
     * One box per age range. Each becomes idPreIdade1 to idPreIdade5 in the request, as "1" when
     * ticked and "0" otherwise, and at least one must be ticked to send.
     */
    CheckBox idPreIdade1,idPreIdade2,idPreIdade3,idPreIdade4,idPreIdade5;
    /**
     * Holds the request that was built last, until it is queued.
     */
    private JsonArrayRequestCustom jsonArrayReq;
    /**
     * Compared against a fixed placeholder text both in its click listener and in validation, so
     * that text counts as an empty nickname.
     */
    EditText txtApelido;
    private ImageView imageViewFoto;
    /**
     * Null means no cropped photo. onClick uses it to choose between opening the cropper and
     * showing the photo overlay, and abreVisualizador saves this bitmap.
     */
    private Bitmap imagemRecortada = null;
    /**
     * JPEG bytes of the cropped photo at quality 80. It stays null until a crop succeeds, and its
     * null check is the first rule the send button applies.
     */
    ByteArrayOutputStream outputStream = null;
    /**
     * Values taken from the valor* integer arrays at the selected spinner position. 0 means not
     * chosen, and validation refuses to send while any of them is 0.
     */
    Integer idIdadeFinal=0, idSexoFinal=0, idPreSexualFinal=0;
    /**
     * This flag is set before the request is queued, so later taps send nothing while it is in
     * flight or after it succeeded. falhaNoEnvio clears it, so a failed send can be repeated.
     */
    Boolean dadosEnviados =false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Firebase token is handed to ControladorGeral before the layout is set. The send
        // button fetches it and hands it over again, so a token that was still null here gets
        // another chance.
        ControladorGeral.getInstance().putMeuToken(FirebaseInstanceId.getInstance().getToken());
        // Asks for any missing permissions right away. The user's answer arrives later in
        // onRequestPermissionsResult, so the layout setup below does not wait for it.
        permissoesHabilitadas(this,this, getResources().getInteger(R.integer.REQUEST_PERMISSIONS));
        setContentView(R.layout.activity_main);
        imageViewFoto = findViewById(R.id.foto);
        imageViewFoto.setImageResource(R.drawable.botao_incluir_foto);

        // The cast to BitmapDrawable requires botao_incluir_foto to be a bitmap resource. A vector
        // or shape drawable would throw ClassCastException here.
        Drawable drawable = getResources().getDrawable(R.drawable.botao_incluir_foto);
        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        imageViewFoto.setImageBitmap(bitmap);
        imageViewFoto.setOnClickListener(this);

        txtApelido = findViewById(R.id.txtApelido);
        // Tapping the field clears it only while it still shows the placeholder, so a nickname the
        // user has typed is kept.
        txtApelido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(txtApelido.getText().toString().equals("Digite aqui seu APELIDO")){
                    txtApelido.setText("");
                }
            }
        });
        txtApelido.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the Enter key or the Done action hides the soft keyboard. Returning true
                // for every action consumes it, so the editor's default handling never runs.
                if ((event!=null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtApelido.getWindowToken(), 0);
                }
                return true;
            }
        });

        idIdade = findViewById(R.id.idade);
        String[] texto = getResources().getStringArray(R.array.textoIdade);
        // The text and value arrays are matched by position, so both resources need the same
        // length. A value array shorter than the text array would throw
        // ArrayIndexOutOfBoundsException when an item is selected.
        final int[] valorIdade = getResources().getIntArray(R.array.valorIdade);
        idIdade.setAdapter(new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, texto));
        idIdade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Example: with valorIdade {0, 1, 2}, picking the third item (i = 2) stores 2. An
                // item whose value is 0 leaves the age counted as not chosen.
                idIdadeFinal = valorIdade[i];
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        idSexo = findViewById(R.id.sexo);
        String[] textoS = getResources().getStringArray(R.array.textoSexo);
        final int[] valorSexo = getResources().getIntArray(R.array.valorSexo);
        idSexo.setAdapter(new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, textoS));
        idSexo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Same position mapping as the age spinner, using valorSexo, where 0 again blocks
                // sending.
                idSexoFinal = valorSexo[i];
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        idPreSexual = findViewById(R.id.preSexual);
        String[] textoPS = getResources().getStringArray(R.array.textoPreSexual);
        final int[] valorPS = getResources().getIntArray(R.array.valorPreSexual);
        idPreSexual.setAdapter(new ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, textoPS));
        idPreSexual.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Same position mapping, using valorPreSexual.
                idPreSexualFinal = valorPS[i];
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // These five ids decide which box becomes idPreIdade1 to idPreIdade5 in the request.
        idPreIdade1 = findViewById(R.id.checkBoxMenos20);
        idPreIdade2 = findViewById(R.id.checkBox20);
        idPreIdade3 = findViewById(R.id.checkBox30);
        idPreIdade4 = findViewById(R.id.checkBox40);
        idPreIdade5 = findViewById(R.id.checkBoxMais50);

        // home_btn is the send button, and its taps go to the R.id.home_btn case in onClick.
        ImageView imagem = findViewById(R.id.home_btn);
        imagem.setOnClickListener(this);
    }
    @Override
    public void onRestart(){
        super.onRestart();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onResume() {
        super.onResume();

    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();}

    /**
     * Opens the cropper with an aspect ratio and requested output size taken from integer
     * resources, and the result comes back to onActivityResult with
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE. The cropper saves at quality 70 and onActivityResult
     * compresses again at 80, so the sent bytes pass through two JPEG encodings.
     */
    private void cameraGaleria(){
        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setAutoZoomEnabled(true)
                .setAllowFlipping(false)
                .setActivityMenuIconColor(Color.BLACK)
                .setRequestedSize(getResources().getInteger(R.integer.widthPadraoPixels),getResources().getInteger(R.integer.heightPadraoPixels))
                .setAspectRatio(getResources().getInteger(R.integer.widthPadrao),getResources().getInteger(R.integer.heightPadrao))
                .setActivityTitle(getString(R.string.app_name))
                .setOutputCompressQuality(70)
                .setCropMenuCropButtonTitle("Enviar Foto")
                .start(this);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared on every result, so after any result other than a successful crop the photo tap
        // opens the cropper again.
        imagemRecortada = null;
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // getActivityResult reads the cropper's result out of the intent, and its uri names
            // the saved cropped file.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                try {
                    // getBitmap decodes the whole cropped file into memory. On IOException only
                    // the stack trace is printed and imagemRecortada stays null.
                    imagemRecortada = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                    imageViewFoto.setImageBitmap(imagemRecortada);
                    // A new stream for each crop, so only the latest photo's bytes are sent.
                    outputStream = new ByteArrayOutputStream();
                    imagemRecortada.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    @Override
    public void onClick(View v) {
        // Dispatches on view id. Only the photo view and the send button have cases, and a tap
        // from any other view falls through with no effect.
        switch (v.getId()){
            case R.id.foto:
                if(imagemRecortada==null) {
                    cameraGaleria();
                }else{
                    abreVisualizador();
                }
                break;
            case R.id.home_btn:
                // Rules are checked in this order, and only the first one that fails is shown:
                // photo, nickname, age, sex, preference, age ranges. Example: with a photo and a
                // nickname but idSexoFinal 0, the toast asks for the sex even when no age box is
                // ticked.
                if(outputStream==null){
                    Toast.makeText(MainActivity.this, "Insira sua FOTO!", Toast.LENGTH_SHORT).show();
                }else if(txtApelido.getText().toString().equals("") || txtApelido.getText().toString().equals("Digite aqui seu APELIDO")){
                    Toast.makeText(MainActivity.this, "Preencha seu APELIDO!", Toast.LENGTH_SHORT).show();
                }else if(idIdadeFinal==0){
                    Toast.makeText(MainActivity.this, "Escolha sua IDADE!", Toast.LENGTH_SHORT).show();
                }else if(idSexoFinal==0){
                    Toast.makeText(MainActivity.this, "Escolha seu SEXO!", Toast.LENGTH_SHORT).show();
                }else if(idPreSexualFinal==0){
                    Toast.makeText(MainActivity.this, "Escolha sua PREFERÊNCIA SEXUAL!", Toast.LENGTH_SHORT).show();
                }else if(!(idPreIdade1.isChecked()) && !(idPreIdade2.isChecked()) && !(idPreIdade3.isChecked())&& !(idPreIdade4.isChecked()) && !(idPreIdade5.isChecked())){
                    Toast.makeText(MainActivity.this, "Marque pelo menos uma FAIXA ETÁRIA que quer encontrar!", Toast.LENGTH_SHORT).show();
                }else {
                    // Fetches the Firebase token again just before the map reads it back through
                    // getMeuToken.
                    ControladorGeral.getInstance().putMeuToken(FirebaseInstanceId.getInstance().getToken());
                    String urlRequest = getString(R.string.urlInsereUsuario);
                    // Every value is a string: the numbers go through toString and the boxes
                    // through "1" or "0". The map is rebuilt on each valid tap even when the flag
                    // below then stops the send.
                    Map<String, String> params = new HashMap<>();
                    params.put("ALTERACAO", "0");
                    params.put("CHAVE_APP", ControladorGeral.getInstance().getCHAVE_APP());
                    params.put("tokenUsuario", ControladorGeral.getInstance().getMeuToken());
                    // Base64.DEFAULT inserts line breaks into the encoded photo.
                    params.put("blobFoto", Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT));
                    params.put("txtApelido", txtApelido.getText().toString());
                    params.put("idIdade", idIdadeFinal.toString());
                    params.put("idSexo", idSexoFinal.toString());
                    params.put("idPreSexual", idPreSexualFinal.toString());
                    params.put("idPreIdade1", idPreIdade1.isChecked() ? "1":"0");
                    params.put("idPreIdade2", idPreIdade2.isChecked() ? "1":"0");
                    params.put("idPreIdade3", idPreIdade3.isChecked() ? "1":"0");
                    params.put("idPreIdade4", idPreIdade4.isChecked() ? "1":"0");
                    params.put("idPreIdade5", idPreIdade5.isChecked() ? "1":"0");

                    // sends the registration only once
                    if(dadosEnviados==false) {
                        dadosEnviados = true;
                        // The overlay stays visible until falhaNoEnvio hides it, and the success
                        // path does not hide it before Home starts.
                        Util.LigaProgressBar(findViewById(R.id.progress_overlay),View.VISIBLE);

                        try {
                            jsonArrayReq = new JsonArrayRequestCustom(urlRequest, params,
                                    new Response.Listener<JSONArray>() {
                                        @Override
                                        public void onResponse(JSONArray response) {
                                            try {
                                                // The flag is written to a preferences file named by
                                                // the versao string. commit writes synchronously, so
                                                // the flag is stored before Home starts.
                                                SharedPreferences preferencias = getSharedPreferences(getString(R.string.versao), MODE_PRIVATE);
                                                SharedPreferences.Editor editor = preferencias.edit();
                                                editor.putBoolean("USUARIO_CADASTRADO", true);
                                                editor.commit();
                                                // Only the first element is read. An empty array
                                                // throws JSONException, and the user is told and may
                                                // send again.
                                                JSONObject jsonObject = response.getJSONObject(0);
                                                // optInt and optString never throw: a missing
                                                // idUsuario gives 0 and a missing txtApelido gives
                                                // an empty string.
                                                Integer idUsuario = jsonObject.optInt("idUsuario");
                                                String apelido = jsonObject.optString("txtApelido");

                                                ControladorGeral.getInstance().putMeuId(idUsuario);
                                                ControladorGeral.getInstance().putMeuApelido(apelido);

                                                // optInt gives 0 when idPOI is missing or not a
                                                // number, and 0 is turned into null. Example:
                                                // {"idPOI": 12} stores 12, and no idPOI key stores
                                                // null.
                                                Integer idPOI = jsonObject.optInt("idPOI") != 0 ? jsonObject.optInt("idPOI") : null ;
                                                String placeId = jsonObject.optString("placeId");
                                                // optDouble returns NaN for a missing key, so absent
                                                // coordinates are stored as NaN, not null.
                                                Double latitude = jsonObject.optDouble("latitude");
                                                Double longitude = jsonObject.optDouble("longitude");
                                                String name = jsonObject.optString("name");

                                                ControladorGeral.getInstance().putIdPOI(idPOI);
                                                ControladorGeral.getInstance().putPlaceId(placeId);
                                                ControladorGeral.getInstance().putLatitude(latitude);
                                                ControladorGeral.getInstance().putLongitude(longitude);
                                                ControladorGeral.getInstance().putName(name);
                                                ControladorGeral.putInfosPerfil(jsonObject);
                                                // Home starts on top of this screen, and this
                                                // activity is not finished here.
                                                Intent nextScreen = new Intent(MainActivity.this, Home.class);
                                                startActivity(nextScreen);
                                            } catch (JSONException e) {
                                                falhaNoEnvio();
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    falhaNoEnvio();
                                }
                            });
                            // Nothing goes out until this call queues the request, tagged with the
                            // volleyInserirUsuario string. The send flag and the overlay are
                            // already set at this point.
                            ControladorGeral.getInstance().addToRequestQueue(jsonArrayReq, getString(R.string.volleyInserirUsuario));
                        } catch (Exception e) {

                        }
                    }
                }
                break;
        }
    }

    /**
     * Shows the shared dialog with mensagem. Its button closes the dialog and starts MainActivity
     * with FLAG_ACTIVITY_CLEAR_TOP, which clears any screens above it in the task.
     */
    void caixaDialogo(String titulo,String mensagem){
        final Dialog dialog =new Dialog(MainActivity.this);
        dialog.setContentView(R.layout.dialog_geral);
        dialog.show();
        TextView msg = dialog.findViewById(R.id.mensagemDialogo);
        msg.setText(mensagem);
        Button dialogButton = dialog.findViewById(R.id.botaoEntendi);
        dialog.show();
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent it = new Intent(MainActivity.this, MainActivity.class);
                it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(it);
            }
        });

    }
    // The registration failed: the user is told and may send again.
    void falhaNoEnvio() {
        dadosEnviados = false;
        // Hides the overlay that was shown when the request was queued.
        Util.LigaProgressBar(findViewById(R.id.progress_overlay), View.GONE);
        Toast.makeText(this, getString(R.string.ERRO_CONEXAO), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the overlay with the current cropped photo and two buttons: keep hides the overlay,
     * and change hides it and reopens the cropper. The photo is first written to the device's
     * media store through insertImage, and Picasso loads the returned content URI string, so each
     * call adds another image there.
     */
    void abreVisualizador(){
        final View fotoInclusaoPerfil = findViewById(R.id.foto_overlay);
        String caminhoFoto = MediaStore.Images.Media.insertImage(this.getContentResolver(), imagemRecortada, "", null);
        final ImageView imagemPerfil = fotoInclusaoPerfil.findViewById(R.id.fotoModelo);
        // fit() needs the target view's size, and Picasso waits for layout when the view has not
        // been measured yet.
        Picasso.get().load(caminhoFoto).fit().centerCrop().into(imagemPerfil);
        imagemPerfil.setOnClickListener(this);
        Button botaoManter = fotoInclusaoPerfil.findViewById(R.id.botaoManter);
        botaoManter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fotoInclusaoPerfil.setVisibility(View.GONE);
            }
        });
        Button botaoAlterar = fotoInclusaoPerfil.findViewById(R.id.botaoAlterar);
        botaoAlterar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fotoInclusaoPerfil.setVisibility(View.GONE);
                cameraGaleria();
            }
        });

        // Made visible last, after its image and listeners are in place.
        fotoInclusaoPerfil.setVisibility(View.VISIBLE);

    }

    /**
     * Collects each of the seven permissions not yet granted and asks for all of them in one call.
     * It returns false when a request was made and true when nothing was missing, and the answer
     * arrives in onRequestPermissionsResult with the given code.
     */
    public boolean permissoesHabilitadas( Activity activity, Context context, Integer REQUEST_PERMISSIONS) {
        List<String> permissoesRequeridas = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissoesRequeridas.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissoesRequeridas.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            permissoesRequeridas.add(android.Manifest.permission.INTERNET);
        }
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissoesRequeridas.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissoesRequeridas.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissoesRequeridas.add(android.Manifest.permission.CAMERA);
        }
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissoesRequeridas.add(android.Manifest.permission.ACCESS_NETWORK_STATE);
        }

        if (!permissoesRequeridas.isEmpty()) {
            String[] permissions = new String[permissoesRequeridas.size()];
            permissoesRequeridas.toArray(permissions);
            ActivityCompat.requestPermissions(activity, permissions, REQUEST_PERMISSIONS);
            return false;
        }
        return permissoesRequeridas.isEmpty();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The first denied entry ends the loop and leads to the dialog. A request cancelled by the
        // system arrives with empty arrays, so the loop does not run and no dialog appears.
        boolean todasConcedidas = true;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                todasConcedidas = false;
                break;
            }
        }
        if (!todasConcedidas) {
            caixaDialogo("GERAL",getString(R.string.PERMISSOES));
        }
    }
}
