/*
 * Handles incoming Firebase data messages. Both ids are parsed first, and a message missing either
 * is dropped. After that the service only acts when the recipient is the current user. A
 * "COMBINACAO" message raises a system notification that opens ChatPrincipal with the sender. A
 * "CHAT" message is relayed as a local broadcast, which ChatsAbertos receives while it is started.
 * The OnMessageListener methods pass onNewMessage on to one registered listener.
 */
package com.weldevan.tonapista;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FirebaseMessagingServiceControlador extends FirebaseMessagingService implements OnMessageListener {

    private OnMessageListener onMessageListener;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // TRATA DA MENSAGEM RECEBIDA:
        Map<String, String> data = remoteMessage.getData();

        // Both ids must be present and numeric; a message without them is dropped.
        Integer idRemetente, idDestinatario;
        try {
            // Integer.parseInt throws NumberFormatException for a null string too, so a missing id
            // key also drops the message.
            idRemetente = Integer.parseInt(data.get("idRemetente"));
            idDestinatario = Integer.parseInt(data.get("idDestinatario"));
        } catch (NumberFormatException e) {
            return;
        }
        String tokenRemetente = data.get("tokenRemetente");
        String tokenDestinatario = data.get("tokenDestinatario");
        String txtApelido = data.get("txtApelido");
        String txtMensagem = data.get("txtMensagem");
        String dtCadastro = data.get("dtCadastro");
        String dtCombinacao = data.get("dtCombinacao");
        String classeMensagem = data.get("classeMensagem");

        if (remoteMessage.getData().size() > 0) {

            // If no own id is stored yet, equals returns false and the message is ignored.
            if (idDestinatario.equals(ControladorGeral.getInstance().getMeuId())) {

                if (classeMensagem.equals("COMBINACAO")) {

                    // The sender becomes the chat partner the notification opens.
                    sendNotification(idRemetente, tokenRemetente, txtApelido, txtMensagem);

                } else if (classeMensagem.equals("CHAT")) {

                    Intent intent = new Intent();
                    intent.setAction(this.getString(R.string.novaMensagemChat));
                    intent.putExtra("idRemetente", idRemetente);
                    intent.putExtra("idDestinatario", idDestinatario);
                    intent.putExtra("tokenRemetente", tokenRemetente);
                    intent.putExtra("tokenDestinatario", tokenDestinatario);
                    intent.putExtra("txtApelido", txtApelido);
                    intent.putExtra("dtCadastro", dtCadastro);
                    intent.putExtra("txtMensagem", txtMensagem);
                    // dtCombinacao is null when the data lacks that key. ChatsAbertos updates its
                    // list only for such messages.
                    intent.putExtra("dtCombinacao", dtCombinacao);

                    // A local broadcast reaches only receivers registered in this app's process.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                }

            }

        }

    }

    private void sendNotification(Integer idUsuario, String tokenUsuario, String txtApelido, String txtMensagem) {

        // CLEAR_TOP closes any activities above an existing ChatPrincipal when the notification is
        // tapped.
        Intent intent = new Intent(this, ChatPrincipal.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("idUsuario", idUsuario);
        intent.putExtra("tokenUsuario", tokenUsuario);
        intent.putExtra("txtApelido", txtApelido);

        // FLAG_ONE_SHOT lets this pending intent be sent only once; FLAG_UPDATE_CURRENT gives a
        // pending one still untapped this sender's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The channel id is the app name, the same id the channel below is created with.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_like)
                .setSound(defaultSoundUri)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(txtMensagem)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O on. Creating a channel that already exists does not
        // create a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.app_name), getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(notificationChannel);

        }

        // A fixed id of 0 makes each new notification replace the one before it.
        notificationManager.notify(0, notificationBuilder.build());

    }

    @Override
    public void onNewMessage() {

        // Without a registered listener the call does nothing.
        if (onMessageListener != null) {
            onMessageListener.onNewMessage();
        }

    }

    public void setOnMessageListener(OnMessageListener onMessageListener) {

        // A null argument is ignored, so the previous listener, if any, stays in place.
        if (onMessageListener != null){

            this.onMessageListener = onMessageListener;

        }

    }

}
