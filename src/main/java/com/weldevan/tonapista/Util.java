/*
 * Groups the server calls and small helpers used by other screens: leaving the current pista,
 * setting the user's place, deleting the account, toggling a progress overlay and storing an
 * app-active flag in preferences. The three server calls post the app key from ControladorGeral
 * through JsonArrayRequestCustom. sairPista and atualizaPOIUsuario act only on a non-empty reply,
 * and excluiUsuario ignores its reply. Those first two are instance methods that store their
 * context in a field, which their reply listeners read later.
 */
package com.weldevan.tonapista;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Util {

    /**
     * Set at the start of sairPista and atualizaPOIUsuario and read in their listeners. If a
     * second call is made on the same Util before the first reply arrives, that first reply uses
     * the newer context.
     */
    private Context context;
    private JsonArrayRequestCustom jsonArrayReq;

    /**
     * Tells the server the user is leaving pista idPOI. On a non-empty reply it clears the pista
     * fields in ControladorGeral and opens Home; an empty reply or an error leaves them unchanged.
     * idUsuario and idPOI must be non-null, since Integer.toString unboxes them.
     */
    public void sairPista(Context ctx, Integer idUsuario, Integer idPOI) {

        context = ctx;

        //Comunicação com Servidor
        String URL_SERV = context.getString(R.string.urlSairPista);
        Map<String, String> params = new HashMap<String, String>();
        params.put("CHAVE_APP", ControladorGeral.getInstance().getCHAVE_APP());
        params.put("idUsuario", Integer.toString(idUsuario));
        params.put("idPOI", Integer.toString(idPOI));

        try {
            jsonArrayReq = new JsonArrayRequestCustom(URL_SERV, params,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {

                            if (response.length() > 0) {
                                // Only these five fields are reset; the user id, the nickname and
                                // podeChatDeOutraPista keep their values.
                                try {

                                    //Desabilita a Pista
                                    ControladorGeral.getInstance().putIdPOI(null);
                                    ControladorGeral.getInstance().putPlaceId(null);
                                    ControladorGeral.getInstance().putLatitude(null);
                                    ControladorGeral.getInstance().putLongitude(null);
                                    ControladorGeral.getInstance().putName(null);

                                    //Intenção para refazer a build
                                    Intent intencaoHome = new Intent(context.getApplicationContext(), Home.class);
                                    context.startActivity(intencaoHome);


                                } catch (Exception e) {
                                }
                            }


                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });


            ControladorGeral.getInstance().addToRequestQueue(jsonArrayReq, context.getString(R.string.volleySairPista));
        } catch (Exception e) {
        }


    }//sairPista

    /**
     * Sends the chosen place together with the user's id. The idPOI in the reply decides the
     * outcome: 0 or missing shows the SEM_PISTA toast, and any other value opens CarroselPrincipal
     * with that id. latitude and longitude must be non-null, since Double.toString unboxes them.
     */
    public void atualizaPOIUsuario(Context ctx, String placeId, Double latitude, Double longitude, String name) {

        context = ctx;

        //Comunicação com Servidor
        String URL_SERV = context.getString(R.string.urlAtualizaPOIUsuario);
        Map<String, String> params = new HashMap<String, String>();
        params.put("CHAVE_APP", ControladorGeral.getInstance().getCHAVE_APP());
        params.put("idUsuario", Integer.toString(ControladorGeral.getInstance().getMeuId())); //ID do Usuário

        params.put("placeId", placeId);
        params.put("latitude", Double.toString(latitude));
        params.put("longitude", Double.toString(longitude));
        params.put("name", name);


        try {
            // This local shadows the jsonArrayReq field, so the field keeps whatever sairPista
            // last stored there.
            JsonArrayRequestCustom jsonArrayReq = new JsonArrayRequestCustom(URL_SERV, params,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {

                            // On an empty reply nothing happens, and the stored idPOI keeps its
                            // old value.
                            if (response.length() > 0) {
                                try {

                                    JSONObject jsonObjectPOI = response.getJSONObject(0);
                                    // optInt gives 0 for a missing idPOI, which is stored as null: no pista.
                                    ControladorGeral.getInstance().putIdPOI(jsonObjectPOI.optInt("idPOI") != 0 ? jsonObjectPOI.optInt("idPOI") : null);


                                    if (ControladorGeral.getInstance().getIdPOI() == null) {

                                        Toast.makeText(context, context.getString(R.string.SEM_PISTA), Toast.LENGTH_SHORT).show();

                                    } else {// ******* PISTA VÁLIDA ******* //

                                        Intent itPista = new Intent(context, CarroselPrincipal.class);
                                        // CLEAR_TOP removes the activities above an existing
                                        // CarroselPrincipal instead of stacking another one. The
                                        // idPOI extra is the value just stored.
                                        itPista.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        itPista.putExtra("idPOI", ControladorGeral.getInstance().getIdPOI());
                                        context.startActivity(itPista);
                                    }


                                } catch (Exception e) {
                                }
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    });


            ControladorGeral.getInstance().addToRequestQueue(jsonArrayReq, context.getString(R.string.volleyAtualizaPOIUsuario));
        } catch (Exception e) {
        }


    }//atualizaPOIUsuario

    /**
     * Shows or hides the overlay and its spinner together. visibility takes View constants such as
     * View.VISIBLE or View.GONE. view must contain progress_overlay, with progressBar_cyclic
     * inside it.
     */
    public static void LigaProgressBar(View view, Integer visibility) {


        View overlay = view.findViewById(R.id.progress_overlay);
        overlay.setVisibility(visibility);

        ProgressBar progressBar = overlay.findViewById(R.id.progressBar_cyclic);
        progressBar.setVisibility(visibility);

    }

    public static void atualizaStatusAPP(Context contexto, Boolean valor) {
        //Armazena o status do APP
        SharedPreferences sessionInfo = contexto.getSharedPreferences("INFOAPP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sessionInfo.edit();
        // commit writes the flag synchronously, so a call to recebeStatusAPP right after this one
        // sees the new value.
        editor.putBoolean("ATIVA", valor);
        editor.commit();
    }

    public static Boolean recebeStatusAPP(Context contexto) {
        //Recupera o status do APP
        SharedPreferences sessionInfo = contexto.getSharedPreferences("INFOAPP", Context.MODE_PRIVATE);
        // If the flag was never stored, the app reads as inactive.
        return sessionInfo.getBoolean("ATIVA", false);
    }

    /**
     * Queues the delete request and, without waiting for it, clears the registration data and
     * relaunches Splash. Because the request parameters are built first, the user id is read
     * before the preferences are cleared. The reply and any error are ignored.
     */
    public static void excluiUsuario(Context contexto) {

        //Comunicação com Servidor
        String URL_SERV = contexto.getString(R.string.urlExcluiUsuario);
        Map<String, String> params = new HashMap<String, String>();
        params.put("CHAVE_APP", ControladorGeral.getInstance().getCHAVE_APP());
        params.put("idUsuario", Integer.toString(ControladorGeral.getInstance().getMeuId())); //ID do Usuário

        try {
            JsonArrayRequestCustom jsonArrayReq = new JsonArrayRequestCustom(URL_SERV, params,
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


            ControladorGeral.getInstance().addToRequestQueue(jsonArrayReq, contexto.getString(R.string.volleyExcluiUsuario));
        } catch (Exception e) {
        }


        //Limpa Shared Preferences
        SharedPreferences.Editor editor = contexto.getSharedPreferences(contexto.getString(R.string.versao), Context.MODE_PRIVATE).edit();
        // This is the preferences file that Splash checks for USUARIO_CADASTRADO. Once it is
        // cleared, the relaunched Splash sends the user to registration.
        editor.clear();
        editor.remove("USUARIO_CADASTRADO");
        editor.commit();

        Intent itSplash = new Intent(contexto, Splash.class);
        // When a Splash is already in the task, CLEAR_TOP closes the screens above it.
        itSplash.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        contexto.startActivity(itSplash);
    }

}//class
