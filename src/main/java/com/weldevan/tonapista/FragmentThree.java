/*
 * Shows the user's chat list and keeps it current. Each onResume builds a fresh adapter and fills
 * it from a Volley request to urlConsultaChats. Between onStart and onStop, a local broadcast
 * receiver puts the sender of each new chat message at the top of that same adapter. The receiver
 * relies on atualizaChats having created chatsArrayAdapter, and atualizaChats relies on
 * onCreateView having set view.
 */
package com.weldevan.tonapista;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentThree  extends Fragment {

    /**
     * Set in onCreateView and read by atualizaChats and its response callbacks to find the list
     * and the progress overlay.
     */
    View view;
    Context contextoPai;
    private ChatsArrayAdapter chatsArrayAdapter = null;
    private ListView listView = null;
    private JsonArrayRequestCustom jsonArrayReq;
    /**
     * Listens only while the fragment is started, because it is registered in onStart and
     * unregistered in onStop.
     */
    private BroadcastReceiver meuMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                // The action is checked again against the same string used in the IntentFilter, so
                // other actions are ignored.
                if (intent.getAction().equals(getString(R.string.novaMensagemChat))) {
                    Bundle bundle      = intent.getExtras();
                    Integer idRemetente= bundle.getInt("idRemetente");
                    Integer idDestinatario = bundle.getInt("idDestinatario");
                    String tokenRemetente = bundle.getString("tokenRemetente");
                    String tokenDestinatario  = bundle.getString("tokenDestinatario"); // Preciso aqui? acho que não
                    String txtApelido  = bundle.getString("txtApelido");
                    String dtCadastro= bundle.getString("dtCadastro");
                    // A broadcast without dtCombinacao leaves the list untouched; only messages
                    // carrying it reorder the list.
                    String dtCombinacao  = bundle.getString("dtCombinacao");
                    String txtMensagem= bundle.getString("txtMensagem");

                    // Trata qualquer outro tipo de mensagem que não seja uma existente / caso contrário ele atualiza a mensagem
                    if(dtCombinacao != null){
                        // Remove a entrada
                        chatsArrayAdapter.removeItemEspecifico(idRemetente);
                        chatsArrayAdapter.notifyDataSetChanged();

                        // Cria novo usuário e joga pro topo da lista
                        ChatsUsuario chatsUsuario = new ChatsUsuario(0, idRemetente, idDestinatario, idRemetente, tokenRemetente,  txtApelido , dtCadastro, txtMensagem);
                        // The row built from a broadcast uses idLida 0 and takes the sender as
                        // both idRemetente and idUsuario, with the sender's token. Rows from the
                        // server fill these fields from the JSON instead.
                        chatsArrayAdapter.adicionaTopo(0, chatsUsuario);
                        chatsArrayAdapter.notifyDataSetChanged();
                    }
                }
            } catch(Exception e){
                // Any failure is logged and the broadcast is dropped. This includes a null
                // chatsArrayAdapter when a message arrives before the first atualizaChats, or a
                // missing extras bundle.
                Log.i("SCRIPT", "FALHA ATUALIZAÇÃO CHATS");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        contextoPai = context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Must stay paired with the unregisterReceiver in onStop, using the same contextoPai.
        LocalBroadcastManager.getInstance(contextoPai).registerReceiver(meuMessageReceiver, new IntentFilter(getString(R.string.novaMensagemChat)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_three, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        atualizaChats();
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(contextoPai).unregisterReceiver(meuMessageReceiver);
    }

    public void atualizaChats(){
        // A new adapter replaces the old one on every resume, so rows added by broadcasts are lost
        // and the list is rebuilt from the server.
        chatsArrayAdapter = new ChatsArrayAdapter(contextoPai, R.layout.lista_chats);
        listView =  view.findViewById(R.id.listaDeChats);
        // With ALWAYS_SCROLL the list jumps to its last row whenever the adapter's data changes.
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setAdapter(chatsArrayAdapter);

        // Se já tem elementos limpa por garantia
        if(chatsArrayAdapter.getCount() >0)
            chatsArrayAdapter.clear();

        String urlConsultaChats = getString(R.string.urlConsultaChats);
        Map<String, String> params = new HashMap<String, String>();
        // The server is asked only for matched conversations (temMatch 1) of the current user,
        // identified by getMeuId.
        params.put("CHAVE_APP",ControladorGeral.getInstance().getCHAVE_APP());
        params.put("temMatch", "1");
        params.put("idUsuario", Integer.toString(ControladorGeral.getInstance().getMeuId()));

        // Força o status para Visivel
        Util.LigaProgressBar(view.findViewById(R.id.progress_overlay), View.VISIBLE);

        // Recebe os dados e posiciona no array adapter
        try {
            jsonArrayReq = new JsonArrayRequestCustom(urlConsultaChats, params,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {

                            // Desliga a Progress bar ja existente no layout
                            Util.LigaProgressBar(view.findViewById(R.id.progress_overlay), View.GONE);

                            // An empty array leaves the list empty; the overlay has already been
                            // hidden either way.
                            if(response.length()>0){
                                try {
                                    // Itera em cada jsonObject trata e posiciona cada item do array
                                    for (int i = 0; i < response.length(); i++) {
                                        // optInt and optString return 0 and "" for missing keys,
                                        // so incomplete objects still become rows. getJSONObject
                                        // throws JSONException when an element is not an object.
                                        ChatsUsuario usuarios = new ChatsUsuario(
                                                response.getJSONObject(i).optInt("idLida")
                                                ,response.getJSONObject(i).optInt("idRemetente")
                                                ,response.getJSONObject(i).optInt("idDestinatario")
                                                ,response.getJSONObject(i).optInt("idUsuario")
                                                ,response.getJSONObject(i).optString("tokenUsuario")
                                                ,response.getJSONObject(i).optString("txtApelido")
                                                ,response.getJSONObject(i).optString("dtCadastro")
                                                ,response.getJSONObject(i).optString("txtMensagem")
                                        );
                                        chatsArrayAdapter.add(usuarios);
                                    }
                                } catch (JSONException e) {
                                    // A JSONException ends the loop, and the rows added before it
                                    // stay in the list.
                                    Log.i("SCRIPT", "ERRO DETALHES CHATS: " + e.getMessage());
                                }
                            }
                            Log.i("SCRIPT", "Chats Consultada");
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The overlay is hidden here too, so it never stays visible after a failed
                    // request.
                    Log.i("SCRIPT", "ERRO CONSULTANDO CHATS: " + error.getMessage());
                    Util.LigaProgressBar(view.findViewById(R.id.progress_overlay), View.GONE);
                    Toast.makeText(contextoPai, getString(R.string.ERRO_CONEXAO), Toast.LENGTH_SHORT).show();
                }
            });

            // Adiciona o item na fila de request
            // An earlier load still pending would add its rows to this new adapter too.
            ControladorGeral.getInstance().cancelAllRequests(getString(R.string.volleyConsultaChats));
            ControladorGeral.getInstance().addToRequestQueue(jsonArrayReq, getString(R.string.volleyConsultaChats));
        }catch (Exception e){
                // Catches failures while building or queueing the request. The overlay stays
                // visible in that case, because it was shown before the try.
                Log.i("SCRIPT", e.getMessage());
        }
    }
}
