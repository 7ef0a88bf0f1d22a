/*
 * Robolectric tests for the one-to-one chat screen ChatPrincipal, the push service
 * FirebaseMessagingServiceControlador and the full-screen photo FotoTelaCheia. Messages are seeded
 * and checked through Anfitriao.posta against the local server. Pushes are handed straight to the
 * service's onMessageReceived. Anfitriao.espera runs the main looper while answers come back on
 * other threads. Each test starts with HomeTest.usuario, whose returned id serves as the current
 * user.
 */
package com.weldevan.tonapista;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    static Intent conversaCom(int id, String apelido) {
        // The token extra is "aparelho-" plus the nickname, the same form given to
        // Anfitriao.cadastra; Sara, for example, gets "aparelho-Sara".
        return new Intent().putExtra("idUsuario", id).putExtra("tokenUsuario", "aparelho-" + apelido).putExtra("txtApelido", apelido);
    }

    static void envia(int de, int para, String texto) throws Exception {
        // Posts a message as another device would. The nickname and both tokens are empty, and
        // only the two ids and the text vary.
        Anfitriao.posta(R.string.urlEnviarMensagem, "txtApelido", "", "idRemetente", "" + de, "idDestinatario", "" + para,
                "tokenRemetente", "", "tokenDestinatario", "", "txtMensagem", texto);
    }

    /** A push message as Firebase delivers it to the app's service. */
    static void push(String classe, int de, int para, String dtCombinacao) {
        // Every field derives from the sender id, so assertions can recognise the sender. With de
        // = 5, for example, the push carries tokenRemetente "aparelho-5", the nickname "Quem 5"
        // and the text "mensagem de 5".
        Map<String, String> dados = new HashMap<>();
        dados.put("idRemetente", "" + de);
        dados.put("idDestinatario", "" + para);
        dados.put("tokenRemetente", "aparelho-" + de);
        dados.put("txtApelido", "Quem " + de);
        dados.put("txtMensagem", "mensagem de " + de);
        dados.put("dtCadastro", "2026-12-17 10:00:00.000000");
        dados.put("classeMensagem", classe);
        // CHAT pushes pass null and carry no dtCombinacao, while COMBINACAO pushes set it.
        if (dtCombinacao != null) dados.put("dtCombinacao", dtCombinacao);
        // Each call sets up a fresh service instance, so nothing held in one instance carries over
        // to the next push.
        Robolectric.setupService(FirebaseMessagingServiceControlador.class).onMessageReceived(new RemoteMessage(dados));
    }

    @Test
    public void conversa() throws Exception {
        int eu = HomeTest.usuario("Rui");
        int sara = Anfitriao.cadastra("aparelho-Sara", "Sara");
        envia(sara, eu, "oi Rui");
        envia(eu, sara, "oi Sara");
        ActivityController<ChatPrincipal> controle = Robolectric.buildActivity(ChatPrincipal.class, conversaCom(sara, "Sara")).setup();
        ChatPrincipal tela = controle.get();
        final ListView lista = tela.findViewById(R.id.msgview);
        Anfitriao.espera(() -> lista.getAdapter().getCount() == 2);
        // Sara's message to the user comes first and is not the user's own; the user's reply
        // follows, marked proprio.
        assertFalse(((ChatMessage) lista.getAdapter().getItem(0)).proprio);
        assertTrue(((ChatMessage) lista.getAdapter().getItem(1)).proprio);

        EditText texto = tela.findViewById(R.id.msg);
        texto.setText("  ");
        // A text of only spaces sends nothing. Of the three attempts only two add a message, and
        // the Enter key sends like the button.
        tela.findViewById(R.id.send).performClick();
        texto.setText("tudo bem?");
        tela.findViewById(R.id.send).performClick();
        texto.setText("vamos dançar");
        texto.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The count is already 4 right after the clicks, before any server answer, so sent
        // messages show at once.
        assertEquals(4, lista.getAdapter().getCount());
        // Asking the server for Sara to Rui returns both directions, four messages, the last being
        // the one sent with Enter.
        Anfitriao.espera(() -> new JSONArray(Anfitriao.posta(R.string.urlConsultaMensagem, "idRemetente", "" + sara, "idDestinatario", "" + eu)).length() == 4);
        assertEquals("vamos dançar", new JSONArray(Anfitriao.posta(R.string.urlConsultaMensagem, "idRemetente", "" + sara,
                "idDestinatario", "" + eu)).getJSONObject(3).getString("txtMensagem"));

        // a CHAT push from the partner shows in the open chat; from anyone else, or for another user, not
        push("CHAT", sara, eu, null);
        // A sender or a recipient 1000 away from the open pair does not match this conversation.
        // Those two pushes add nothing, so the count reaches only 5.
        push("CHAT", sara + 1000, eu, null);
        push("CHAT", sara, eu + 1000, null);
        Anfitriao.espera(() -> lista.getAdapter().getCount() == 5);
        assertEquals("mensagem de " + sara, ((ChatMessage) lista.getAdapter().getItem(4)).mensagem);

        // a push while the chat is in the background is there on return
        controle.pause().stop();
        // This push arrives while the screen is stopped, and after restart the count reaches 6.
        push("CHAT", sara, eu, null);
        controle.restart().start().resume();
        Anfitriao.espera(() -> lista.getAdapter().getCount() == 6);

        // a message the server did not take leaves the list, and the user is told
        Anfitriao.servidor().foraDoAr = true;
        texto.setText("perdida");
        tela.findViewById(R.id.send).performClick();
        Anfitriao.esperaErro();
        // The count is checked only after the error toast, and by then the failed message has been
        // taken off the list.
        assertEquals(6, lista.getAdapter().getCount());
        Anfitriao.servidor().foraDoAr = false;

        tela.findViewById(R.id.foto).performClick();
        FotoTelaCheia foto = (FotoTelaCheia) Anfitriao.proxima(tela);
        // The photo screen receives the partner id as a String extra, while the chat screen uses
        // an int.
        assertEquals("" + sara, foto.getIntent().getStringExtra("idUsuario"));

        shadowOf(tela).clickMenuItem(R.id.action_home);
        // The home menu item opens Home with CHAT set, the same extra that ChatsTest uses to open
        // Home on its chat list.
        assertTrue(shadowOf(tela).getNextStartedActivity().getBooleanExtra("CHAT", false));
        tela.onBackPressed();
        // Without an origin extra, back only finishes the chat.
        assertTrue(tela.isFinishing());
    }

    @Test
    public void voltaParaDeOndeVeio() throws Exception {
        HomeTest.usuario("Tati");
        // Id 1 needs no real user, because only the back navigation is checked. With CHATS_ABERTOS
        // back starts ChatsAbertos, and with MEUS_CHATS it starts Home with CHAT set.
        ChatPrincipal tela = Robolectric.buildActivity(ChatPrincipal.class, conversaCom(1, "Um").putExtra("CHATS_ABERTOS", true)).setup().get();
        tela.onBackPressed();
        assertTrue(Anfitriao.proxima(tela) instanceof ChatsAbertos);
        tela = Robolectric.buildActivity(ChatPrincipal.class, conversaCom(1, "Um").putExtra("MEUS_CHATS", true)).setup().get();
        tela.onBackPressed();
        assertTrue(shadowOf(tela).getNextStartedActivity().getBooleanExtra("CHAT", false));
    }

    @Test
    public void combinacaoViraNotificacaoQueAbreOChat() throws Exception {
        int eu = HomeTest.usuario("Ugo");
        NotificationManager notificacoes = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        push("COMBINACAO", 77, eu + 1000, "2026-12-17 10:00:00.000000");
        // A match addressed to a user id 1000 away from the current one posts no notification.
        assertEquals(0, shadowOf(notificacoes).getAllNotifications().size());
        push("COMBINACAO", 77, eu, "2026-12-17 10:00:00.000000");
        Notification notificacao = shadowOf(notificacoes).getAllNotifications().get(0);
        Intent abre = shadowOf(notificacao.contentIntent).getSavedIntent();
        assertEquals(ChatPrincipal.class.getName(), abre.getComponent().getClassName());
        // The notification's content intent opens ChatPrincipal on the sender's id, 77.
        assertEquals(77, abre.getIntExtra("idUsuario", 0));
        // a second match before the first was tapped opens the second sender's chat
        push("COMBINACAO", 78, eu, "2026-12-17 10:00:00.000000");
        notificacao = shadowOf(notificacoes).getAllNotifications().get(0);
        assertEquals(78, shadowOf(notificacao.contentIntent).getSavedIntent().getIntExtra("idUsuario", 0));
        // a message without ids is dropped
        Robolectric.setupService(FirebaseMessagingServiceControlador.class).onMessageReceived(new RemoteMessage(new HashMap<String, String>()));
    }

    @Test
    public void fotoEmTelaCheiaFechaAoToque() throws Exception {
        int eu = HomeTest.usuario("Vivi");
        // Uploads a PNG for the user first, so the full-screen screen has a photo to load.
        Anfitriao.posta(R.string.urlEnviarFoto, "idUsuario", "" + eu, "mimeFoto", "image/png", "blobFoto", Anfitriao.pngBase64());
        final FotoTelaCheia tela = Robolectric.buildActivity(FotoTelaCheia.class, new Intent().putExtra("idUsuario", "" + eu)).setup().get();
        final ImageView foto = tela.findViewById(R.id.foto_tela_cheia);
        // The drawable appears only after the photo loads, and one tap on it finishes the screen.
        Anfitriao.espera(() -> foto.getDrawable() != null);
        foto.performClick();
        assertTrue(tela.isFinishing());
    }
}
