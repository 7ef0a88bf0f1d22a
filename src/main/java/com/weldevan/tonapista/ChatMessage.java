package com.weldevan.tonapista;

/**
 * Uma mensagem do chat. proprio é true para as mensagens do próprio usuário.
 */
public class ChatMessage {

    public boolean proprio;
    public String mensagem;

    public ChatMessage(boolean proprio, String mensagem) {
        this.proprio = proprio;
        this.mensagem = mensagem;
    }
}
