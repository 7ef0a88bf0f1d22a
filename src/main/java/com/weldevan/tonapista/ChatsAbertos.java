/*
 * Shows the signed-in user's open chats and keeps that list current. Each time the screen resumes,
 * atualizaChats builds a fresh adapter, sends a Volley request tagged so a pending load can be
 * cancelled, and fills the adapter from the JSON array that comes back. An empty result shows a
 * dialog that closes the screen. Between onStart and onStop, a local broadcast receiver takes chat
 * messages relayed by the messaging service and moves the sender's row to the top. The toolbar
 * menu leads home, to leaving the current place, to profile settings, or to removing the user.
 */
package com.weldevan.tonapista;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The adapter and list view are replaced on every call to atualizaChats, so the receiver always
 * writes to the adapter the list is currently showing.
 */
public class ChatsAbertos extends AppCompatActivity {

    //region VARIAVEIS DE CLASSE

    private InteressadosArrayAdapter chatsArrayAdapter = null;
    private ListView listView = null;
    private Toolbar toolbar;

    private JsonArrayRequestCustom jsonArrayReq;

    //endregion

    private BroadcastReceiver meuMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Any exception here is logged and dropped, so a malformed broadcast cannot end the
            // activity.
            try {

                if (intent.getAction().equals(ChatsAbertos.this.getString(R.string.novaMensagemChat))) {

                    Bundle bundle = intent.getExtras();
                    // getInt returns 0 when a key is absent, so a missing id arrives as 0 rather
                    // than null.
                    Integer idRemetente = bundle.getInt("idRemetente");
                    Integer idDestinatario = bundle.getInt("idDestinatario");
                    String tokenRemetente = bundle.getString("tokenRemetente");
                    String tokenDestinatario = bundle.getString("tokenDestinatario");
                    String txtApelido = bundle.getString("txtApelido");
                    String dtCadastro = bundle.getString("dtCadastro");
                    String dtCombinacao = bundle.getString("dtCombinacao");
                    String txtMensagem = bundle.getString("txtMensagem");

                    // Only messages whose dtCombinacao extra is null change the list. The
                    // messaging service copies that extra straight from the incoming data, so it
                    // is null whenever the key was not sent.
                    if (dtCombinacao == null) {

                        // Rows for this sender are cleared first so the conversation appears only
                        // once after it is re-added at the top.
                        chatsArrayAdapter.removeItemEspecifico(idRemetente);
                        chatsArrayAdapter.notifyDataSetChanged();

                        // idLida is 0 and the partner id (fourth argument) is the sender, so the
                        // new row stands for an unread message from that person.
                        ChatsUsuario usuario = new ChatsUsuario(
                                0, idRemetente, idDestinatario, idRemetente,
                                tokenRemetente, txtApelido, dtCadastro, txtMensagem);

                        // Position 0 is the top of the list, where the newest conversation is
                        // meant to appear.
                        chatsArrayAdapter.adicionaTopo(0, usuario);
                        chatsArrayAdapter.notifyDataSetChanged();

                    }

                }

            } catch (Exception ex) {

                Log.i("SCRIPT", "FALHA ATUALIZAÇÃO CHATS");

            }

        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chats_abertos);

        toolbar = findViewById(R.id.toolbar_chats_abertos);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorCinzaClarinho));
        toolbar.setTitle(getResources().getString(R.string.toolBarChatsAbertos));
        setSupportActionBar(toolbar);

    }

    @Override
    public void onStart() {

        super.onStart();

        // Registration is paired with the unregister in onStop, so list updates are received only
        // while the screen is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(meuMessageReceiver,
                new IntentFilter(this.getString(R.string.novaMensagemChat)));

    }

    @Override
    public void onResume() {

        super.onResume();

        // The list is rebuilt on every resume, so returning from a chat or another screen shows
        // the server's current state.
        atualizaChats();

    }

    @Override
    public void onStop() {

        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(meuMessageReceiver);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_toolbar_chats_abertos, menu);

        return true;

    }

    public void atualizaChats() {

        // A new adapter per load drops rows from any earlier load and any receiver updates made
        // since then.
        chatsArrayAdapter = new InteressadosArrayAdapter(this, R.layout.lista_interessados);
        listView = findViewById(R.id.listaDeChatsAbertos);
        // ALWAYS_SCROLL moves the list to its last item whenever the adapter's data changes.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setAdapter(chatsArrayAdapter);

        if (chatsArrayAdapter.getCount() > 0) {

            chatsArrayAdapter.clear();

        }

        String urlConsultaChats = getString(R.string.urlConsultaChats);

        Map<String, String> params = new HashMap<String, String>();
        params.put("CHAVE_APP", ControladorGeral.getInstance().getCHAVE_APP());
        params.put("temMatch", "0");
        // getMeuId must already be set: unboxing a null id here would throw before the try block
        // below.
        params.put("idUsuario", Integer.toString(ControladorGeral.getInstance().getMeuId()));

        // The overlay shown here is hidden again in the success and error listeners.
        Util.LigaProgressBar(findViewById(R.id.progress_overlay), View.VISIBLE);

        try {

            jsonArrayReq = new JsonArrayRequestCustom(urlConsultaChats, params,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {

                            // An empty array means the user has no open chats. The dialog shown
                            // then finishes the activity when it is dismissed.
                            if (response.length() > 0) {

                                // TRATA A RESPOSTA DA CONSULTA CHATS:
                                try {

                                    // Missing keys fall back to opt defaults: 0 for the ids and an
                                    // empty string for the text fields.
                                    for (int i = 0; i < response.length(); i++) {

                                        ChatsUsuario usuario = new ChatsUsuario(
                                                response.getJSONObject(i).optInt("idLida"),
                                                response.getJSONObject(i).optInt("idRemetente"),
                                                response.getJSONObject(i).optInt("idDestinatario"),
                                                response.getJSONObject(i).optInt("idUsuario"),
                                                response.getJSONObject(i).optString("tokenUsuario"),
                                                response.getJSONObject(i).optString("txtApelido"),
                                                response.getJSONObject(i).optString("dtCadastro"),
                                                response.getJSONObject(i).optString("txtMensagem"));

                                        chatsArrayAdapter.add(usuario);

                                    }

                                } catch (JSONException ex) {

                                    // getJSONObject throws if an element is not an object. Rows
                                    // added before that element stay in the list, and loading
                                    // stops there.
                                    Log.i("SCRIPT", "ERRO DETALHES CHATS: " + ex.getMessage());

                                }

                            } else {

                                caixaDialogoGeral(getResources().getString(R.string.CHATS_ABERTOS_VAZIO));

                            }

                            // The catch block sits inside this branch, so the overlay is hidden on
                            // the empty, filled and JSON-error paths alike.
                            Util.LigaProgressBar(findViewById(R.id.progress_overlay), View.GONE);
                            Log.i("SCRIPT", "Chats Consultada");

                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("SCRIPT", "ERRO CONSULTANDO CHATS: " + error.getMessage());
                    Util.LigaProgressBar(findViewById(R.id.progress_overlay), View.GONE);
                    Toast.makeText(ChatsAbertos.this, getString(R.string.ERRO_CONEXAO), Toast.LENGTH_SHORT).show();
                }
            }
            );

            // LIGA NA FILA DE REQUISICOES
            // An earlier load still pending would add its rows to this new adapter too.
            ControladorGeral.getInstance().cancelAllRequests(getString(R.string.volleyConsultaChats));
            // The tag is the one cancelled just above, so at most one chats load from this screen
            // is in flight at a time.
            ControladorGeral.getInstance().addToRequestQueue(jsonArrayReq, getString(R.string.volleyConsultaChats));

        } catch (Exception ex) {

            Log.i("SCRIPT", ex.getMessage());

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            // VOLTA PARA A TELA PRINCIPAL
            case R.id.action_home:

                // CLEAR_TOP brings an existing Home instance forward and closes the activities
                // above it. The CHAT extra is set to true.
                Intent intentHome = new Intent(this, Home.class);
                intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentHome.putExtra("CHAT", true);
                startActivity(intentHome);

                break;

            case R.id.action_sair_pista:

                // Leaving a place is only possible while a place id is stored. Otherwise the user
                // just sees a short notice.
                if(ControladorGeral.getInstance().getIdPOI()!= null) {

                    Util ut = new Util();
                    ut.sairPista(this, ControladorGeral.getInstance().getMeuId(), ControladorGeral.getInstance().getIdPOI());

                }else{

                    Toast.makeText(this, getString(R.string.SEM_PISTA), Toast.LENGTH_SHORT).show();

                }

                break;

            case R.id.action_settings:

                Intent intentAlteraPerfil = new Intent(this, AlteraPerfil.class);
                intentAlteraPerfil.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intentAlteraPerfil);
                break;

            case R.id.action_sair_app:

                Util.excluiUsuario(this);

                break;

            default:

                break;

        }

        // Every branch falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);

    }

    /**
     * Shows a message in the general dialog layout. Its single button both dismisses the dialog
     * and finishes this activity, so after the empty-list notice the user returns to the previous
     * screen.
     */
    void caixaDialogoGeral (String aviso) {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_geral);
        dialog.show();
        final TextView t = dialog.findViewById(R.id.mensagemDialogo);
        t.setText(aviso);

        final Button botaoEntendi = dialog.findViewById(R.id.botaoEntendi);

        dialog.show();

        botaoEntendi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                ChatsAbertos.this.finish();

            }
        });

    }

}
