/*
 * Robolectric tests of EupMost, the bridge between the page and Java. At start the site is loaded
 * and the EupAndroid JavaScript interface is put on the WebView. A post from a background thread
 * reaches the handler registered for its channel only on the UI thread, and bad messages are
 * logged, never thrown. The scripts listed in src/main/assets/eup/redoslijed.txt are injected at
 * document start for the site's origin, after which the page reloads. Without document-start
 * support, injection and reload are skipped but messages still get through.
 */
package net.torberen.stanar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.torberen.stanar.domacin.Pokretanje;
import net.torberen.stanar.domacin.WebViewStroj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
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
        // getJavascriptInterface gives an Object, so post is found and called by reflection, from
        // a separate thread as the WebView's JavaScript would call it.
        Object most = shadowOf(wv).getJavascriptInterface("EupAndroid");
        Thread js = new Thread(() -> {
            try {
                most.getClass().getMethod("post", String.class, String.class).invoke(most, "proba", "{\"a\":\"b\"}");
            } catch (Exception e) { throw new RuntimeException(e); }
        });
        js.start();
        js.join();
        // The thread has finished, yet nothing arrived: post only queues the handler on the main
        // looper, and idle at 292 runs it.
        assertTrue(primljeno.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("btrue"), primljeno);
    }

    @Test
    public void unknownChannelInvalidJsonAndFailingHandlerAreOnlyLogged() throws Exception {
        WebView wv = Pokretanje.pokreni().get().getBridge().getWebView();
        EupMost.instanca().registruj("proba", p -> { throw new IllegalStateException("pukao"); });
        // Cleared so that only the three sends below are in the log.
        ShadowLog.clear();
        Pokretanje.posalji(wv, "nepoznat", "{}");
        Pokretanje.posalji(wv, "proba", "{nije json");
        Pokretanje.posalji(wv, "proba", "{}");
        List<String> zapisi = new ArrayList<>();
        for (ShadowLog.LogItem z : ShadowLog.getLogsForTag(EupMost.TAG))
            if (z.type >= Log.INFO) zapisi.add(z.msg + (z.throwable == null ? "" : " " + z.throwable.getClass().getSimpleName()));
        // Unknown channel, unparsable JSON and a throwing handler each give one log line in send
        // order, and none of them reaches the caller of posalji.
        assertEquals(List.of("poruka bez rukovaoca nepoznat: {}", "loša poruka proba JSONException",
            "loša poruka proba IllegalStateException"), zapisi);
    }

    private static final Path EUP = Paths.get("src/main/assets/eup");

    /** The document-start scripts that are not Capacitor's own, with their origins. */
    private static List<Map.Entry<String, Set<String>>> pocetne(WebView wv) {
        List<Map.Entry<String, Set<String>>> s = new ArrayList<>(WebViewStroj.od(wv).pocetne);
        // Capacitor's own document-start scripts are recognised by their window.Capacitor prefix
        // and dropped.
        s.removeIf(e -> e.getKey().startsWith("window.Capacitor"));
        return s;
    }

    @Test
    public void orderFileScriptsAreInjectedInFileOrderForTheSiteThenThePageReloads() throws Exception {
        List<Map.Entry<String, Set<String>>> ocekivano = new ArrayList<>();
        for (String ime : Files.readAllLines(EUP.resolve("redoslijed.txt")))
            if (!ime.isBlank()) ocekivano.add(Map.entry(Files.readString(EUP.resolve(ime.trim())), Set.of("https://zev.torberen.net")));
        WebView wv = Pokretanje.pokreni().get().getBridge().getWebView();
        assertEquals(ocekivano, pocetne(wv));
        // Exactly one reload, so that the page already loaded gets the injected scripts.
        assertEquals(1, shadowOf(wv).getReloadInvocations());
    }

    @Test
    public void debuggableBuildAlsoAllowsTheLocalOrigin() {
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        WebView wv = Pokretanje.pokreni().get().getBridge().getWebView();
        assertEquals(Set.of("https://zev.torberen.net", "http://10.0.2.2:8766"), pocetne(wv).get(0).getValue());
    }

    @Test
    public void withoutDocumentStartSupportNothingIsInjectedAndTheBridgeStillWorks() throws Exception {
        // dokumentStart is static, so the finally block restores it for the tests that follow.
        WebViewStroj.dokumentStart = false;
        try {
            WebView wv = Pokretanje.pokreni().get().getBridge().getWebView();
            assertEquals(List.of(), pocetne(wv));
            assertEquals(0, shadowOf(wv).getReloadInvocations());
            // With nothing stored, iskljuci on eupBio shows a dialog, which proves messages still
            // arrive without injection.
            Pokretanje.posalji(wv, "eupBio", "{\"tip\":\"iskljuci\"}");
            assertNotNull(ShadowDialog.getLatestDialog());
        } finally {
            WebViewStroj.dokumentStart = true;
        }
    }
}
