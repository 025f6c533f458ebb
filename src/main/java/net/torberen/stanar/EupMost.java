/*
 * Capacitor plugin that connects the WebView page to native handlers. It exposes an EupAndroid
 * object whose post(kanal, json) calls are routed on the UI thread to the handler registered for
 * that channel, and it injects asset scripts at document start on the site's origins. load() works
 * in a fixed order: Biometrija and PregledAndroid register their handlers, then scripts are added
 * and the page is reloaded. Stop and resume events become a single back-from-background notice for
 * Biometrija.
 */
package net.torberen.stanar;

import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Most između WebView-a i aplikacije. Web šalje poruke preko
 * "EupAndroid.post(kanal, json)", a ovdje registrovani rukovaoci ih
 * obrađuju. Skripte iz assets/eup se ubacuju na početak stranica sajta.
 */
@CapacitorPlugin(name = "EupMost")
public class EupMost extends Plugin {

    static final String TAG = "EUP";

    public interface Rukovalac {
        void poruka(JSONObject podaci);
    }

    private static final Set<String> SAJT = Collections.singleton("https://zev.torberen.net");

    /**
     * Set in load(); it stays null until the bridge loads the plugin.
     */
    private static EupMost instanca;

    private final Map<String, Rukovalac> rukovaoci = new HashMap<>();
    private Biometrija biometrija;
    private boolean bioUPozadini = false;

    static EupMost instanca() { return instanca; }

    /**
     * One handler per channel; registering the same channel again replaces the earlier handler.
     */
    void registruj(String kanal, Rukovalac rukovalac) { rukovaoci.put(kanal, rukovalac); }

    WebView webView() { return getBridge().getWebView(); }

    /**
     * Moves to the UI thread because evaluateJavascript must run there; the result is discarded.
     */
    void izvrsi(String skripta) {
        getActivity().runOnUiThread(() -> webView().evaluateJavascript(skripta, null));
    }

    @Override
    public void load() {
        instanca = this;
        final WebView wv = webView();

        biometrija = new Biometrija(this, getActivity());
        new PregledAndroid(this, getActivity());

        // Most prema webu: poruke stižu kao (kanal, json) i obrađuju se na UI niti.
        wv.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void post(String kanal, String json) {
                // post is called on the WebView's JavaScript thread, so handling moves to the UI
                // thread, where the handler map and the handlers are used.
                getActivity().runOnUiThread(() -> {
                    Rukovalac r = rukovaoci.get(kanal);
                    try {
                        JSONObject p = new JSONObject(json);
                        if (r != null) r.poruka(p);
                        else Log.i(TAG, "poruka bez rukovaoca " + kanal + ": " + json);
                    } catch (Exception e) {
                        // Invalid JSON and exceptions thrown by handlers are both only logged.
                        Log.w(TAG, "loša poruka " + kanal, e);
                    }
                });
            }
        }, "EupAndroid");

        // Without document-start support no scripts are injected, but the EupAndroid bridge still
        // works.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            Log.w(TAG, "WebView ne podržava DOCUMENT_START_SCRIPT – ažuriraj Android System WebView");
            return;
        }

        // Skripte koje se ubacuju na početak svake stranice, redom iz
        // eup/redoslijed.txt.
        String[] redoslijed = citaj("eup/redoslijed.txt").split("\n");
        // One asset name per line, injected in file order; blank lines and surrounding spaces are
        // skipped.
        for (String ime : redoslijed) {
            ime = ime.trim();
            if (!ime.isEmpty())
                WebViewCompat.addDocumentStartJavaScript(wv, citaj("eup/" + ime), sajtovi());
        }

        // Added scripts apply only to later page loads, so the current page is reloaded to receive
        // them.
        wv.post(wv::reload);
    }

    @Override
    protected void handleOnStop() { bioUPozadini = true; }

    @Override
    protected void handleOnResume() {
        // Only a resume that follows a stop counts as a return from the background.
        if (bioUPozadini) { bioUPozadini = false; biometrija.naPovratak(); }
    }

    // U debug dogradnji dozvoljen je i lokalni server dostupan iz emulatora.
    private Set<String> sajtovi() {
        // Debuggable builds add a local development origin to the allowed set.
        boolean debug = (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (!debug) return SAJT;
        Set<String> s = new HashSet<>(SAJT);
        s.add("http://10.0.2.2:8766");
        return s;
    }

    private String citaj(String putanja) {
        try (InputStream is = getContext().getAssets().open(putanja);
             BufferedReader r = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            // Every line, including the last, ends with a newline.
            for (String red; (red = r.readLine()) != null; ) sb.append(red).append('\n');
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "nema " + putanja, e);
            // A missing asset yields empty text, so a missing order file injects nothing.
            return "";
        }
    }
}
