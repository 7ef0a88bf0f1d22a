package com.weldevan.tonapista;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import servidor.Servidor;

import static org.robolectric.Shadows.shadowOf;

/** The host's part, as a device gives it: the backend stand-in, Picasso's provider, the main looper, the next screen. */
class Anfitriao {

    private static boolean provedorCriado;

    static Servidor servidor() throws Exception {
        int porta = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.urlControarVersoes)).getPort();
        Servidor servidor = Servidor.inicia(porta);
        if (!provedorCriado) {
            Robolectric.setupContentProvider(PicassoProvider.class);
            provedorCriado = true;
        }
        return servidor;
    }

    /** Runs the main looper until the condition holds (the backend answers on other threads). */
    static void espera(Callable<Boolean> condicao) throws Exception {
        espera(condicao, 10000);
    }

    static void espera(Callable<Boolean> condicao, long milissegundos) throws Exception {
        long limite = System.currentTimeMillis() + milissegundos;
        while (!condicao.call()) {
            if (System.currentTimeMillis() > limite) throw new AssertionError("esperou demais");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Waits for the screen to start another and opens it. */
    static Activity proxima(final Activity tela) throws Exception {
        final Intent[] proxima = new Intent[1];
        espera(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                proxima[0] = shadowOf(tela).getNextStartedActivity();
                return proxima[0] != null;
            }
        });
        return abre(proxima[0]);
    }

    @SuppressWarnings("unchecked")
    static Activity abre(Intent intencao) throws Exception {
        Class<? extends Activity> classe = (Class<? extends Activity>) Class.forName(intencao.getComponent().getClassName());
        return Robolectric.buildActivity(classe, intencao).setup().get();
    }
}
