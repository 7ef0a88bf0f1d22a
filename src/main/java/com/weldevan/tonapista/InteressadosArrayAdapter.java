/*
 * Lists ChatsUsuario entries as rows showing a nickname, with actions to view the photo, block the
 * user or like them. A like queues a combination request to the server and opens ChatPrincipal
 * straight away, without waiting for the reply. A block asks for confirmation, removes the row
 * locally and queues a block request, showing a toast if that request fails. The adapter keeps its
 * own chatsMessageList, and getCount and getItem read only that list, so it alone decides what the
 * ListView shows.
 */
package com.weldevan.tonapista;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

class InteressadosArrayAdapter extends ArrayAdapter<ChatsUsuario> {

    /**
     * The context given at construction; it launches the activities and dialogs, so it must be
     * able to start activities and show windows.
     */
    private Context context;

    private TextView usuario;

    private JsonArrayRequestCustom jsonArrayReq;

    // Esta é a lista que vai ser apresentada na listview
    private List<ChatsUsuario> chatsMessageList = new ArrayList<>();

    public InteressadosArrayAdapter(final Context context, int resource) {

        super(context, resource);

        this.context = context;
    }

    // Ele pega, via parâmetro de entrada, os valores que serão inseridos na lista
    @Override
    public void add(ChatsUsuario chatsMessageObject) {

        // The entry goes into the local list and also into ArrayAdapter's own storage. super.add
        // then notifies the list view, since notify-on-change is on by default.
        chatsMessageList.add(chatsMessageObject);
        super.add(chatsMessageObject);
    }

    // Remove da lista os itens do remetente informado
    public void removeItemEspecifico(Integer idRemetente) {

        // Changes only the local list and does not notify, so the caller has to call
        // notifyDataSetChanged for the rows to update.
        for (int i = 0; i < this.getCount(); i++) {

            // equals compares the Integer values; == on two Integer objects would compare
            // references.
            if (this.getItem(i).idRemetente.equals(idRemetente)) {

                // Remove o item da lista
                chatsMessageList.remove(i);
                // Steps back so the element that shifted into index i is checked too. For example,
                // [A(5), B(5), C(7)] with id 5 removes A at i=0, rechecks i=0 and removes B,
                // leaving [C].
                i--;
            }
        }
    }

    // Adiciona um item no topo da lista
    public void adicionaTopo(int position, ChatsUsuario chatsMessageObject) {

        // Always inserts at index 0 whatever position is passed. Like removeItemEspecifico, it
        // does not notify the list view.
        chatsMessageList.add(0,chatsMessageObject);
    }

    @Override
    public int getCount() {

        // Overridden so the ListView reads the local list rather than ArrayAdapter's storage
        // filled by super.add.
        return this.chatsMessageList.size();
    }

    @Override
    public ChatsUsuario getItem(int index) {

        return this.chatsMessageList.get(index);
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {

        final ChatsUsuario chatsUsuario = getItem(position);

        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflates a new row on every call without reusing convertView. The usuario field
        // therefore always points at the most recently built row.
        View row = inflater.inflate(R.layout.lista_interessados, parent, false);

        usuario = row.findViewById(R.id.usuario);
        usuario.setText(chatsUsuario.txtApelido);

        LinearLayout exibirFoto = row.findViewById(R.id.linearLayoutVertical);
        exibirFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //  Cria a intent e passa para a activity responsável
                Intent exibirPerfil = new Intent(context, FotoTelaCheia.class);
                // The user id is passed as a String here, while the like action below passes it as
                // an int.
                exibirPerfil.putExtra("idUsuario", Integer.toString(chatsUsuario.idUsuario));
                context.startActivity(exibirPerfil);
            }
        });

        //  Definir uma ação para bloquear
        ImageView botao_bloquear = row.findViewById(R.id.botaoBloquear);
        botao_bloquear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //  Pedir uma confirmação para bloquear o usuário
                caixaDialogo("GERAL", context.getString(R.string.BLOQUEIO_USUARIO), position, chatsUsuario);
            }
        });

        ImageView botaoLike = row.findViewById(R.id.botaoLike);
        botaoLike.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                //  Atualiza a combinação entre os usuários
                String URL_AVALIA_COMBINACAO = context.getString(R.string.urlAtualizaCombinacao);

                // The other user's id and token come from the tapped row, and the caller's own id,
                // token and nickname come from ControladorGeral.
                String paramIdUsuario2 = Integer.toString(chatsUsuario.idUsuario);
                String paramTokenUsuario2 = chatsUsuario.tokenUsuario;

                Map<String, String> params = new HashMap<String, String>();

                params.put("CHAVE_APP", ControladorGeral.getInstance().getCHAVE_APP());
                params.put("idUsuario1", Integer.toString(ControladorGeral.getInstance().getMeuId()));
                params.put("idUsuario2", paramIdUsuario2);
                params.put("tokenUsuario1",ControladorGeral.getInstance().getMeuToken());
                params.put("tokenUsuario2",paramTokenUsuario2);
                params.put("txtApelido",ControladorGeral.getInstance().getMeuApelido());

                try
                {
                    // Both listeners are empty, so the server's reply or error has no effect on
                    // the screen.
                    jsonArrayReq = new JsonArrayRequestCustom(URL_AVALIA_COMBINACAO,
                            params,
                            new Response.Listener<JSONArray>() {
                                @Override
                                public void onResponse(JSONArray response) { }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });

                    // Only queues the request; the chat below opens right away, whatever the
                    // request's outcome.
                    ControladorGeral.getInstance().addToRequestQueue(jsonArrayReq,context.getString(R.string.volleyAtualizaCombinacao));
                }
                catch(Exception e) {

                }

                //  Cria a intent e passa para a activity responsável
                Intent iniciarChat = new Intent(context, ChatPrincipal.class);
                // CHATS_ABERTOS is true, and the other user's id, token and nickname are passed so
                // ChatPrincipal can open this conversation.
                iniciarChat.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                iniciarChat.putExtra("CHATS_ABERTOS", true);
                iniciarChat.putExtra("idUsuario", chatsUsuario.idUsuario);
                iniciarChat.putExtra("tokenUsuario", chatsUsuario.tokenUsuario);
                iniciarChat.putExtra("txtApelido", chatsUsuario.txtApelido);
                context.startActivity(iniciarChat);
            }
        });

        return row;
    }

    //  Este método exibe uma caixa de diálogo específica de confirmação de interessado
    void caixaDialogo(String cat, String texto, final Integer position, final ChatsUsuario chatsUsuario) {

        // Uses the layout dialog_confirmacao. "Não" only dismisses; "Sim" removes the row and
        // blocks the user.
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_confirmacao);

        dialog.show();

        TextView mensagemDialogo = dialog.findViewById(R.id.mensagemDialogoConfirmacao);
        mensagemDialogo.setText(texto);

        Button botaoNao = dialog.findViewById(R.id.botaoNao);
        Button botaoSim = dialog.findViewById(R.id.botaoSim);

        dialog.show();

        botaoNao.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                dialog.dismiss();
            }
        });

        botaoSim.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                dialog.dismiss();

                //  Exclui o interessado
                chatsMessageList.remove(InteressadosArrayAdapter.this.getItem(position));
                // Removes the entry from the local list by object, then notifies so the ListView
                // drops the row before the request is sent.
                notifyDataSetChanged();

                //  Insere o bloqueio do usuário
                String URL_BLOQUEIA_USUARIO = context.getString(R.string.urlBloqueaUsuario);

                Map<String, String> params = new HashMap<String, String>();

                params.put("CHAVE_APP", ControladorGeral.getInstance().getCHAVE_APP());
                params.put("idUsuarioAtivo", Integer.toString(ControladorGeral.getInstance().getMeuId()));
                params.put("idUsuarioPassivo", Integer.toString(chatsUsuario.idUsuario));

                try
                {
                    jsonArrayReq = new JsonArrayRequestCustom(URL_BLOQUEIA_USUARIO,
                            params,
                            new Response.Listener<JSONArray>() {
                                @Override
                                public void onResponse(JSONArray response) { }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The row has already been removed locally, so a failed block request
                            // shows only this toast and leaves the list as it is.
                            Toast.makeText(context, context.getString(R.string.ERRO_CONEXAO), Toast.LENGTH_SHORT).show();
                        }
                    });

                    ControladorGeral.getInstance().addToRequestQueue(jsonArrayReq,context.getString(R.string.volleyBloqueaUsuario));
                }
                catch(Exception e) {

                }
            }
        });
    }
}
