/*
 * The start: runs the app under Robolectric, the stand-in for an Android device, with the host's
 * parts in stubs/. It starts MainActivity as Android does, then plays the file of steps named on the
 * command line, one step a line ('#' starts a comment):
 *   kanal {json}   posted through the EupAndroid object that EupMost put on the WebView
 *   pozadina       the app goes to the background and comes back
 *   prst, otkazi   a known finger on the sensor; the user cancels the fingerprint prompt
 *   any other text presses the button with that text in the dialog on top (e.g. Podijeli)
 * Once started it prints the scripts injected at document start, with their origins. After each step
 * it prints what the app did: scripts evaluated, URLs loaded, dialogs with their texts, images and
 * WebViews (a document dialog once its download is done), toasts, the share intent, and the
 * fingerprint prompt while one is open.
 *   mvn -q test-compile exec:exec@start -Dkoraci=stubs/primjer.txt
 */
package net.torberen.stanar.domacin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import net.torberen.stanar.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Pokretanje {

    public static void main(String[] args) {
        System.setProperty("koraci", args[0]);
        Result r = new JUnitCore().run(Pokretanje.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /**
     * Starts MainActivity as Android does, on a device with an installed WebView, an empty key store
     * and a fingerprint sensor.
     */
    public static ActivityController<MainActivity> pokreni() {
        AndroidKeyStore.ugradi();
        Senzor.ugradi();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.1";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Posts through the EupAndroid object, as the page's JavaScript does, and runs the UI thread. */
    public static void posalji(WebView wv, String kanal, String json) throws Exception {
        Object most = shadowOf(wv).getJavascriptInterface("EupAndroid");
        Method post = most.getClass().getMethod("post", String.class, String.class);
        post.setAccessible(true);
        post.invoke(most, kanal, json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Goes to the background and comes back, as pressing Home and reopening the app does. */
    public static void uPozadinuINazad(ActivityController<MainActivity> akt) {
        akt.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UI thread until no shown dialog is still downloading (a spinner), for at most 10 s. */
    public static void cekajPreuzimanje() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()
                    && nadji(d.getWindow().getDecorView(), ProgressBar.class::isInstance) != null)) return;
            Thread.sleep(50);
        }
    }

    /** Clicks the view with exactly this text in the dialog on top. */
    public static void pritisni(String tekst) {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d == null ? null : nadji(d.getWindow().getDecorView(),
            n -> n instanceof TextView && tekst.contentEquals(((TextView) n).getText()) && n.isShown());
        if (v == null) throw new IllegalStateException("nema dugmeta \"" + tekst + "\"");
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View nadji(View v, Predicate<View> uslov) {
        if (uslov.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View n = nadji(((ViewGroup) v).getChildAt(i), uslov);
                if (n != null) return n;
            }
        return null;
    }

    private ActivityController<MainActivity> akt;
    private WebView wv;
    private int dijalozi, tostovi;
    private String ucitano;

    @Test
    public void igraj() throws Exception {
        String putanja = System.getProperty("koraci");
        if (putanja == null) return;
        akt = pokreni();
        wv = akt.get().getBridge().getWebView();
        for (Map.Entry<String, Set<String>> s : WebViewStroj.od(wv).pocetne)
            System.out.println("  na početku stranice: " + ime(s.getKey()) + " za " + new TreeSet<>(s.getValue()));
        ispisi("pokrenuto");
        for (String red : Files.readAllLines(Paths.get(putanja))) {
            red = red.trim();
            if (red.isEmpty() || red.startsWith("#")) continue;
            int razmak = red.indexOf(' ');
            if (razmak > 0 && red.substring(razmak + 1).trim().startsWith("{"))
                posalji(wv, red.substring(0, razmak), red.substring(razmak + 1).trim());
            else if (red.equals("pozadina")) uPozadinuINazad(akt);
            else if (red.equals("prst")) { Senzor.prst(); shadowOf(Looper.getMainLooper()).idle(); }
            else if (red.equals("otkazi")) { Senzor.otkazi(); shadowOf(Looper.getMainLooper()).idle(); }
            else pritisni(red);
            cekajPreuzimanje();
            ispisi(red);
        }
    }

    /** The asset in eup/ that holds this script, or the script's first line. */
    private String ime(String skripta) throws Exception {
        for (String ime : wv.getContext().getAssets().list("eup"))
            try (InputStream is = wv.getContext().getAssets().open("eup/" + ime)) {
                if (skripta.equals(new String(is.readAllBytes(), StandardCharsets.UTF_8))) return "eup/" + ime;
            }
        return skripta.split("\n")[0];
    }

    private void ispisi(String korak) {
        System.out.println("> " + korak);
        WebViewStroj.Stranica s = WebViewStroj.od(wv);
        if (!shadowOf(wv).getLastLoadedUrl().equals(ucitano))
            System.out.println("  učitano: " + (ucitano = shadowOf(wv).getLastLoadedUrl()));
        s.skripte.forEach(j -> System.out.println("  izvršeno: " + j));
        s.skripte.clear();
        List<Dialog> prikazani = ShadowDialog.getShownDialogs();
        for (; dijalozi < prikazani.size(); dijalozi++)
            if (prikazani.get(dijalozi).isShowing()) opisi(prikazani.get(dijalozi));
        Intent pokrenuta = shadowOf(akt.get()).getNextStartedActivity();
        if (pokrenuta != null && Intent.ACTION_CHOOSER.equals(pokrenuta.getAction())) {
            Intent ponuda = pokrenuta.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("  dijeljenje: " + ponuda.getAction() + " " + ponuda.getType() + " "
                + ponuda.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        if (Senzor.naslov() != null) System.out.println("  otisak prsta: " + Senzor.naslov());
        if (tostovi < ShadowToast.shownToastCount())
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        tostovi = ShadowToast.shownToastCount();
    }

    private void opisi(Dialog d) {
        StringBuilder sb = new StringBuilder("  dijalog:");
        tekstovi(d.getWindow().getDecorView(), sb);
        System.out.println(sb);
    }

    private static void tekstovi(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(" [").append(((TextView) v).getText()).append(v.isEnabled() ? "]" : " (isključeno)]");
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null)
            sb.append(" [slika ").append(((ImageView) v).getDrawable().getIntrinsicWidth()).append('x')
                .append(((ImageView) v).getDrawable().getIntrinsicHeight()).append(']');
        if (v instanceof WebView) sb.append(" [WebView ").append(shadowOf((WebView) v).getLastLoadedUrl()).append(']');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tekstovi(((ViewGroup) v).getChildAt(i), sb);
    }
}
