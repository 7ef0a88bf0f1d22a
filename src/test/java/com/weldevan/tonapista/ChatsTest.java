/*
 * Robolectric tests for the two chat lists: "Seus Chats" in Home's fragmentThree, opened with the
 * CHAT extra, and the ChatsAbertos screen. Likes and messages are created on the server with curte
 * and ChatTest.envia. An incoming message is simulated with the local broadcast that chegaMensagem
 * sends. Rows are read by asking the adapter for fresh views. The cases cover ordering, the red
 * highlight, opening chats and photos, blocking, and the offline toast.
 */
package com.weldevan.tonapista;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatsTest {

    static void curte(int de, int para) throws Exception {
        // One like from de to para; calling it in both directions makes a match, as seusChats
        // does.
        Anfitriao.posta(R.string.urlAtualizaCombinacao, "idUsuario1", "" + de, "idUsuario2", "" + para,
                "tokenUsuario1", "", "tokenUsuario2", "", "txtApelido", "");
    }

    static ListAdapter lista(final ListView lista, final int total) throws Exception {
        // The null check lets the wait begin before the screen has set an adapter.
        Anfitriao.espera(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == total);
        return lista.getAdapter();
    }

    static View linha(ListView lista, int posicao) {
        // Asks for a row with no recycled view, so clicks and colours come from a row built for
        // the current item.
        return lista.getAdapter().getView(posicao, null, lista);
    }

    static String apelido(ListView lista, int posicao) {
        return ((ChatsUsuario) lista.getAdapter().getItem(posicao)).txtApelido;
    }

    /** A CHAT message that the messaging service rebroadcasts in the app. */
    static void chegaMensagem(int de, String apelido, String dtCombinacao) {
        // The broadcast's action is the app's novaMensagemChat string. Its extras carry the
        // sender's int id, token, nickname and text, plus dtCombinacao, which is null in the
        // ChatsAbertos case.
        Intent intent = new Intent(RuntimeEnvironment.getApplication().getString(R.string.novaMensagemChat))
                .putExtra("idRemetente", de).putExtra("tokenRemetente", "aparelho-" + apelido).putExtra("txtApelido", apelido).putExtra("txtMensagem", "oi")
                .putExtra("dtCombinacao", dtCombinacao);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
    }

    @Test
    public void seusChats() throws Exception {
        int eu = HomeTest.usuario("Wagner");
        int xica = Anfitriao.cadastra("aparelho-xica", "Xica"), yuri = Anfitriao.cadastra("aparelho-yuri", "Yuri");
        for (int outro : new int[]{xica, yuri}) {
            curte(eu, outro);
            // Likes in both directions give matches with both Xica and Yuri.
            curte(outro, eu);
        }
        ChatTest.envia(eu, yuri, "tudo bem?");
        ChatTest.envia(xica, eu, "oi");
        Home home = Robolectric.buildActivity(Home.class, new Intent().putExtra("CHAT", true)).setup().get();
        Anfitriao.espera(() -> home.fragmentThree.getView() != null);
        ListView lista = home.fragmentThree.getView().findViewById(R.id.listaDeChats);
        lista(lista, 2);
        assertEquals("Xica", apelido(lista, 0));
        // Xica, whose last message came to the user, is first and red. Yuri, whose last message
        // was the user's own, is not red.
        assertEquals(Color.RED, ((TextView) linha(lista, 0).findViewById(R.id.usuario)).getCurrentTextColor());
        assertNotEquals(Color.RED, ((TextView) linha(lista, 1).findViewById(R.id.usuario)).getCurrentTextColor());

        // Yuri answers the user's last message: his one row moves to the top with the new text
        chegaMensagem(yuri, "Yuri", "2026-12-17 10:00:00.000000");
        Anfitriao.espera(() -> apelido(lista, 0).equals("Yuri"));
        // The count stays 2, so Yuri's existing row is replaced rather than a second one added.
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("oi", ((ChatsUsuario) lista.getAdapter().getItem(0)).txtMensagem);

        linha(lista, 0).findViewById(R.id.linearLayoutVertical).performClick();
        Intent chat = Anfitriao.proxima(home).getIntent();
        assertEquals(yuri, chat.getIntExtra("idUsuario", 0));
        // Opening from this list sets MEUS_CHATS, which voltaParaDeOndeVeio shows leads back to
        // Home.
        assertTrue(chat.getBooleanExtra("MEUS_CHATS", false));
        linha(lista, 0).findViewById(R.id.botaoFoto).performClick();
        assertEquals("" + yuri, Anfitriao.proxima(home).getIntent().getStringExtra("idUsuario"));

        linha(lista, 1).findViewById(R.id.botaoBloquear).performClick();
        assertEquals(home.getString(R.string.BLOQUEIO_USUARIO), Anfitriao.textoDaConfirmacao());
        Anfitriao.dialogo().findViewById(R.id.botaoSim).performClick();
        // Row 1 is now Xica. Confirming the block removes her row at once, before the server
        // confirms, and the server then lists one match.
        assertEquals(1, lista.getAdapter().getCount());
        Anfitriao.espera(() -> new JSONArray(Anfitriao.posta(R.string.urlConsultaChats, "idUsuario", "" + eu, "temMatch", "1")).length() == 1);

        // two rows from one partner side by side both go
        ChatsArrayAdapter adaptador = new ChatsArrayAdapter(home, R.layout.lista_chats);
        for (int i = 0; i < 2; i++) adaptador.add(new ChatsUsuario(0, xica, eu, xica, "", "Xica", "", "oi"));
        adaptador.removeItemEspecifico(xica);
        assertEquals(0, adaptador.getCount());
    }

    @Test
    public void semServidorAsListasAvisam() throws Exception {
        HomeTest.usuario("Dora");
        // The server is down before either screen is built. Both lists must show the connection
        // toast and hide their progress overlay.
        Anfitriao.servidor().foraDoAr = true;
        ChatsAbertos tela = Robolectric.buildActivity(ChatsAbertos.class).setup().get();
        Anfitriao.esperaErro();
        assertEquals(View.GONE, tela.findViewById(R.id.progress_overlay).getVisibility());

        // Clearing the first toast makes the second wait need a toast of its own, rather than
        // finding the one already shown.
        ShadowToast.reset();
        Home home = Robolectric.buildActivity(Home.class, new Intent().putExtra("CHAT", true)).setup().get();
        Anfitriao.esperaErro();
        assertEquals(View.GONE, home.fragmentThree.getView().findViewById(R.id.progress_overlay).getVisibility());
    }

    @Test
    public void chatsAbertos() throws Exception {
        int eu = HomeTest.usuario("Zeca");
        int alice = Anfitriao.cadastra("aparelho-alice", "Alice"), bruno = Anfitriao.cadastra("aparelho-bruno", "Bruno");
        // Alice has only liked the user and Bruno has only written, so both appear among the open
        // chats, giving the count of 2.
        curte(alice, eu);
        ChatTest.envia(bruno, eu, "ola");
        ChatsAbertos tela = Robolectric.buildActivity(ChatsAbertos.class).setup().get();
        ListView lista = tela.findViewById(R.id.listaDeChatsAbertos);
        lista(lista, 2);

        chegaMensagem(alice, "Alice", null);
        // The wait also checks the count, so Alice's row moves to the top instead of being
        // duplicated.
        Anfitriao.espera(() -> apelido(lista, 0).equals("Alice") && lista.getAdapter().getCount() == 2);
        linha(lista, 0).findViewById(R.id.linearLayoutVertical).performClick();
        // Clicking the row body here opens Alice's photo, whose id arrives as a String; the like
        // button opens the chat.
        assertEquals("" + alice, Anfitriao.proxima(tela).getIntent().getStringExtra("idUsuario"));

        linha(lista, 0).findViewById(R.id.botaoLike).performClick();
        Intent chat = Anfitriao.proxima(tela).getIntent();
        assertEquals(alice, chat.getIntExtra("idUsuario", 0));
        assertTrue(chat.getBooleanExtra("CHATS_ABERTOS", false));
        // Liking back makes a match, so Alice's list with temMatch 1 now has one entry.
        Anfitriao.espera(() -> new JSONArray(Anfitriao.posta(R.string.urlConsultaChats, "idUsuario", "" + alice, "temMatch", "1")).length() == 1);

        linha(lista, 1).findViewById(R.id.botaoBloquear).performClick();
        Anfitriao.dialogo().findViewById(R.id.botaoSim).performClick();
        // Row 1 is Bruno. After the block the user has no open chats left on the server, and Alice
        // has moved to the matches.
        Anfitriao.espera(() -> new JSONArray(Anfitriao.posta(R.string.urlConsultaChats, "idUsuario", "" + eu, "temMatch", "0")).length() == 0);

        // nobody left: the empty dialog closes the screen
        tela = Robolectric.buildActivity(ChatsAbertos.class).setup().get();
        // Reopened with nobody left, the screen shows CHATS_ABERTOS_VAZIO, and confirming it
        // finishes the screen.
        assertEquals(tela.getString(R.string.CHATS_ABERTOS_VAZIO), Anfitriao.textoDoDialogo());
        Anfitriao.dialogo().findViewById(R.id.botaoEntendi).performClick();
        assertTrue(tela.isFinishing());
    }
}
