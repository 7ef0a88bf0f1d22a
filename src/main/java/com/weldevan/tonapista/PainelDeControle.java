/*
 * Decides in onCreate which server call to make. It fills a form-field map with the app key and
 * the current Firebase token, plus string extras for a new user, and queues one
 * JsonArrayRequestCustom through ControladorGeral. Both success listeners read the first array
 * element and copy the same user and place fields into ControladorGeral before starting Home.
 * Nothing runs after onCreate apart from the listeners, so every outcome is handled inside them.
 * The registration branch, unlike MainActivity's, sends no ALTERACAO field and writes no
 * registered flag.
 */
package com.weldevan.tonapista;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Startup screen with no layout. With NOVO_USUARIO it registers a user from intent extras;
 * otherwise it looks the user up by token. In both cases it opens Home once a response is parsed;
 * an unknown token opens the registration, and a failure is told before the screen closes.
 */
public class PainelDeControle extends AppCompatActivity {
    /**
     * Holds the request only between its creation and queuing.
     */
    private JsonArrayRequestCustom jsonArrayReq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra defaults to false, so a plain launch takes the lookup branch.
        if(getIntent().getBooleanExtra("NOVO_USUARIO",false)){
            ControladorGeral.getInstance().putMeuToken(FirebaseInstanceId.getInstance().getToken());
            String urlRequest = getString(R.string.urlInsereUsuario);
            Intent intent = getIntent();

            // Each value is copied from a string extra. getStringExtra returns null for an absent
            // key, so the map can hold null values, and blobFoto is passed through as the caller's
            // string without being encoded here.
            Map<String, String> params = new HashMap<>();
            params.put("CHAVE_APP",ControladorGeral.getInstance().getCHAVE_APP());
            params.put("tokenUsuario",ControladorGeral.getInstance().getMeuToken());
            params.put("txtApelido",intent.getStringExtra("txtApelido"));
            params.put("idIdade", intent.getStringExtra("idIdade"));
            params.put("idSexo", intent.getStringExtra("idSexo"));
            params.put("idPreSexual", intent.getStringExtra("idPreSexual"));
            params.put("idPreIdade1", intent.getStringExtra("idPreIdade1"));
            params.put("idPreIdade2", intent.getStringExtra("idPreIdade2"));
            params.put("idPreIdade3", intent.getStringExtra("idPreIdade3"));
            params.put("idPreIdade4", intent.getStringExtra("idPreIdade4"));
            params.put("idPreIdade5", intent.getStringExtra("idPreIdade5"));
            params.put("blobFoto",intent.getStringExtra("blobFoto"));
            try {
                jsonArrayReq = new JsonArrayRequestCustom(urlRequest, params,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                try {
                                    // Only the first element is read. An empty array throws, and
                                    // the failure is told. Unlike MainActivity, this path does not
                                    // copy the registered flag.
                                    JSONObject jsonObject = response.getJSONObject(0);
                                    Integer idUsuario = jsonObject.optInt("idUsuario");
                                    String apelido = jsonObject.optString("txtApelido");

                                    ControladorGeral.getInstance().putMeuId(idUsuario);
                                    ControladorGeral.getInstance().putMeuApelido(apelido);

                                    // Same rule as in MainActivity: a missing or 0 idPOI becomes
                                    // null. Example: {"idPOI": 0} stores null.
                                    Integer idPOI = jsonObject.optInt("idPOI") != 0 ? jsonObject.optInt("idPOI") : null ;
                                    String placeId = jsonObject.optString("placeId");
                                    // Missing coordinates become NaN through optDouble.
                                    Double latitude = jsonObject.optDouble("latitude");
                                    Double longitude = jsonObject.optDouble("longitude");
                                    String name = jsonObject.optString("name");

                                    ControladorGeral.getInstance().putIdPOI(idPOI);
                                    ControladorGeral.getInstance().putPlaceId(placeId);
                                    ControladorGeral.getInstance().putLatitude(latitude);
                                    ControladorGeral.getInstance().putLongitude(longitude);
                                    ControladorGeral.getInstance().putName(name);
                                    ControladorGeral.putInfosPerfil(jsonObject);
                                    // This screen stays open under Home, because nothing here
                                    // finishes it.
                                    Intent nextScreen = new Intent(PainelDeControle.this, Home.class);
                                    startActivity(nextScreen);
                                } catch (JSONException e) {
                                    falha();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        falha();
                    }
                });
                // Queued under the volleyInserirUsuario tag, the same tag MainActivity uses for
                // its registration.
                ControladorGeral.getInstance().addToRequestQueue(jsonArrayReq, getString(R.string.volleyInserirUsuario));
            } catch (Exception e) {

            }
        }else {

            // The lookup sends only the app key and the token, and the response decides between
            // Home and registration.
            ControladorGeral.getInstance().putMeuToken(FirebaseInstanceId.getInstance().getToken());
            String urlRequest = getString(R.string.urlConsultaUsuario);

            Map<String, String> params = new HashMap<>();
            params.put("CHAVE_APP",ControladorGeral.getInstance().getCHAVE_APP());
            params.put("tokenUsuario",ControladorGeral.getInstance().getMeuToken());
            try {
                jsonArrayReq = new JsonArrayRequestCustom(urlRequest, params,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                try {
                                    // getJSONObject(0) throws on an empty array or on a first
                                    // element that is not an object, and the catch below handles
                                    // both cases the same way.
                                    JSONObject jsonObject = response.getJSONObject(0);

                                    Integer idUsuario = jsonObject.optInt("idUsuario");
                                    String apelido = jsonObject.optString("txtApelido");

                                    ControladorGeral.getInstance().putMeuId(idUsuario);
                                    ControladorGeral.getInstance().putMeuApelido(apelido);

                                    Integer idPOI = jsonObject.optInt("idPOI") != 0 ? jsonObject.optInt("idPOI") : null ;
                                    String placeId = jsonObject.optString("placeId");
                                    Double latitude = jsonObject.optDouble("latitude");
                                    Double longitude = jsonObject.optDouble("longitude");
                                    String name = jsonObject.optString("name");

                                    ControladorGeral.getInstance().putIdPOI(idPOI);
                                    ControladorGeral.getInstance().putPlaceId(placeId);
                                    ControladorGeral.getInstance().putLatitude(latitude);
                                    ControladorGeral.getInstance().putLongitude(longitude);
                                    ControladorGeral.getInstance().putName(name);
                                    ControladorGeral.putInfosPerfil(jsonObject);
                                    Intent nextScreen = new Intent(PainelDeControle.this, Home.class);
                                    startActivity(nextScreen);
                                } catch (JSONException e) {
                                    // No user has this token: it must register.
                                    startActivity(new Intent(PainelDeControle.this, MainActivity.class));
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        falha();
                    }
                });
                // The lookup uses its own tag, volleyConsultaUsuario.
                ControladorGeral.getInstance().addToRequestQueue(jsonArrayReq, getString(R.string.volleyConsultaUsuario));
            } catch (Exception e) {
            }

        }

    }
    @Override
    protected void onRestart() {
        super.onRestart();
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onPause(){
        super.onPause();
    }
    @Override
    protected void onStop(){
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // This screen has no layout: the failure is told and the screen closes.
    private void falha() {
        Toast.makeText(this, getString(R.string.ERRO_CONEXAO), Toast.LENGTH_LONG).show();
        // The long toast stays visible after finish, because a toast outlives the activity that
        // showed it.
        finish();
    }
}
