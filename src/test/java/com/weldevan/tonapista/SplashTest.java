package com.weldevan.tonapista;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void semCadastroVaiParaOCadastro() throws Exception {
        Anfitriao.servidor();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Activity proxima = Anfitriao.proxima(splash);
        assertTrue(proxima instanceof MainActivity);
    }
}
