package net.torberen.stanar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import net.torberen.stanar.domacin.Pokretanje;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EupMostTest {

    @Test
    public void startLoadsTheSiteAndPutsEupAndroidOnTheWebView() {
        MainActivity akt = Pokretanje.pokreni().get();
        WebView wv = akt.getBridge().getWebView();
        assertEquals("https://zev.torberen.net", shadowOf(wv).getLastLoadedUrl());
        assertSame(wv, EupMost.instanca().webView());
        assertNotNull(shadowOf(wv).getJavascriptInterface("EupAndroid"));
    }

    @Test
    public void postFromTheJavaScriptThreadRunsTheChannelsHandlerOnTheUiThread() throws Exception {
        WebView wv = Pokretanje.pokreni().get().getBridge().getWebView();
        List<String> primljeno = new ArrayList<>();
        EupMost.instanca().registruj("proba", p ->
            primljeno.add(p.optString("a") + (Looper.myLooper() == Looper.getMainLooper())));
        Object most = shadowOf(wv).getJavascriptInterface("EupAndroid");
        Thread js = new Thread(() -> {
            try {
                most.getClass().getMethod("post", String.class, String.class).invoke(most, "proba", "{\"a\":\"b\"}");
            } catch (Exception e) { throw new RuntimeException(e); }
        });
        js.start();
        js.join();
        assertTrue(primljeno.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("btrue"), primljeno);
    }

    @Test
    public void unknownChannelInvalidJsonAndFailingHandlerAreOnlyLogged() throws Exception {
        WebView wv = Pokretanje.pokreni().get().getBridge().getWebView();
        EupMost.instanca().registruj("proba", p -> { throw new IllegalStateException("pukao"); });
        ShadowLog.clear();
        Pokretanje.posalji(wv, "nepoznat", "{}");
        Pokretanje.posalji(wv, "proba", "{nije json");
        Pokretanje.posalji(wv, "proba", "{}");
        List<String> zapisi = new ArrayList<>();
        for (ShadowLog.LogItem z : ShadowLog.getLogsForTag(EupMost.TAG))
            if (z.type >= Log.INFO) zapisi.add(z.msg + (z.throwable == null ? "" : " " + z.throwable.getClass().getSimpleName()));
        assertEquals(List.of("poruka bez rukovaoca nepoznat: {}", "loša poruka proba JSONException",
            "loša poruka proba IllegalStateException"), zapisi);
    }
}
