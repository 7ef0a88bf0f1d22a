/*
 * List adapter for chat rows, backed by its own chatsMessageList. getCount and getItem read that
 * list, so it, not the superclass storage, decides what is displayed. add writes to both lists,
 * while removals and top insertions touch only the private one and need an explicit
 * notifyDataSetChanged. getView binds each row and wires its buttons: tapping the row opens the
 * conversation, the photo opens it full screen, and the block button asks for confirmation,
 * removes the row and sends a block request.
 */
package com.weldevan.tonapista;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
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

class ChatsArrayAdapter extends ArrayAdapter<ChatsUsuario> {

    //region VARIAVEIS DE CLASSE

    private List<ChatsUsuario> chatsMessageList = new ArrayList<>();
    private Context context;
    /**
     * These fields are reassigned for every row in getView, so they only ever point at the views
     * of the most recently built row.
     */
    private TextView usuario, datahora, mensagem;

    /**
     * Holds the most recent block request.
     */
    private JsonArrayRequestCustom jsonArrayReq;

    //endregion

    //region CONSTRUTOR:

    public ChatsArrayAdapter(Context context, int textViewResourceId) {

        super(context, textViewResourceId);

        this.context = context;

    }

    //endregion

    @Override
    public void add(ChatsUsuario object) {

        chatsMessageList.add(object);

        // ArrayAdapter.add also stores the item in the superclass list and notifies observers
        // while notify-on-change is on, so a bulk load redraws as it goes.
        super.add(object);

    }

    /**
     * Removes rows whose partner (idUsuario) is idRemetente. It does not notify, so callers must call
     * notifyDataSetChanged.
     */
    public void removeItemEspecifico (Integer idRemetente) {

        // The bound is re-read each pass because getCount reads the list size. Stepping i back
        // re-checks the slot the next element shifted into. Example with partner ids [5,5,7] and
        // target 5: at i=0 the first 5 is removed, i returns to 0, the second 5 is removed, then 7
        // is kept.
        for (int i = 0; i < this.getCount(); i++) {

            if (this.getItem(i).idUsuario.equals(idRemetente)) {

                chatsMessageList.remove(i);
                i--;

            }

        }

    }

    /**
     * Inserts at the head of the private list only and does not notify.
     */
    public void adicionaTopo (int index, ChatsUsuario object) {

        chatsMessageList.add(0, object);

    }

    @Override
    public int getCount() {

        return this.chatsMessageList.size();

    }

    @Override
    public ChatsUsuario getItem(int index) {

        return this.chatsMessageList.get(index);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // The row is looked up by position at bind time. The click handlers below capture this
        // exact object, not the position.
        final ChatsUsuario chatsUsuario = getItem(position);

        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View row = inflater.inflate(R.layout.lista_chats, parent, false);

        usuario = row.findViewById(R.id.usuario);
        usuario.setText(chatsUsuario.txtApelido);

        // The nickname turns red when the last message came from someone other than the current
        // user and idLida is 0. Example: idRemetente 7, own id 3, idLida 0 gives red. If
        // idRemetente were 3, the color stays as it is.
        if ((!chatsUsuario.idRemetente.equals(ControladorGeral.getInstance().getMeuId())) && (chatsUsuario.idLida.equals(0))) {

            usuario.setTextColor(Color.RED);

        }

        datahora = row.findViewById(R.id.datahora);
        datahora.setText(chatsUsuario.dtCadastro);

        mensagem = row.findViewById(R.id.mensagem);
        mensagem.setText(chatsUsuario.txtMensagem);

        // The whole vertical text block acts as the button that opens the conversation with this
        // row's partner.
        LinearLayout iniciarChat = row.findViewById(R.id.linearLayoutVertical);

        iniciarChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, ChatPrincipal.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("MEUS_CHATS", true);
                intent.putExtra("idUsuario", chatsUsuario.idUsuario);
                intent.putExtra("tokenUsuario", chatsUsuario.tokenUsuario);
                intent.putExtra("txtApelido", chatsUsuario.txtApelido);

                context.startActivity(intent);
            }
        });


        //region BOTÃO BLOQUEAR USUARIO:

        ImageView botaoBloquear = row.findViewById(R.id.botaoBloquear);

            botaoBloquear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    caixaDialogo("GERAL", context.getString(R.string.BLOQUEIO_USUARIO), position, chatsUsuario);

                }
            });

        //endregion

        //region BOTÃO FOTO DE USUARIO:

        ImageView botaoFoto = row.findViewById(R.id.botaoFoto);

        botaoFoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, FotoTelaCheia.class);
                // The id is sent as a string because FotoTelaCheia reads it with getStringExtra.
                intent.putExtra("idUsuario", Integer.toString(chatsUsuario.idUsuario));

                context.startActivity(intent);

            }
        });
        //endregion

        return row;
    }

    /**
     * Shows a yes/no confirmation. Only "yes" blocks the user, and "no" just closes the dialog.
     */
    void caixaDialogo (String tipo, String aviso, final Integer posicao, final ChatsUsuario chatsUsuario) {

        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_confirmacao);
        dialog.show();

        final TextView t = dialog.findViewById(R.id.mensagemDialogoConfirmacao);
        t.setText(aviso);

        final Button botaoNao = dialog.findViewById(R.id.botaoNao);
        final Button botaoSim = dialog.findViewById(R.id.botaoSim);

        dialog.show();

        botaoNao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        botaoSim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Fecha dialog:
                dialog.dismiss();

                // Primeiro, remove item da lista:
                chatsMessageList.remove(getItem(posicao));
                notifyDataSetChanged();

                String urlBloqueaUsuario = context.getString(R.string.urlBloqueaUsuario);

                Map<String, String> params = new HashMap<String, String>();
                params.put("CHAVE_APP", ControladorGeral.getInstance().getCHAVE_APP());
                params.put("idUsuarioAtivo", Integer.toString(ControladorGeral.getInstance().getMeuId()));
                // The current user is the active side of the block and the row's partner is the
                // passive side.
                params.put("idUsuarioPassivo", Integer.toString(chatsUsuario.idUsuario));

                try {

                    jsonArrayReq = new JsonArrayRequestCustom(urlBloqueaUsuario, params,
                            new Response.Listener<JSONArray>() {
                                @Override
                                public void onResponse(JSONArray response) {

                                    Log.i("SCRIPT", "Usuário Bloqueado");

                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.i("SCRIPT", "ERRO BLOQUEANDO USUÁRIO: " + error.getMessage());
                            Toast.makeText(context, context.getString(R.string.ERRO_CONEXAO), Toast.LENGTH_SHORT).show();
                        }
                    }
                    );

                    // LIGA NA FILA DE REQUISICOES
                    ControladorGeral.getInstance().addToRequestQueue(jsonArrayReq, context.getString(R.string.volleyBloqueaUsuario));

                } catch (Exception ex) {

                    Log.i("SCRIPT", ex.getMessage());

                }

            }
        });

    }

}
