/*
 * Runs a one-to-one chat with the user whose id, token and nickname come in the launching intent.
 * onCreate loads the message history from the server into a ChatArrayAdapter. Each entry counts as
 * the user's own when its sender id equals the app's own id. A local broadcast receiver appends
 * new messages from the same partner. sendChatMessage adds the typed text at once and posts it
 * with both tokens and the sender's nickname, taking the bubble off again if the request fails.
 * The toolbar menu and the back key route to Home, the open chats list, profile editing or the
 * Util helpers.
 */
package com.weldevan.tonapista;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatPrincipal extends AppCompatActivity {

    /**
     * Holds the text being typed; sendChatMessage reads it and clears it on every send attempt.
     */
    private EditText chatText;
    private ImageView buttonSend;
    private ImageView buttonFoto;
    private ListView listView;
    private ChatArrayAdapter chatArrayAdapter;
    private Toolbar toolbar;
    private JsonArrayRequestCustom jsonArrayReq;
    private JsonObjectRequestCustom jsonObjReq;
    /**
     * idUsuario is the chat partner, taken from the intent and sent as idDestinatario; the other
     * two are overwritten by each incoming broadcast.
     */
    Integer idUsuario,idRemetente,idDestinatario;
    /**
     * txtMensagem and dtCadastro also hold only the latest broadcast's values; tokenUsuario and
     * txtApelido come from the intent.
     */
    String txtMensagem,dtCadastro,tokenUsuario,txtApelido;
    /**
     * Shows a pushed message only when its sender is this chat's partner, always as a not-own
     * message. Example: with partner 42, a broadcast from sender 42 is added and one from sender 7
     * is ignored. Any exception while reading the extras is caught and only logged.
     */
    private BroadcastReceiver meuMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals(getString(R.string.novaMensagemChat))) {
                    Bundle extras = intent.getExtras();
                    idRemetente = extras.getInt("idRemetente");
                    idDestinatario = extras.getInt("idDestinatario");
                    dtCadastro = extras.getString("dtCadastro");
                    txtMensagem = extras.getString("txtMensagem");
                    if (idUsuario.equals(idRemetente)) {
                        chatArrayAdapter.add(new ChatMessage(false, txtMensagem));
                    }
                }
            } catch (Exception e) {Log.i("SCRIPT", "FALHA ENVIO MENSAGEM BROADCAST");}
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_principal);

        Intent parentActivityIntent = getIntent();
        // A missing extra gives partner id 0, which then goes into both the history query and
        // every send.
        idUsuario = parentActivityIntent.getIntExtra("idUsuario",0);
        tokenUsuario = parentActivityIntent.getStringExtra("tokenUsuario");
        txtApelido = parentActivityIntent.getStringExtra("txtApelido");

        toolbar = findViewById(R.id.toolbar_chat_principal);
        toolbar.setBackgroundColor(getResources().getColor(R.color.colorCinzaClarinho));
        TextView txt_Toolbar = findViewById(R.id.tituloToolBar);
        // The partner's nickname from the intent becomes the toolbar title.
        txt_Toolbar.setText(txtApelido);
        setSupportActionBar(toolbar);

        buttonFoto = findViewById(R.id.foto);
        listView = findViewById(R.id.msgview);
        buttonSend = findViewById(R.id.send); //the button send on the chat

        // The adapter uses the application context and the right layout as its item resource;
        // every message, own or not, goes through it.
        chatArrayAdapter = new ChatArrayAdapter(getApplicationContext(), R.layout.right);
        listView.setAdapter(chatArrayAdapter);
        // The receiver is registered here and removed in onDestroy, so messages that arrive while
        // the screen is stopped still reach the list.
        LocalBroadcastManager.getInstance(this).registerReceiver(meuMessageReceiver, new IntentFilter(getString(R.string.novaMensagemChat)));

        chatText = findViewById(R.id.msg);
        chatText.setOnKeyListener(new View.OnKeyListener() { // ENVIA MENSAGEM VIA TECLADO
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter sends; returning the result of sendChatMessage
                // consumes Enter only when a non-empty message went out, so for empty text the key
                // falls through to the EditText.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    try {
                        return sendChatMessage();
                    } catch (IOException e) {Log.i("SCRIPT", "FALHA ENVIO MENSAGEM TECLADO" + e.getMessage());}
                }
                return false;
            }
        });

        buttonSend.setOnClickListener(new View.OnClickListener() { // ENVIA MENSAGEM VIA MOUSE
            @Override
            public void onClick(View arg0) {
                try {
                    // The click path ignores the return value; an empty box only clears the field
                    // and adds nothing.
                    sendChatMessage();
                } catch (IOException e) {
                    Log.i("SCRIPT", "FALHA ENVIO MENSAGEM MOUSE" + e.getMessage());
                }
            }
        });

        // ALWAYS_SCROLL makes the list follow new rows even when the user has scrolled up.
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setAdapter(chatArrayAdapter);

        buttonFoto.setOnClickListener(new View.OnClickListener() { // ABRE FOTO DO USUARIO EM TELA CHEIA
            @Override
            public void onClick(View view) {
                // The partner id travels as a String extra here, not as an int.
                Intent fotoTelaCheiaIntent = new Intent(ChatPrincipal.this, FotoTelaCheia.class);
                fotoTelaCheiaIntent.putExtra("idUsuario", Integer.toString(idUsuario));
                startActivity(fotoTelaCheiaIntent);
            }
        });

        //to scroll the list view to bottom on data change
        listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setAdapter(chatArrayAdapter);
        // Fires on every change of the adapter: history rows, broadcasts, local sends and removal
        // after a failed send. Each time it jumps the selection to the last row.
        chatArrayAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                listView.setSelection(chatArrayAdapter.getCount() - 1);
            }
        });

        // The history query sends the app's own id as idRemetente and the partner as
        // idDestinatario; the rows are added in the order the server returns them.
        String url = getString(R.string.urlConsultaMensagem);
        Map<String, String> requestParameters = new HashMap<String, String>();
        requestParameters.put("CHAVE_APP", ControladorGeral.getInstance().getCHAVE_APP());
        requestParameters.put("idRemetente", Integer.toString(ControladorGeral.getInstance().getMeuId()));
        requestParameters.put("idDestinatario", Integer.toString(idUsuario));

        try {
            jsonArrayReq = new JsonArrayRequestCustom(url, requestParameters,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            // An empty array adds nothing, but the success line is still logged.
                            if (response.length() > 0) {
                                try {
                                    Integer[] db_idRemetente = new Integer[response.length()];
                                    String[] db_dtCadastro = new String[response.length()];
                                    String[] db_txtMensagem = new String[response.length()];
                                    for (int i = 0; i < response.length(); i++) {
                                        db_idRemetente[i] = response.getJSONObject(i).optInt("idRemetente");
                                        db_dtCadastro[i] = response.getJSONObject(i).optString("dtCadastro");
                                        db_txtMensagem[i] = response.getJSONObject(i).optString("txtMensagem");
                                        // Marks ownership: a row whose sender equals the app's own
                                        // id is added as own (true), any other sender as not own.
                                        // Example: own id 5, rows from 5, 42, 5 give own, partner,
                                        // own.
                                        if (db_idRemetente[i].equals(ControladorGeral.getInstance().getMeuId())) {
                                            chatArrayAdapter.add(new ChatMessage(true, db_txtMensagem[i]));
                                        } else {
                                            chatArrayAdapter.add(new ChatMessage(false, db_txtMensagem[i]));
                                        }
                                    }
                                } catch (JSONException e) {Log.i("SCRIPT", "ERRO DETALHES MENSAGEM: " + e.getMessage());}
                            }
                            Log.i("SCRIPT", "Mensagem Consultada");
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed history load is only logged; the screen stays usable for sending.
                    Log.i("SCRIPT", "ERRO CONSULTANDO MENSAGEM: " + error.getMessage());
                }
            });
            ControladorGeral.getInstance().addToRequestQueue(jsonArrayReq, getString(R.string.volleyConsultaMensagem));
        } catch (Exception e) { Log.i("SCRIPT", e.getMessage());}
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i("SCRIPT", "ChatPrincipal onRestart");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("SCRIPT", "ChatPrincipal onStart");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("SCRIPT","ChatPrincipal onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("SCRIPT", "ChatPrincipal onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the registration in onCreate; until then broadcasts keep
        // reaching the adapter even while the screen is stopped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(meuMessageReceiver);
        Log.i("SCRIPT", "ChatPrincipal onDestroy");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar_chat_principal, menu);
        return true;
    }

    @Override
    public void onBackPressed() {
// ABAIXO TRATAMENTOS PARA POSSIVEIS ORIGENS DO CHAT (CHATS_ABERTOS/MEUS_CHATS)
        if (getIntent().getBooleanExtra("CHATS_ABERTOS", false)) {
            // Each origin flag is removed before navigating, so it acts once; a later back press
            // on the same intent falls through to finish.
            getIntent().removeExtra("CHATS_ABERTOS");
            Intent chatsAbertosIntent = new Intent(this, ChatsAbertos.class);
            chatsAbertosIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(chatsAbertosIntent);
        } else if (getIntent().getBooleanExtra("MEUS_CHATS", false)) {
            getIntent().removeExtra("MEUS_CHATS");
            Intent homeActivityIntent = new Intent(this, Home.class);
            homeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Home receives CHAT=true on both the back path and the home menu item.
            homeActivityIntent.putExtra("CHAT",true);
            startActivity(homeActivityIntent);
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent homeActivityIntent;
        switch (item.getItemId()) {
            case R.id.action_home:
                homeActivityIntent = new Intent(this, Home.class);
                homeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                homeActivityIntent.putExtra("CHAT",true);
                startActivity(homeActivityIntent);
                break;
            case R.id.action_sair_pista:
                // Leaving the place needs a current place id in the shared controller; without one
                // only a toast is shown.
                if (ControladorGeral.getInstance().getIdPOI() == null) {
                    Toast.makeText(this, getString(R.string.SEM_PISTA), Toast.LENGTH_SHORT).show();
                } else {
                    Util update = new Util();
                    update.sairPista(this, ControladorGeral.getInstance().getMeuId(), ControladorGeral.getInstance().getIdPOI());
                }
                break;
            case R.id.action_settings:
                Intent alteraPerfilIntent = new Intent(this, AlteraPerfil.class);
                alteraPerfilIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(alteraPerfilIntent);
                break;
            case R.id.action_sair_app:
                Util.excluiUsuario(this);
                break;
        }
        // Every item, handled or not, still passes through the superclass's handling.
        return super.onOptionsItemSelected(item);
    }

    private boolean sendChatMessage() throws IOException {
        // Trimming comes before stripping newlines, so "  a\nb  " becomes "ab". The box is cleared
        // before the empty check, so whitespace-only input is simply wiped.
        String texto = chatText.getText().toString().trim().replace("\n","");
        chatText.setText(""); // limpa área de texto da mensagem
        if (texto.equals("")) return false; // saindo se mensagem vazia

        // The bubble is added locally before the request is queued. A failed send takes it off and
        // tells the user.
        final ChatMessage mensagem = new ChatMessage(true, texto);
        chatArrayAdapter.add(mensagem);
        String url = getString(R.string.urlEnviarMensagem);
        Map<String, String> requestParameters = new HashMap<String, String>();
        requestParameters.put("CHAVE_APP", ControladorGeral.getInstance().getCHAVE_APP());
        requestParameters.put("txtApelido", ControladorGeral.getInstance().getMeuApelido());
        requestParameters.put("idRemetente", Integer.toString(ControladorGeral.getInstance().getMeuId()));
        requestParameters.put("idDestinatario", Integer.toString(idUsuario));
        // Both tokens go with the message, the sender's from the shared controller and the
        // partner's from the launching intent.
        requestParameters.put("tokenRemetente", ControladorGeral.getInstance().getMeuToken());
        requestParameters.put("tokenDestinatario", tokenUsuario);
        requestParameters.put("txtMensagem", texto);

        try {
            jsonObjReq = new JsonObjectRequestCustom(url, requestParameters,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.i("SCRIPT", "Mensagem Enviada");
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.i("SCRIPT", "FALHA ENVIO MENSAGEM PUSH" + error.getMessage());
                    // Removal triggers the data observer, so the list scrolls to the new last row.
                    chatArrayAdapter.remove(mensagem);
                    Toast.makeText(ChatPrincipal.this, getString(R.string.ERRO_CONEXAO), Toast.LENGTH_SHORT).show();
                }
            });
            ControladorGeral.getInstance().addToRequestQueue(jsonObjReq, getString(R.string.volleyEnviarMensagem));
        } catch (Exception e) { Log.i("SCRIPT", e.getMessage());}
        // True is returned for any non-empty text, even when building or queueing the request
        // threw and only a log line was written.
        return true;
    }

}
