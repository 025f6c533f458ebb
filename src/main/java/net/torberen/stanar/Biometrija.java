/*
 * Offers fingerprint login for the site shown in the WebView. After a successful manual login, it
 * encrypts the e-mail and password with an AndroidKeyStore AES-GCM key that needs strong biometric
 * authentication. On later visits to the login page, it decrypts them behind a BiometricPrompt and
 * asks the page to fill in and submit the form. Page scripts drive it through eupBio messages: a
 * form message stashes the submitted credentials, and the next page message decides whether that
 * login worked. The ciphertext and IV live in private SharedPreferences, and the podaci entry
 * alone marks the feature as enabled.
 */
package net.torberen.stanar;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Prijava otiskom prsta preko BiometricPrompt.
 *
 * Sačuvani e-mail i lozinka su šifrovani ključem iz AndroidKeyStore-a koji
 * traži biometriju. Poruke stižu od web stranice kroz EupAndroid kanal
 * „eupBio".
 */
class Biometrija {

    private static final String NAZIV = "otisak prsta";
    private static final String KLJUC = "eup_prijava";

    private final SharedPreferences prefs;
    private final FragmentActivity akt;
    private final EupMost most;

    /**
     * Set by an odjava message; it blocks the automatic prompt on the login page until the app
     * comes back from the background.
     */
    private boolean poslijeOdjave = false;  // web je rekao da smo se odjavili
    /**
     * True while a decryption prompt is open, so repeated page or resume events don't stack
     * prompts.
     */
    private boolean radi = false;
    /**
     * Whether the last reported page was the login form; naPovratak relies on it.
     */
    private boolean naLoginu = false;

    // Podaci koje je forma poslala; čekaju sljedeću stranicu da se vidi
    // da li je prijava uspjela.
    private String cekaEmail, cekaLozinka;
    /**
     * Whether the pending form was submitted by this class's own autofill rather than typed in by
     * the user.
     */
    private boolean automatskiPoslano = false;

    Biometrija(EupMost most, FragmentActivity akt) {
        this.most = most;
        this.akt = akt;
        this.prefs = akt.getSharedPreferences("eup_bio", Activity.MODE_PRIVATE);
        // Messages reach poruka on the UI thread through EupMost, so this class's fields are only
        // touched from that thread.
        most.registruj("eupBio", this::poruka);
    }

    /** Obrađuje poruku koju web stranica pošalje kroz kanal „eupBio". */
    private void poruka(JSONObject p) {
        switch (p.optString("tip")) {
            case "forma":
                cekaEmail = p.optString("email");
                cekaLozinka = p.optString("lozinka");
                automatskiPoslano = p.optBoolean("auto");
                break;
            case "stranica":
                if (p.optBoolean("loginUpravnik") && imaSacuvano()) {
                    // Sa sačuvanim podacima prebaci na login.php?zgrada=1.
                    String url = most.webView().getUrl();
                    // Keeps the scheme and host of the current page and replaces the path and
                    // query, so a page at /index.php?a=b becomes /login.php?zgrada=1 on the same
                    // host.
                    if (url != null)
                        most.webView().loadUrl(Uri.parse(url).buildUpon().encodedPath("/login.php")
                            .encodedQuery("zgrada=1").build().toString());
                    // The redirect replaces normal page handling; the login page it loads reports
                    // itself again.
                    break;
                }
                stranica(p.optBoolean("login"),
                         p.optBoolean("loginBilo"));
                break;
            case "prijava":
                prijavi();
                break;
            case "iskljuci":
                potvrdiIskljucivanje();
                break;
            case "odjava":
                poslijeOdjave = true;
                break;
        }
    }

    /**
     * Učitana je nova stranica. Ako čekaju podaci iz forme, loginBilo kaže
     * da je prijava propala (opet smo na login formi).
     */
    private void stranica(boolean login, boolean loginBilo) {
        naLoginu = login;
        // Pending credentials apply only to the first page after submission and are cleared here
        // in every case.
        String email = cekaEmail, lozinka = cekaLozinka;
        if (email != null) {
            cekaEmail = null;
            cekaLozinka = null;
            // Landing on the login form again means the login failed. If the stored credentials
            // were submitted automatically, they are now known to be wrong, so the data and the
            // key are dropped. A failed manual login changes nothing.
            if (loginBilo) {
                if (automatskiPoslano) {
                    obrisi();
                    upozori("Prijava nije uspjela", "Sačuvani podaci za otisak prsta više ne važe i obrisani su. Prijavi se ručno.");
                }
            } else if (!automatskiPoslano) {
                if (imaSacuvano()) sifrujISacuvaj(email, lozinka, false);
                else ponudi(email, lozinka);
            }
            automatskiPoslano = false;
        }
        // The page receives the on/off state for its button, and with stored data a prompt opens
        // unless the user has just logged out.
        if (naLoginu) {
            prikaziStanje();
            if (imaSacuvano() && !poslijeOdjave) prijavi();
        }
    }

    /** Aplikacija se vratila iz pozadine. */
    void naPovratak() {
        // Returning from the background lifts the logout block, so the prompt reappears on the
        // login page.
        poslijeOdjave = false;
        if (naLoginu && imaSacuvano()) prijavi();
    }

    /**
     * Runs only after a successful manual login with nothing stored, and does nothing when strong
     * biometrics are unavailable.
     */
    private void ponudi(String email, String lozinka) {
        if (!dostupna()) return;
        long odbijeno = prefs.getLong("odbijeno", 0);
        // A refusal suppresses the offer for seven days; a timestamp of 0
        // means the user never refused.
        if (odbijeno != 0 && System.currentTimeMillis() - odbijeno < 7 * DateUtils.DAY_IN_MILLIS) return;
        new AlertDialog.Builder(akt)
            .setTitle("Uključi prijavu otiskom prsta?")
            .setMessage("Sljedeći put se prijavi samo otiskom prsta. E-mail i lozinka ostaju šifrovani na ovom telefonu.")
            .setNegativeButton("Ne sada", (d, i) -> prefs.edit().putLong("odbijeno", System.currentTimeMillis()).apply())
            .setPositiveButton("Uključi", (d, i) -> sifrujISacuvaj(email, lozinka, true))
            .show();
    }

    private void sifrujISacuvaj(String email, String lozinka, boolean prikaziGresku) {
        try {
            // Stored data keep their key while it works, so a cancelled prompt leaves them readable;
            // else a fresh key replaces any previous one under the same alias. The cipher picks a
            // new random IV, which is saved beside the ciphertext.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            try { cipher.init(Cipher.ENCRYPT_MODE, imaSacuvano() ? kljuc() : null); }
            catch (Exception e) {
                // A failed init spoils the cipher, so the fresh key gets a new one.
                obrisiKljuc();
                cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, napraviKljuc());
            }
            // The cipher is usable only after the prompt authenticates it, so doFinal must run
            // inside the callback.
            pitaj("Potvrdi otiskom prsta", cipher, c -> {
                try {
                    byte[] podaci = c.doFinal(new JSONObject()
                        .put("e", email).put("l", lozinka)
                        .toString().getBytes(StandardCharsets.UTF_8));
                    // Stores the IV and the ciphertext with its tag as Base64; a successful save
                    // also clears any earlier refusal.
                    prefs.edit()
                        .putString("iv", Base64.encodeToString(c.getIV(), Base64.NO_WRAP))
                        .putString("podaci", Base64.encodeToString(podaci, Base64.NO_WRAP))
                        .remove("odbijeno").apply();
                    prikaziStanje();
                } catch (Exception e) {
                    Log.w(EupMost.TAG, "šifrovanje", e);
                    if (prikaziGresku) upozori("Greška", "Nije uspjelo čuvanje podataka.");
                }
            });
        } catch (Exception e) {
            Log.w(EupMost.TAG, "ključ", e);
            if (prikaziGresku) upozori("Greška", "Otisak prsta nije dostupan.");
        }
    }

    /**
     * Decrypts the stored credentials behind a prompt and hands them to the page's submit
     * function.
     */
    private void prijavi() {
        // radi blocks a second prompt while one is open; nothing happens without stored data.
        if (radi || !imaSacuvano()) return;
        try {
            byte[] iv = Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the GCM tag length in bits, and the IV must be the one stored at encryption.
            // An invalidated key fails here, before radi is set.
            cipher.init(Cipher.DECRYPT_MODE, kljuc(), new GCMParameterSpec(128, iv));
            radi = true;
            pitaj("Prijava u " + akt.getString(R.string.app_name), cipher, c -> {
                radi = false;
                try {
                    byte[] ciphertextAndTag = Base64.decode(prefs.getString("podaci", ""), Base64.NO_WRAP);
                    JSONObject p = new JSONObject(new String(c.doFinal(ciphertextAndTag), StandardCharsets.UTF_8));
                    // JSONObject.quote writes each value as a JSON string literal, and the call is
                    // skipped when the page lacks the torbeRenApp object.
                    most.izvrsi("window.torbeRenApp && window.torbeRenApp._popuniIPosalji("
                        + JSONObject.quote(p.getString("e")) + ", " + JSONObject.quote(p.getString("l")) + ");");
                } catch (Exception e) {
                    Log.w(EupMost.TAG, "dešifrovanje", e);
                }
            });
        } catch (KeyPermanentlyInvalidatedException e) {
            // Otisci su promijenjeni pa ključ više ne važi.
            obrisi();
            // Wiping the data turns the feature off, and prikaziStanje updates the page's button
            // to match.
            prikaziStanje();
            upozori("Otisak prsta isključen", "Otisci na telefonu su promijenjeni. Prijavi se ručno i ponovo ga uključi.");
        } catch (Exception e) {
            Log.w(EupMost.TAG, "prijava", e);
            radi = false;
        }
    }

    private void potvrdiIskljucivanje() {
        // With nothing stored there is nothing to disable, so only a notice is shown.
        if (!imaSacuvano()) { upozori("Otisak prsta", "Prijava otiskom prsta nije uključena."); return; }
        // Disabling also forgets any refusal, so the offer can appear again after the next manual
        // login.
        new AlertDialog.Builder(akt)
            .setTitle("Isključi prijavu otiskom prsta?")
            .setMessage("Sačuvani e-mail i lozinka biće obrisani sa telefona.")
            .setNegativeButton("Odustani", null)
            .setPositiveButton("Isključi", (d, i) -> { obrisi(); prefs.edit().remove("odbijeno").apply(); prikaziStanje(); })
            .show();
    }

    private void prikaziStanje() {
        // imaSacuvano() is concatenated into the object as the literal true or false.
        most.izvrsi("window.torbeRenApp && window.torbeRenApp._stanje({ukljuceno:" + imaSacuvano()
            + ", naziv:'otiskom prsta', dugme:'Prijavi se otiskom prsta'"
            + ", iskljuci:'Isključi prijavu otiskom prsta'});");
    }

    /**
     * Receives the cipher that the prompt has authenticated.
     */
    private interface Uspjeh { void ok(Cipher cipher); }

    /**
     * Shows a prompt bound to the cipher; callbacks arrive on the main thread through the main
     * executor.
     */
    private void pitaj(String naslov, Cipher cipher, Uspjeh uspjeh) {
        BiometricPrompt prompt = new BiometricPrompt(akt, ContextCompat.getMainExecutor(akt),
            new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                    // Only a result carrying the authenticated cipher reaches uspjeh.
                    if (r.getCryptoObject() != null && r.getCryptoObject().getCipher() != null)
                        uspjeh.ok(r.getCryptoObject().getCipher());
                }
                // Cancel, the Ručna prijava button and lockouts end here; clearing radi lets a
                // later event prompt again.
                @Override public void onAuthenticationError(int code, CharSequence msg) { radi = false; }
            });
        // Only strong biometrics can unlock a CryptoObject bound to a keystore key.
        BiometricPrompt.PromptInfo.Builder info = new BiometricPrompt.PromptInfo.Builder()
            .setTitle(naslov)
            .setNegativeButtonText("Ručna prijava")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        prompt.authenticate(info.build(), new BiometricPrompt.CryptoObject(cipher));
    }

    private boolean dostupna() {
        // Checks the same authenticator class that the prompt uses.
        return BiometricManager.from(akt).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            == BiometricManager.BIOMETRIC_SUCCESS;
    }

    private boolean imaSacuvano() { return prefs.contains("podaci"); }

    private void obrisi() {
        // Removing podaci is what disables the feature; the key is deleted as well.
        prefs.edit().remove("podaci").remove("iv").apply();
        obrisiKljuc();
    }

    /**
     * Loads the key stored under KLJUC from AndroidKeyStore.
     */
    private SecretKey kljuc() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return (SecretKey) ks.getKey(KLJUC, null);
    }

    private void obrisiKljuc() {
        try {
            // Deletion failures, including a missing entry, are ignored.
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            ks.deleteEntry(KLJUC);
        } catch (Exception ignored) { }
    }

    private SecretKey napraviKljuc() throws Exception {
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key works in both directions only for GCM without padding, matching the cipher
        // transformation. Requiring user authentication with no validity duration ties every use
        // to one biometric prompt.
        g.init(new KeyGenParameterSpec.Builder(KLJUC, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true)
            // Novi otisak na telefonu poništava ključ.
            .setInvalidatedByBiometricEnrollment(true)
            .build());
        return g.generateKey();
    }

    private void upozori(String naslov, String poruka) {
        new AlertDialog.Builder(akt).setTitle(naslov).setMessage(poruka).setPositiveButton("U redu", null).show();
    }
}
