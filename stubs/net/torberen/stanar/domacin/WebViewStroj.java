/*
 * Stand-in for the WebView engine, which Robolectric's host does not have. Its service-worker
 * controller takes the client that Capacitor hands it (no service worker runs on this host), and its
 * WebView shadow keeps every script evaluated, in order, so the start and the tests can read all that
 * the app asked of the page and not only the last of it. It supports
 * DOCUMENT_START_SCRIPT (unless dokumentStart is turned off), and keeps each document-start script
 * with its allowed origins on the WebView it was added to; no page runs them here.
 */
package net.torberen.stanar.domacin;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

public final class WebViewStroj {

    /** Whether this WebView supports document-start scripts. */
    public static boolean dokumentStart = true;

    private WebViewStroj() {}

    /** The WebView's shadow, with what was evaluated. */
    public static Stranica od(WebView wv) { return Shadow.extract(wv); }

    @Implements(ServiceWorkerController.class)
    public static class Radnici {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient klijent) { }
            };
        }
    }

    @Implements(WebView.class)
    public static class Stranica extends ShadowWebView {
        public final List<String> skripte = new ArrayList<>();
        /** Each document-start script with its allowed origins, in the order they were added. */
        public final List<Map.Entry<String, Set<String>>> pocetne = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String skripta, ValueCallback<String> povratak) {
            skripte.add(skripta);
            super.evaluateJavascript(skripta, povratak);
        }
    }

    @Implements(value = WebViewFeature.class, isInAndroidSdk = false)
    public static class Mogucnosti {
        @Implementation
        protected static boolean isFeatureSupported(String mogucnost) {
            return dokumentStart && WebViewFeature.DOCUMENT_START_SCRIPT.equals(mogucnost);
        }
    }

    @Implements(value = WebViewCompat.class, isInAndroidSdk = false)
    public static class Skripte {
        @Implementation
        protected static ScriptHandler addDocumentStartJavaScript(WebView wv, String skripta, Set<String> izvori) {
            Map.Entry<String, Set<String>> unos = Map.entry(skripta, Set.copyOf(izvori));
            od(wv).pocetne.add(unos);
            return () -> od(wv).pocetne.remove(unos);
        }
    }
}
