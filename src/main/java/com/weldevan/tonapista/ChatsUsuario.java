/*
 * Plain holder for one chat row, filled either from the chats query JSON or from a relayed chat
 * broadcast. idUsuario is the conversation partner, used for opening the chat, blocking and
 * loading the photo. idLida equal to 0, together with a sender other than the current user, marks
 * the row as unread in the chats adapter.
 */
package com.weldevan.tonapista;

public class ChatsUsuario {

    //region VARIAVEIS DE CLASSE

    public Integer idLida;
    public Integer idRemetente;
    public Integer idDestinatario;
    public Integer idUsuario;
    public String tokenUsuario;
    public String txtApelido;
    public String dtCadastro;
    public String txtMensagem;

    //endregion

    //region CONTSTRUTOR:

    public ChatsUsuario(Integer idLida, Integer idRemetente, Integer idDestinatario, Integer idUsuario, String tokenUsuario,
                        String txtApelido, String dtCadastro, String txtMensagem) {

        this.idLida = idLida;
        this.idRemetente = idRemetente;
        this.idDestinatario = idDestinatario;
        this.idUsuario = idUsuario;
        this.tokenUsuario = tokenUsuario;
        this.txtApelido = txtApelido;
        this.dtCadastro = dtCadastro;
        this.txtMensagem = txtMensagem;

    }

    //endregion

}
