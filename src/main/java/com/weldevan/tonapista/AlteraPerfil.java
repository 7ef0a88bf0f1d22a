/*
 * Lets the user edit their profile and post it to the server: photo, nickname, age, sex, sexual
 * preference and the age bands they want to meet. onCreate fills the widgets from ControladorGeral
 * and loads the photo by the user's id. Tapping the photo opens either the cropper (cameraGaleria)
 * or a preview overlay (abreVisualizador). The crop comes back through onActivityResult, which
 * keeps the bitmap and its JPEG bytes in fields. The home button checks the form, builds a field
 * map and sends it once through the shared Volley queue, going to Home on success and to
 * falhaNoEnvio on failure.
 */
package com.weldevan.tonapista;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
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
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlteraPerfil extends AppCompatActivity implements View.OnClickListener {

    /**
     * Last bitmap returned by the cropper. It is null until a crop succeeds and is reset on every
     * activity result, and abreVisualizador previews it in preference to the photo in the
     * ImageView.
     */
    private Bitmap imagemRecortada = null;
    /**
     * Holds the JPEG bytes of imagemRecortada at quality 80, built in onActivityResult and
     * Base64-encoded into blobFoto when the form is sent.
     */
    ByteArrayOutputStream outputStream = null;
    /**
     * Set true only after a crop is decoded and compressed; it decides whether TEM_BLOB is 1 and
     * the photo bytes go with the form. Nothing in this class sets it back to false.
     */
    Boolean imagemAlterada = false;
    private ImageView imageViewFoto;
    EditText txtApelido;
    Spinner idIdade, idSexo, idPreSexual;
    CheckBox idPreIdade1, idPreIdade2, idPreIdade3, idPreIdade4, idPreIdade5;
    /**
     * Hold the values taken from the valor resource arrays by spinner position, not the positions
     * themselves; the home-button checks treat 0 as no choice made.
     */
    Integer idIdadeFinal = 0, idSexoFinal = 0, idPreSexualFinal = 0;
    private JsonArrayRequestCustom jsonArrayReq;
    /**
     * Stops a second send: it is set before the request is queued and cleared only by
     * falhaNoEnvio, so after a success further taps build the map but send nothing.
     */
    Boolean dadosEnviados  = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_altera_perfil);

        imageViewFoto = findViewById(R.id.foto);
        // The photo is addressed only by the user's id, so a new upload keeps the same URL.
        // Turning off Picasso's memory and HTTP caching makes a changed photo show instead of an
        // old copy.
        String urlFoto = getString(R.string.urlFotos) + ControladorGeral.getInstance().getMeuId() + ".JPEG";
        Picasso.get().load(urlFoto).
                fit().centerCrop().
                memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).
                networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE).
                into(imageViewFoto);
        imageViewFoto.setOnClickListener(this);

        txtApelido = findViewById(R.id.txtApelido);
        txtApelido.setText(ControladorGeral.getInstance().getMeuApelido());

        txtApelido.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The placeholder text is cleared on tap so the user need not delete it; the same
                // text is also rejected at save time.
                if (txtApelido.getText().toString().equals("Digite aqui seu APELIDO")) {
                    txtApelido.setText("");
                }
            }
        });

        txtApelido.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter or the keyboard's Done action both just hide the soft keyboard.
                // Returning true consumes every editor action, so the default handling does not
                // run.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(txtApelido.getWindowToken(), 0);
                }
                return true;
            }
        });

        // SPINNER IDADE
        idIdade = findViewById(R.id.idade);
        final String[] textoIdade = this.getResources().getStringArray(R.array.textoIdade);
        final int[] valorIdade = this.getResources().getIntArray(R.array.valorIdade);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, textoIdade);
        idIdade.setAdapter(adapter);
        // The stored value is used as a list position, so the text and value arrays must keep the
        // order in which that position was saved.
        idIdade.setSelection(ControladorGeral.idIdade);
        idIdade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The text and value arrays are read in parallel by position; for example choosing
                // the third entry stores valorIdade[2]. Both arrays must have the same length.
                idIdadeFinal = valorIdade[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // SPINNER IDADE

        // SPINNER SEXO
        idSexo = findViewById(R.id.sexo);
        final String[] textoSexo = this.getResources().getStringArray(R.array.textoSexo);
        final int[] valorSexo = this.getResources().getIntArray(R.array.valorSexo);
        adapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, textoSexo);
        idSexo.setAdapter(adapter);
        // Same scheme as the age spinner: the stored position selects, and the listener maps the
        // position through valorSexo.
        idSexo.setSelection(ControladorGeral.idSexo);
        idSexo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                idSexoFinal = valorSexo[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // SPINNER SEXO

        // SPINNER PREFERÊNCIA SEXUAL
        idPreSexual = findViewById(R.id.preSexual);
        final String[] textoPreSexual = this.getResources().getStringArray(R.array.textoPreSexual);
        final int[] valorPreSexual = this.getResources().getIntArray(R.array.valorPreSexual);
        adapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, textoPreSexual);
        idPreSexual.setAdapter(adapter);
        idPreSexual.setSelection(ControladorGeral.idPreSexual);
        idPreSexual.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                idPreSexualFinal = valorPreSexual[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // SPINNER PREFERÊNCIA SEXUAL

        idPreIdade1 = findViewById(R.id.checkBoxMenos20);
        idPreIdade2 = findViewById(R.id.checkBox20);
        idPreIdade3 = findViewById(R.id.checkBox30);
        idPreIdade4 = findViewById(R.id.checkBox40);
        idPreIdade5 = findViewById(R.id.checkBoxMais50);

        // A stored flag of 1 ticks the box; any other value leaves it as the layout defines it.
        if (ControladorGeral.idPreIdade1 == 1) idPreIdade1.setChecked(true);
        if (ControladorGeral.idPreIdade2 == 1) idPreIdade2.setChecked(true);
        if (ControladorGeral.idPreIdade3 == 1) idPreIdade3.setChecked(true);
        if (ControladorGeral.idPreIdade4 == 1) idPreIdade4.setChecked(true);
        if (ControladorGeral.idPreIdade5 == 1) idPreIdade5.setChecked(true);

        ImageView botaoHome = findViewById(R.id.home_btn);
        // The photo and the home button both route to this activity's onClick, which switches on
        // the view id.
        botaoHome.setOnClickListener(this);

        Log.i("SCRIPT", "AlteraPerfil onCreate");
    }

    /**
     * The lifecycle overrides only log each transition under the SCRIPT tag.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        Log.i("SCRIPT", "AlteraPerfil onRestart");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i("SCRIPT", "AlteraPerfil onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("SCRIPT", "AlteraPerfil onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("SCRIPT", "AlteraPerfil onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("SCRIPT", "AlteraPerfil onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("SCRIPT", "AlteraPerfil onDestroy");
    }

    private void cameraGaleria() {

        // Starts the cropper's own activity, whose result returns to onActivityResult with
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE. The output is resized to the configured pixel size and
        // locked to the configured aspect ratio. It is saved at quality 70 and then re-encoded
        // here at 80.
        CropImage.activity().setGuidelines(CropImageView.Guidelines.ON).
                setAutoZoomEnabled(true).
                setAllowFlipping(false).
                setActivityMenuIconColor(Color.BLACK).
                setRequestedSize(this.getResources().getInteger(R.integer.widthPadraoPixels), this.getResources().getInteger(R.integer.heightPadraoPixels)).
                setAspectRatio(this.getResources().getInteger(R.integer.widthPadrao), this.getResources().getInteger(R.integer.heightPadrao)).
                setActivityTitle(getString(R.string.app_name)).
                setOutputCompressQuality(70).
                setCropMenuCropButtonTitle("Enviar Foto").
                start(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cleared on every result, so a cancelled or failed crop leaves no bitmap and
        // abreVisualizador falls back to the photo shown in the ImageView.
        imagemRecortada = null;

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                try {
                    imagemRecortada = MediaStore.Images.Media.getBitmap(this.getContentResolver(), resultUri);
                    imageViewFoto.setImageBitmap(imagemRecortada);

                    // A fresh stream is made for each crop, so repeated crops do not append to
                    // earlier bytes.
                    outputStream = new ByteArrayOutputStream();

                    // Comprimindo o arquivo no formato jpeg
                    imagemRecortada.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);

                    // Set last, only after decoding and compressing worked; an IOException from
                    // getBitmap skips it.
                    imagemAlterada = true;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.foto:

                // With no photo shown yet (not loaded, or none on the server) there is nothing to
                // preview, so the cropper opens, as in MainActivity.
                if (imagemRecortada == null && imageViewFoto.getDrawable() == null) {
                    cameraGaleria();
                } else {
                    abreVisualizador();
                }

                break;

            case R.id.home_btn:

                // The checks run in this order and stop at the first one that fails, each with its
                // own Toast. The request is built only when all of them pass.
                if (imagemAlterada == true && outputStream == null) {
                    Toast.makeText(AlteraPerfil.this, "Insira sua FOTO!", Toast.LENGTH_SHORT).show();
                } else if (txtApelido.getText().toString().equals("") || txtApelido.getText().toString().equals("Digite aqui seu APELIDO")) {
                    Toast.makeText(AlteraPerfil.this, "Preencha seu APELIDO!", Toast.LENGTH_SHORT).show();
                } else if (idIdadeFinal == 0) {
                    Toast.makeText(AlteraPerfil.this, "Escolha sua IDADE!", Toast.LENGTH_SHORT).show();
                } else if (idSexoFinal == 0) {
                    Toast.makeText(AlteraPerfil.this, "Escolha seu SEXO!", Toast.LENGTH_SHORT).show();
                } else if (idPreSexualFinal == 0) {
                    Toast.makeText(AlteraPerfil.this, "Escolha sua PREFERÊNCIA SEXUAL!", Toast.LENGTH_SHORT).show();
                } else if (idPreIdade1.isChecked() == false && idPreIdade2.isChecked() == false && idPreIdade3.isChecked() == false && idPreIdade4.isChecked() == false && idPreIdade5.isChecked() == false) {
                    Toast.makeText(AlteraPerfil.this, "Marque pelo menos uma FAIXA ETÁRIA que quer encontrar!", Toast.LENGTH_SHORT).show();
                } else {

                    // The registration URL resource is reused here; the map sets ALTERACAO to 1
                    // and carries the user's token.
                    final String urlAlteraUsuario = getString(R.string.urlInsereUsuario);

                    final Map<String, String> hashMap = new HashMap<>();

                    hashMap.put("ALTERACAO", "1");
                    hashMap.put("CHAVE_APP", ControladorGeral.getInstance().getCHAVE_APP());
                    hashMap.put("tokenUsuario", ControladorGeral.getInstance().getMeuToken());

                    if (imagemAlterada == true) {
                        hashMap.put("TEM_BLOB", "1");
                        // Base64.DEFAULT breaks the output into lines of 76 characters. The photo
                        // reaches the server as this text in the blobFoto field.
                        String encodedImage = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
                        hashMap.put("blobFoto", encodedImage);
                    } else {
                        hashMap.put("TEM_BLOB", "0");
                    }

                    hashMap.put("txtApelido", txtApelido.getText().toString());
                    hashMap.put("idIdade", idIdadeFinal.toString());
                    hashMap.put("idSexo", idSexoFinal.toString());
                    hashMap.put("idPreSexual", idPreSexualFinal.toString());

                    // Each age band is sent as its own 1 or 0 field.
                    hashMap.put("idPreIdade1", idPreIdade1.isChecked() ? "1" : "0");
                    hashMap.put("idPreIdade2", idPreIdade2.isChecked() ? "1" : "0");
                    hashMap.put("idPreIdade3", idPreIdade3.isChecked() ? "1" : "0");
                    hashMap.put("idPreIdade4", idPreIdade4.isChecked() ? "1" : "0");
                    hashMap.put("idPreIdade5", idPreIdade5.isChecked() ? "1" : "0");

                    // The map is built on every valid tap, but it is sent only while no earlier
                    // send has succeeded or is still pending.
                    if (dadosEnviados == false) {

                        dadosEnviados = true;

                        // The overlay stays visible until falhaNoEnvio hides it; on success the
                        // activity moves on to Home instead.
                        Util.LigaProgressBar(findViewById(R.id.progress_overlay), View.VISIBLE);

                        try {
                            jsonArrayReq = new JsonArrayRequestCustom(urlAlteraUsuario, hashMap,
                                    new Response.Listener<JSONArray>() {
                                        @Override
                                        public void onResponse(JSONArray response) {

                                            try {

                                                // Only the first object of the returned array is
                                                // read. Its nickname and profile fields replace the
                                                // cached ones in ControladorGeral before Home opens.
                                                JSONObject o = response.getJSONObject(0);

                                                ControladorGeral.getInstance().putMeuApelido(o.optString("txtApelido"));

                                                ControladorGeral.putInfosPerfil(o);

                                                Intent intent = new Intent(AlteraPerfil.this, Home.class);
                                                startActivity(intent);

                                            } catch (JSONException error) {
                                                Log.i("SCRIPT", "ERRO DETALHES DO USUÁRIO: " + error.getMessage());
                                                falhaNoEnvio();
                                            }
                                            // Logged after both the success path and the
                                            // JSONException path.
                                            Log.i("SCRIPT", "Usuário Inserido");
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            Log.i("SCRIPT", "ERRO INSERINDO USUÁRIO: " + error.getMessage());
                                            falhaNoEnvio();
                                        }
                                    });

                            ControladorGeral.getInstance().addToRequestQueue(jsonArrayReq, getString(R.string.volleyInserirUsuario));

                        } catch (Exception ex) {
                            Log.i("SCRIPT", ex.getMessage());
                        }
                    }
                }

                break;
        }
    }

    // The save failed: the user is told and may send again.
    void falhaNoEnvio() {
        // Clearing the flag lets the next home-button tap send again, and hiding the overlay makes
        // the form usable.
        dadosEnviados = false;
        Util.LigaProgressBar(findViewById(R.id.progress_overlay), View.GONE);
        Toast.makeText(this, getString(R.string.ERRO_CONEXAO), Toast.LENGTH_SHORT).show();
    }

    void abreVisualizador() {
        // The overlay belongs to this layout and is only shown and hidden, so each open sets its
        // listeners again, replacing the earlier ones.
        final View fotoView = findViewById(R.id.foto_overlay);
        ImageView fotoModelo = fotoView.findViewById(R.id.fotoModelo);

        if (imagemRecortada == null) {
            ImageView imageViewPerfil = findViewById(R.id.foto);
            // The cast needs the shown drawable to be a BitmapDrawable. onClick opens the cropper
            // when there is no drawable, so this branch always has one.
            Bitmap bitmap = ((BitmapDrawable) imageViewPerfil.getDrawable()).getBitmap();

            // The bitmap is written into the device's media store, and Picasso loads the returned
            // content Uri string into the preview.
            String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "", null);

            Picasso.get().load(path).fit().centerCrop().into(fotoModelo);
            // Taps on the preview reach onClick, where no case matches its id, so they change
            // nothing.
            fotoModelo.setOnClickListener(this);

        } else {
            String path = MediaStore.Images.Media.insertImage(getContentResolver(), imagemRecortada, "", null);

            Picasso.get().load(path).fit().centerCrop().into(fotoModelo);
            fotoModelo.setOnClickListener(this);
        }

        Button botaoManter = fotoView.findViewById(R.id.botaoManter);
        botaoManter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fotoView.setVisibility(View.GONE);
            }
        });

        Button botaoAlterar = fotoView.findViewById(R.id.botaoAlterar);
        botaoAlterar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay is hidden before the cropper opens, so it is gone when the crop
                // result returns.
                fotoView.setVisibility(View.GONE);
                cameraGaleria();
            }
        });

        fotoView.setVisibility(View.VISIBLE);
    }
}
