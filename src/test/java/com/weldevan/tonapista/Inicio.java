package com.weldevan.tonapista;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the host launches Splash as a device does, grants what the user is asked for,
 * opens each screen the app starts and prints the one that shows and its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Inicio {

    @Test
    public void inicia() throws Exception {
        Anfitriao.servidor();
        Activity tela = Robolectric.buildActivity(Splash.class).setup().get();
        while (true) {
            ShadowActivity.PermissionsRequest pedido = shadowOf(tela).getLastRequestedPermission();
            if (pedido != null) Anfitriao.respondePermissoes(tela, pedido, PackageManager.PERMISSION_GRANTED);
            try {
                final Activity atual = tela;
                Anfitriao.espera(() -> shadowOf(atual).peekNextStartedActivity() != null, 3000);
            } catch (AssertionError semProxima) {
                break;
            }
            Intent proxima = shadowOf(tela).getNextStartedActivity();
            // a permission request goes to the system's installer, not to a screen of the app
            if (proxima.getComponent() != null) tela = Anfitriao.abre(proxima);
        }
        System.out.println("Tela: " + tela.getClass().getSimpleName());
        imprimeTextos(tela.getWindow().getDecorView());
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo != null && dialogo.isShowing()) {
            System.out.println("Diálogo:");
            imprimeTextos(dialogo.getWindow().getDecorView());
        }
    }

    private static void imprimeTextos(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) imprimeTextos(((ViewGroup) view).getChildAt(i));
        }
    }
}
