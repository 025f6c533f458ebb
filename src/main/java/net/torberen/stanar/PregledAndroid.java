/*
 * Opens a document whose URL arrives in an "eupOtvori" message, inside a full-screen dialog that
 * has a close button, a title and a share button. The download runs on a background thread, using
 * the main WebView's cookies and user agent. The content type decides the path: PDFs are drawn
 * page by page as bitmaps, images are shown from a cached file, and anything else is reloaded in a
 * WebView inside the dialog. Every view change goes back through runOnUiThread.
 */
package net.torberen.stanar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Prijem poruke {@code eupOtvori} iz glavnog WebView-a i prikazivanje
 * dokumenta u dijalogu, uz mogućnost dijeljenja.
 *
 * <p>PDF i slike se preuzimaju u keš i crtaju kao slike, a ostalo se
 * učitava u zaseban WebView unutar dijaloga.
 */
class PregledAndroid {

    /**
     * Used for both the top bar and the root, so the inset padding above and below the content
     * shows the same colour as the bar.
     */
    private static final int NAVY = 0xFF23546B;

    private final EupMost most;
    private final Activity akt;

    PregledAndroid(EupMost most, Activity akt) {
        this.most = most;
        this.akt = akt;
        // From here on, every "eupOtvori" message is handled by poruka.
        most.registruj("eupOtvori", this::poruka);
    }

    /** Primljeno: {@code url} dokumenta koji treba otvoriti. */
    @SuppressLint("SetJavaScriptEnabled")
    private void poruka(JSONObject par) {
        // optString gives an empty string when the key is missing, so a message without a URL
        // returns before any dialog is built.
        String url = par.optString("url");
        if (url.isEmpty()) return;

        Dialog dijalog = new Dialog(akt, android.R.style.Theme_DeviceDefault_Light_NoActionBar);

        LinearLayout korijen = new LinearLayout(akt);
        korijen.setOrientation(LinearLayout.VERTICAL);

        LinearLayout traka = new LinearLayout(akt);
        traka.setBackgroundColor(NAVY);
        traka.setGravity(Gravity.CENTER_VERTICAL);
        traka.setPadding(dp(8), dp(8), dp(8), dp(8));

        Button zatvori = dugme("Zatvori");
        TextView naslov = new TextView(akt);
        naslov.setTextColor(Color.WHITE);
        naslov.setTextSize(16);
        naslov.setGravity(Gravity.CENTER);
        naslov.setText("Dokument");
        Button podijeli = dugme("Podijeli");
        // Stays disabled until a file has been saved to the cache, because sharing needs that
        // file.
        podijeli.setEnabled(false);

        traka.addView(zatvori);
        // Zero width with weight 1 makes the title take all the space between the two buttons.
        traka.addView(naslov, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        traka.addView(podijeli);

        FrameLayout tijelo = new FrameLayout(akt);
        // This spinner is what shows while loading, until the background task calls removeAllViews
        // on the body.
        tijelo.addView(new ProgressBar(akt), new FrameLayout.LayoutParams(
                dp(48), dp(48), Gravity.CENTER));

        korijen.addView(traka);
        // Zero height with weight 1 gives the body everything under the bar.
        korijen.addView(tijelo, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        korijen.setBackgroundColor(NAVY);

        // Razmak za sistemske trake, da sadržaj ne ode ispod njih.
        korijen.setOnApplyWindowInsetsListener((v, wi) -> {
            v.setPadding(0, wi.getSystemWindowInsetTop(),
                    0, wi.getSystemWindowInsetBottom());
            // The insets are returned unconsumed, so views further down still receive them.
            return wi;
        });

        dijalog.setContentView(korijen);
        // Dismissing only closes the dialog; the download keeps running, and its later UI updates
        // go to views that are no longer shown.
        zatvori.setOnClickListener(x -> dijalog.dismiss());
        dijalog.show();

        // Read here on the calling thread, before the executor starts, because WebView settings
        // belong to the UI thread; the string is then reused by the background task.
        String ua = most.webView().getSettings().getUserAgentString();
        ExecutorService posao = Executors.newSingleThreadExecutor();
        posao.execute(() -> {
            try {
                HttpURLConnection veza = (HttpURLConnection) new URL(url).openConnection();
                // Sending the WebView's cookie and user agent lets the server see the same session
                // that the page is using.
                String kolacic = CookieManager.getInstance().getCookie(url);
                if (kolacic != null) veza.setRequestProperty("Cookie", kolacic);
                veza.setRequestProperty("User-Agent", ua);

                // getContentType opens the connection; a missing header becomes "" and falls into
                // the WebView path.
                String vrsta = veza.getContentType() == null ? "" : veza.getContentType().toLowerCase();
                boolean prihvatljivo = vrsta.contains("pdf") || vrsta.startsWith("image/");
                if (!prihvatljivo) {
                    // Ostalo se učitava u WebView unutar dijaloga.
                    veza.disconnect();
                    akt.runOnUiThread(() -> {
                        WebView wv = new WebView(akt);
                        wv.getSettings().setJavaScriptEnabled(true);
                        wv.getSettings().setUserAgentString(ua);
                        wv.setWebViewClient(new WebViewClient() {
                            @Override public void onPageFinished(WebView v, String u) {
                                naslov.setText(v.getTitle());
                            }
                        });
                        tijelo.removeAllViews();
                        tijelo.addView(wv);
                        wv.loadUrl(url);
                        dijalog.setOnDismissListener(d -> wv.destroy());
                    });
                    return;
                }

                // Anything that is not PDF, PNG or WebP, for example "image/gif", is saved with
                // ".jpg".
                String nastavak = vrsta.contains("pdf") ? ".pdf"
                        : vrsta.contains("png") ? ".png"
                        : vrsta.contains("webp") ? ".webp" : ".jpg";
                // The name is fixed per extension, so each download overwrites the previous file
                // of that type in the cache.
                File fajl = new File(akt.getCacheDir(), "dokument" + nastavak);
                try (InputStream ulaz = veza.getInputStream();
                     FileOutputStream izlaz = new FileOutputStream(fajl)) {
                    byte[] bafer = new byte[65536];
                    int n;
                    // read returns -1 at end of stream; with a non-empty buffer it never returns
                    // 0, so the loop ends only at the end.
                    while ((n = ulaz.read(bafer)) > 0) {
                        izlaz.write(bafer, 0, n);
                    }
                }
                akt.runOnUiThread(() -> {
                    tijelo.removeAllViews();
                    tijelo.addView(vrsta.contains("pdf") ? pdfPrikaz(fajl) : slikaPrikaz(fajl));
                    naslov.setText(vrsta.contains("pdf") ? "PDF" : "Slika");
                    podijeli.setEnabled(true);
                    // PDFs are shared as "application/pdf"; images keep the server's content type
                    // string unchanged.
                    podijeli.setOnClickListener(x -> podijeli(fajl,
                            vrsta.contains("pdf") ? "application/pdf" : vrsta));
                });
            } catch (Exception greska) {
                // Any failure, such as a bad URL, an HTTP error or a write error, closes the
                // dialog and shows the exception message in a toast.
                Log.w(EupMost.TAG, "pregled", greska);
                akt.runOnUiThread(() -> {
                    dijalog.dismiss();
                    Toast.makeText(akt, "Dokument se ne može otvoriti: " + greska.getMessage(),
                            Toast.LENGTH_LONG).show();
                });
            }
        });
        posao.shutdown();
    }

    /** Stranice kao slike, jedna ispod druge. */
    private ScrollView pdfPrikaz(File fajl) {
        ScrollView listaj = new ScrollView(akt);
        LinearLayout slog = new LinearLayout(akt);
        slog.setOrientation(LinearLayout.VERTICAL);
        slog.setBackgroundColor(0xFFE5E8EA);
        listaj.addView(slog);

        try (ParcelFileDescriptor opis = ParcelFileDescriptor.open(
                fajl, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(opis)) {
            // Each page is rendered at twice the screen width, and its height keeps the page's
            // aspect ratio. With a 1080 px screen and a 612×792 page, the bitmap is 2160 ×
            // (2160·792/612) = 2160×2795. The long arithmetic prevents int overflow, and Math.max
            // prevents division by zero.
            int sirina = akt.getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page strana = renderer.openPage(i)) {
                    Bitmap slika = Bitmap.createBitmap(
                            sirina * 2,
                            (int) ((long) sirina * 2 * strana.getHeight()
                                    / Math.max(1, strana.getWidth())),
                            Bitmap.Config.ARGB_8888);
                    // The bitmap is filled with white first, so pages without their own background
                    // don't render transparent over the grey list.
                    slika.eraseColor(Color.WHITE);
                    // With no clip and no transform, the page is scaled to fill the whole bitmap.
                    strana.render(slika, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

                    ImageView prikaz = new ImageView(akt);
                    // With the width matching the parent, this keeps each page's aspect ratio
                    // instead of fitting the tall bitmap to the screen.
                    prikaz.setAdjustViewBounds(true);
                    prikaz.setImageBitmap(slika);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.setMargins(0, 0, 0, dp(8));
                    slog.addView(prikaz, lp);
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            // Pages added before the failure stay in the list, and the message is appended under
            // them.
            Log.w(EupMost.TAG, "pdf", e);
            TextView tekst = new TextView(akt);
            tekst.setText("PDF se ne može prikazati.");
            slog.addView(tekst);
        }
        return listaj;
    }

    private ScrollView slikaPrikaz(File fajl) {
        ScrollView listaj = new ScrollView(akt);
        ImageView prikaz = new ImageView(akt);
        prikaz.setAdjustViewBounds(true);
        prikaz.setImageURI(Uri.fromFile(fajl));
        listaj.addView(prikaz);
        return listaj;
    }

    private void podijeli(File fajl, String vrsta) {
        // The authority is the package name plus ".fileprovider"; it has to match a provider
        // registered for the app whose paths include the cache directory, or this call throws.
        Uri uri = FileProvider.getUriForFile(akt,
                akt.getPackageName() + ".fileprovider", fajl);
        Intent ponuda = new Intent(Intent.ACTION_SEND)
                .setType(vrsta)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        akt.startActivity(Intent.createChooser(ponuda, "Podijeli"));
    }

    private Button dugme(String tekst) {
        Button d = new Button(akt);
        d.setText(tekst);
        d.setAllCaps(false);
        d.setTextColor(Color.WHITE);
        d.setBackgroundColor(Color.TRANSPARENT);
        return d;
    }

    /**
     * Converts dp to pixels and truncates; for example, at density 2.75, dp(8) gives 22.
     */
    private int dp(int x) {
        return (int) (x * akt.getResources().getDisplayMetrics().density);
    }
}
