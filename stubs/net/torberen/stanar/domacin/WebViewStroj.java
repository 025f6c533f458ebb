/*
 * Stand-in for the WebView engine, which Robolectric's host does not have. Its service-worker
 * controller takes the client that Capacitor hands it (no service worker runs on this host), and its
 * WebView shadow keeps every script evaluated and every URL loaded, in order, so the start and the
 * tests can read all that the app asked of the page and not only the last of it.
 */
package net.torberen.stanar.domacin;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

public final class WebViewStroj {

    private WebViewStroj() {}

    /** The WebView's shadow, with what was evaluated and loaded. */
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
        public final List<String> adrese = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String skripta, ValueCallback<String> povratak) {
            skripte.add(skripta);
            super.evaluateJavascript(skripta, povratak);
        }

        @Implementation
        @Override
        protected void loadUrl(String url) {
            adrese.add(url);
            super.loadUrl(url);
        }
    }
}
