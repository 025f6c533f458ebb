/*
 * Robolectric tests of the document viewer opened by eupOtvori messages. A local HttpServer serves
 * files from stubs/dokumenti and records each request's Cookie and User-Agent, so the download is
 * shown to carry the WebView's session and agent. A PDF is drawn one view per page, an image is
 * shown as is, and anything else is loaded in a WebView inside the dialog. The share button, where
 * enabled, starts a chooser whose intent carries a FileProvider content URI with a read grant.
 */
package net.torberen.stanar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.net.CookieHandler;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.torberen.stanar.domacin.Pokretanje;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PregledAndroidTest {

    private HttpServer server;
    private String adresa;
    /**
     * One entry per request: its Cookie header and User-Agent joined by a space, e.g. "sesija=42
     * Stanar-proba".
     */
    private final List<String> zahtjevi = new ArrayList<>();
    private MainActivity akt;
    private WebView wv;

    @Before
    public void pokreni() throws Exception {
        // Port 0 lets the system pick a free port, read back at 415 to build the base address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", r -> {
            zahtjevi.add(r.getRequestHeaders().getFirst("Cookie") + " " + r.getRequestHeaders().getFirst("User-Agent"));
            // The example documents of the start: a PDF of two pages, each black above its middle, and a PNG.
            String put = r.getRequestURI().getPath();
            // Paths ending in html get a fixed body; any other path is read from stubs/dokumenti.
            byte[] tijelo = put.endsWith("html") ? "<p>".getBytes() : Files.readAllBytes(Paths.get("stubs/dokumenti", put));
            // The content type follows the extension: .pdf and .png get their types, everything
            // else text/html.
            r.getResponseHeaders().set("Content-Type", put.endsWith(".pdf") ? "application/pdf"
                : put.endsWith(".png") ? "image/png" : "text/html");
            r.sendResponseHeaders(200, tijelo.length);
            r.getResponseBody().write(tijelo);
            r.close();
        });
        server.start();
        adresa = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // FileProvider keeps the first cache directory it saw for good, and each test has its own.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        akt = Pokretanje.pokreni().get();
        wv = akt.getBridge().getWebView();
        // A recognisable agent, so the requests and the inner WebView (477) can be checked for it.
        wv.getSettings().setUserAgentString("Stanar-proba");
        // Capacitor's cookie handler would add the cookie too; the test is of PregledAndroid's own.
        CookieHandler.setDefault(null);
        CookieManager.getInstance().removeAllCookies(null);
        // The session cookie is set for the server's own address, the one the download must send.
        CookieManager.getInstance().setCookie(adresa, "sesija=42");
    }

    @After
    public void zaustavi() { server.stop(0); }

    /** Opens the URL as the page does and returns the document dialog's bar and body, once downloaded. */
    private ViewGroup[] otvori(String url) throws Exception {
        Pokretanje.posalji(wv, "eupOtvori", "{\"url\":\"" + url + "\"}");
        // The dialog is only filled once the download ends, so the views are read after the wait.
        Pokretanje.cekajPreuzimanje();
        // The dialog's content has one root; its first child is the bar (title at child 1, share
        // button at child 2), its second the body.
        ViewGroup korijen = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        return new ViewGroup[] {(ViewGroup) korijen.getChildAt(0), (ViewGroup) korijen.getChildAt(1)};
    }

    private Intent podijeli(ViewGroup traka) {
        traka.getChildAt(2).performClick();
        Intent izbor = shadowOf(akt).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, izbor.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT; that inner intent is returned.
        return izbor.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void pdfIsDrawnPageByPageWithTheSessionOfTheWebViewAndShared() throws Exception {
        ViewGroup[] d = otvori(adresa + "dva.pdf");
        assertEquals(List.of("sesija=42 Stanar-proba"), zahtjevi);
        assertEquals("PDF", ((TextView) d[0].getChildAt(1)).getText());
        // Two levels into the body is the container with one view per PDF page.
        ViewGroup strane = (ViewGroup) ((ViewGroup) d[1].getChildAt(0)).getChildAt(0);
        assertEquals(2, strane.getChildCount());
        Bitmap b = ((BitmapDrawable) ((ImageView) strane.getChildAt(1)).getDrawable()).getBitmap();
        // Checks the second page: opaque black at a quarter of the height, opaque white at three
        // quarters, matching pages black above their middle.
        assertEquals(0xFF000000, b.getPixel(b.getWidth() / 2, b.getHeight() / 4));
        assertEquals(0xFFFFFFFF, b.getPixel(b.getWidth() / 2, b.getHeight() * 3 / 4));

        Intent ponuda = podijeli(d[0]);
        assertEquals("application/pdf", ponuda.getType());
        // The shared copy is always named dokument.pdf under the provider's dokumenti path.
        assertEquals("content://net.torberen.stanar.fileprovider/dokumenti/dokument.pdf",
            ponuda.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // Without the read grant the receiving app could not open the content URI.
        assertTrue((ponuda.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void imageIsShownAndSharedWithItsType() throws Exception {
        ViewGroup[] d = otvori(adresa + "slika.png");
        assertEquals("Slika", ((TextView) d[0].getChildAt(1)).getText());
        ImageView slika = (ImageView) ((ViewGroup) d[1].getChildAt(0)).getChildAt(0);
        // The image keeps its own width of 48 pixels.
        assertEquals(48, slika.getDrawable().getIntrinsicWidth());
        assertEquals("image/png", podijeli(d[0]).getType());
    }

    @Test
    public void anythingElseLoadsInTheDialogsWebViewWithNothingToShare() throws Exception {
        ViewGroup[] d = otvori(adresa + "stan.html?id=2");
        WebView unutra = (WebView) d[1].getChildAt(0);
        assertEquals(adresa + "stan.html?id=2", shadowOf(unutra).getLastLoadedUrl());
        assertEquals("Stanar-proba", unutra.getSettings().getUserAgentString());
        // For pages loaded in the inner WebView the share button is disabled.
        assertFalse(d[0].getChildAt(2).isEnabled());
    }

    @Test
    public void badUrlClosesTheDialogWithAToastAndNoUrlDoesNothing() throws Exception {
        // The dialog opens, and then closes when the URL cannot be parsed; the toast carries the
        // MalformedURLException message.
        otvori("nije url");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Dokument se ne može otvoriti: no protocol: nije url", ShadowToast.getTextOfLatestToast());

        Pokretanje.posalji(wv, "eupOtvori", "{}");
        // A message with no url opens no dialog, so the count stays at the one from the bad URL
        // above.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
