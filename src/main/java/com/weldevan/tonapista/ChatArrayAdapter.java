/*
 * Turns each ChatMessage into a chat row. getView inflates R.layout.right for the user's own
 * messages (proprio true) and R.layout.left for the partner's, then puts the message text in that
 * row's mensagem view.
 */
package com.weldevan.tonapista;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Mensagens do chat: as do próprio usuário em R.layout.right, as do outro em R.layout.left.
 */
class ChatArrayAdapter extends ArrayAdapter<ChatMessage> {

    /**
     * textViewResourceId only reaches ArrayAdapter; getView below picks its own layout for each
     * message.
     */
    public ChatArrayAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage chatMessage = getItem(position);
        // convertView is ignored and each call inflates anew, because a recycled row may carry the
        // other side's layout.
        View row = LayoutInflater.from(getContext()).inflate(chatMessage.proprio ? R.layout.right : R.layout.left, parent, false);
        TextView mensagem = row.findViewById(R.id.mensagem);
        mensagem.setText(chatMessage.mensagem);
        return row;
    }
}
