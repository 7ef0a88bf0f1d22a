/*
 * Decides which screen opens first. A version request goes to the server with the build's version
 * string. Its reply either ends in the blocking dialog, or starts the notification service, loads
 * the logo and, half a second later, stores the push token and branches. Without the registration
 * key in preferences it opens MainActivity. With the key, it first makes sure the permissions are
 * granted, then queries the user by token, copies the reply into ControladorGeral and opens Home.
 * A permission request finishes in onRequestPermissionsResult, which either blocks through the
 * dialog or relaunches this activity so the whole sequence runs again.
 */
package com.weldevan.tonapista;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry screen. It asks the server whether this build is outdated, then routes to MainActivity, to
 * Home or to a blocking dialog. Nothing moves on until the version reply arrives; a failed request
 * is told in that dialog.
 */
public class Splash extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds whichever request was built last: first the version check, then the user query, which
     * replaces it inside the delayed task. Each request is queued right after it is built, so only
     * the newest reference is kept.
     */
    private JsonArrayRequestCustom jsonArrayReq;
    /**
     * Built and started only on the normal path of the version reply, never when the server asks
     * for an update.
     */
    private Intent intencaoFCM;
    /**
     * onClick reads this flag. onRestart sets it to true and nothing here sets it back, so it
     * stays true for the rest of this instance's life.
     */
    private Boolean podeClicar = false; //Só libera o clique no logo após a Activity ser reiniciada

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        //Comunicação com Servidor
        String URL_SERV = getString(R.string.urlControarVersoes);
        Map<String, String> params = new HashMap<String, String>();
        // The same version string is what the server compares and, further down, the name of the
        // preferences file that holds the registration flag.
        params.put("novaVersao", getResources().getString(R.string.versao));

        try {
            // Both listeners do all the routing, so onCreate itself only builds and queues the
            // request; nothing after this block depends on the reply.
            jsonArrayReq = new JsonArrayRequestCustom(URL_SERV, params,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            try {
                                // optBoolean yields false when "atualizar" is absent, so a reply
                                // without it follows the normal path. An empty array throws
                                // JSONException here, and the catch below tells of the failure.
                                if (response.getJSONObject(0).optBoolean("atualizar")) {//Existe versão nova
                                    caixaDialogo("GERAL", getString(R.string.NOVA_VERSAO)); //Mensagem DialogoBox

                                } else {//Processo Padrão

                                    //Inicia Serviços para receber notificações
                                    intencaoFCM = new Intent(Splash.this, FirebaseMessagingServiceControlador.class);
                                    // Started before the delay, so the service runs whether the
                                    // user ends up in MainActivity or in Home.
                                    startService(intencaoFCM);

                                    //Carrega Imagem
                                    ImageView imgView = findViewById(R.id.logo_splash);
                                    // The logo URL comes from resources and is loaded only after
                                    // the server accepts the version. fit and centerCrop scale it
                                    // to fill the view.
                                    Picasso.get().load(getString(R.string.logoSplash))
                                            .fit()
                                            .centerCrop()
                                            .into(imgView);

                                    // A tap does nothing until podeClicar is true; see onClick.
                                    imgView.setOnClickListener(Splash.this);

                                    //Atraso programado antes da próxima interface
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            //Recupera Token
                                            String token = FirebaseInstanceId.getInstance().getToken();
                                            // The token is read only after the 500 ms delay posted
                                            // on the main thread. It is stored so that the user
                                            // query below can send it as tokenUsuario.
                                            ControladorGeral.getInstance().putMeuToken(token);


                                            //Verifica usuário Autenticado
                                            SharedPreferences pref = getSharedPreferences(getString(R.string.versao), MODE_PRIVATE);
                                            // Only the presence of the key is checked, never its
                                            // value. excluiUsuario in Util clears this same file,
                                            // so after an account is deleted the relaunched Splash
                                            // takes this branch.
                                            if (!pref.contains("USUARIO_CADASTRADO")) { //Usuário não está autenticado

                                                Intent i = new Intent(Splash.this, MainActivity.class);
                                                // Splash is not finished, so it stays in the back
                                                // stack. Returning to it calls onRestart, which
                                                // enables the logo tap.
                                                startActivity(i);

                                            } else { //Usuário está autenticado


                                                // When any permission is missing, this call requests
                                                // them and returns false. The user query is then
                                                // skipped, and the flow continues in
                                                // onRequestPermissionsResult, which relaunches
                                                // Splash once all are granted.
                                                if (permissoesHabilitadas(Splash.this, Splash.this, getResources().getInteger(R.integer.REQUEST_PERMISSIONS))) {

                                                    //Comunicação com Servidor
                                                    String URL_SERV = getString(R.string.urlConsultaUsuario);

                                                    Map<String, String> params = new HashMap<String, String>();
                                                    // The user is looked up by push token, paired with
                                                    // the app key held in ControladorGeral.
                                                    params.put("CHAVE_APP", ControladorGeral.getInstance().getCHAVE_APP());
                                                    params.put("tokenUsuario", ControladorGeral.getInstance().getMeuToken());


                                                    try {
                                                        jsonArrayReq = new JsonArrayRequestCustom(URL_SERV, params,
                                                                new Response.Listener<JSONArray>() {
                                                                    @Override
                                                                    public void onResponse(JSONArray response) {
                                                                        try {
                                                                            // An empty reply throws here: no user has this
                                                                            // token, so the catch opens the registration.
                                                                            JSONObject jsonObjectCheckIn = response.getJSONObject(0);

                                                                            // optInt turns a missing idUsuario into 0, and that
                                                                            // 0 is stored as the id. Only a missing or
                                                                            // non-object first element reaches the catch.
                                                                            Integer idUsuario = jsonObjectCheckIn.optInt("idUsuario");
                                                                            String apelido = jsonObjectCheckIn.optString("txtApelido");

                                                                            ControladorGeral.getInstance().putMeuId(idUsuario);
                                                                            ControladorGeral.getInstance().putMeuApelido(apelido);

                                                                            // optInt returns 0 for a missing field as well as
                                                                            // for a real 0, and either becomes null, meaning no
                                                                            // pista. Example: {"idPOI":0} stores null,
                                                                            // {"idPOI":17} stores 17.
                                                                            Integer idPOI = (jsonObjectCheckIn.optInt("idPOI") != 0 ? jsonObjectCheckIn.optInt("idPOI") : null);
                                                                            String placeId = jsonObjectCheckIn.optString("placeId");
                                                                            // optDouble yields NaN for a missing coordinate, and
                                                                            // that NaN is passed on unchanged.
                                                                            Double latitude = jsonObjectCheckIn.optDouble("latitude");
                                                                            Double longitude = jsonObjectCheckIn.optDouble("longitude");
                                                                            String name = jsonObjectCheckIn.optString("name");
                                                                            Boolean podeChatDeOutraPista = jsonObjectCheckIn.optBoolean("podeChatDeOutraPista");
                                                                            ControladorGeral.getInstance().putIdPOI(idPOI);
                                                                            ControladorGeral.getInstance().putPlaceId(placeId);
                                                                            ControladorGeral.getInstance().putLatitude(latitude);
                                                                            ControladorGeral.getInstance().putLongitude(longitude);
                                                                            ControladorGeral.getInstance().putName(name);
                                                                            ControladorGeral.getInstance().putPodeChatDeOutraPista(podeChatDeOutraPista);
                                                                            // The whole reply object is handed over as well,
                                                                            // beyond the fields copied above.
                                                                            ControladorGeral.putInfosPerfil(jsonObjectCheckIn);

                                                                            Intent itHome = new Intent(Splash.this, Home.class);
                                                                            // Home opens only after every field above has been
                                                                            // stored.
                                                                            startActivity(itHome);


                                                                        } catch (JSONException ex) {
                                                                            Log.i("SCRIPT", "ERRO DETALHES DO USUÁRIO: " + ex.getMessage());
                                                                            // A first element that is not a JSON object also
                                                                            // lands here. It is treated like an unknown user and
                                                                            // opens registration instead of an error dialog.
                                                                            startActivity(new Intent(Splash.this, MainActivity.class));
                                                                        }

                                                                        Log.i("SCRIPT", "Usuário Consultado");

                                                                    }
                                                                },
                                                                new Response.ErrorListener() {
                                                                    @Override
                                                                    public void onErrorResponse(VolleyError error) {
                                                                        Log.i("SCRIPT", "ERRO CONSULTANDO USUÁRIO: " + error.getMessage());
                                                                        caixaDialogo("GERAL", getString(R.string.ERRO_CONEXAO));
                                                                    }
                                                                });

                                                        // Queued under its own tag, distinct from the
                                                        // version check's tag.
                                                        ControladorGeral.getInstance().addToRequestQueue(jsonArrayReq, getString(R.string.volleyConsultaUsuario));


                                                    } catch (Exception e) {
                                                        Log.i("SCRIPT", e.getMessage());
                                                    }


                                                }


                                            }


                                        }
                                    }, 500);
                                }
                            } catch (JSONException e) {
                                caixaDialogo("GERAL", getString(R.string.ERRO_CONEXAO));
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            caixaDialogo("GERAL", getString(R.string.ERRO_CONEXAO));
                        }
                    });


            
            // This version check is the only request sent from onCreate. Every later step waits on
            // its reply, and a network error is told in the dialog that closes this screen.
            ControladorGeral.getInstance().addToRequestQueue(jsonArrayReq, getString(R.string.volleyControlaVersoes));


        } catch (Exception e) {
        }//Try

    }//onCreate

    @Override
    protected void onRestart() {
        super.onRestart();
        // The framework calls this when the activity comes back after being stopped, for example
        // when the user returns from MainActivity or Home. From then on, tapping the logo opens a
        // screen.
        podeClicar = true;
    }

    @Override
    public void onClick(View v) {
        // Before the first restart a tap is ignored, so only the delayed task chooses the first
        // screen.
        if (podeClicar) {

            // In this class, only a successful user query stores the id, so a non-null id sends
            // the user to Home and otherwise registration opens.
            if(ControladorGeral.getInstance().getMeuId() != null){
                Intent itHome = new Intent(this, Home.class);
                startActivity(itHome);
            }else{
                Intent itMain = new Intent(this, MainActivity.class);
                startActivity(itMain);
            }

        }
    }


    //Genérica para Caixa de Diálogo
    void caixaDialogo(String tipo, String msg) {

        // tipo is never read; every caller here passes "GERAL" and only msg changes. The dialog is
        // shown before its text is set, and setText still updates the visible view.
        final Dialog dialog = new Dialog(this);

        //Infla o layout no View
        dialog.setContentView(R.layout.dialog_geral);
        //Exibe o dialogo
        dialog.show();

        TextView mensagemDialogo = dialog.findViewById(R.id.mensagemDialogo);
        mensagemDialogo.setText(msg);

        Button botaoEntendi = dialog.findViewById(R.id.botaoEntendi);
        dialog.show();
        botaoEntendi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Finishing here is what blocks the outdated-version, denied-permission and failed
                // request paths.
                finish();
            }
        });
    }

    /**
     * Checks seven permissions one by one and collects those not granted. It returns true only
     * when that list stays empty. Otherwise it asks for all missing ones in a single system
     * request under idParametro and returns false at once, before the user answers. Example: with
     * only CAMERA and ACCESS_FINE_LOCATION missing, the array is [ACCESS_FINE_LOCATION, CAMERA],
     * in check order.
     */
    public boolean permissoesHabilitadas(Activity telaParametro, Context contextoParametro, Integer idParametro) {
        List mPermissionList = new ArrayList<>();

        if (ActivityCompat.checkSelfPermission(contextoParametro, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ActivityCompat.checkSelfPermission(contextoParametro, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (ActivityCompat.checkSelfPermission(contextoParametro, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            mPermissionList.add(Manifest.permission.INTERNET);
        }

        if (ActivityCompat.checkSelfPermission(contextoParametro, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (ActivityCompat.checkSelfPermission(contextoParametro, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (ActivityCompat.checkSelfPermission(contextoParametro, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            mPermissionList.add(Manifest.permission.CAMERA);
        }

        if (ActivityCompat.checkSelfPermission(contextoParametro, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            mPermissionList.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }

        if (!mPermissionList.isEmpty()) {
            String[] permissions = new String[mPermissionList.size()];
            mPermissionList.toArray(permissions);
            // The user's answer arrives later, in onRequestPermissionsResult of telaParametro.
            ActivityCompat.requestPermissions(telaParametro, permissions, idParametro);
            return false;
        } else {
            // Always true here, because the list is empty in this branch.
            return mPermissionList.isEmpty();
        }
    }


    /*  Verifica se o usuário concedeu todas as permissões pedidas */
    @Override
    public void onRequestPermissionsResult(int reqCode, @NonNull String[] permissions, @NonNull int[] permResults)
    {
        super.onRequestPermissionsResult(reqCode, permissions, permResults);
        // Starts true and flips on the first entry that is not granted; the loop stops at that
        // point.
        boolean deuPermissao = true;

        // reqCode is not checked, so any permission result is handled here. If the request is
        // interrupted, both arrays are empty, the loop does not run and the activity restarts as
        // if everything were granted.
        for (int i = 0; i < permissions.length; i++) {

            if (permResults[i] != PackageManager.PERMISSION_GRANTED) {
                deuPermissao = false;
                break;
            }//if

        }//for

        // A single denial is enough. The dialog explains the permissions and its button finishes
        // Splash, so the app goes no further without them.
        if (deuPermissao == false) { //Se o usuário negou pelo menos 1
            caixaDialogo("GERAL", getString(R.string.PERMISSOES)); //Mensagem DialogoBox
        } else { //Se o usuário deu todas as permissões

            //Reinicia a Build
            Intent intent = new Intent(Splash.this, Splash.class);
            // CLEAR_TOP closes the running Splash instead of stacking a second one on top of it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }


    }//onRequestPermissionsResult

}//class
