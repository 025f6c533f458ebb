/*
 * Robolectric tests of the fingerprint login. Each test starts MainActivity through Pokretanje and
 * plays the page by posting JSON messages on the eupBio channel of the WebView bridge. It plays
 * the user with Senzor and with button presses. Results are read from the scripts the app
 * evaluates in the WebView, the dialogs shown, the eup_bio preferences (iv, podaci, odbijeno) and
 * the eup_prijava alias in the key store. skripte and noviDijalog each return only what is new
 * since their previous call, so a test's assertions must follow the order in which the app acts.
 */
package net.torberen.stanar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.security.KeyStore;
import java.util.List;

import net.torberen.stanar.domacin.AndroidKeyStore;
import net.torberen.stanar.domacin.Pokretanje;
import net.torberen.stanar.domacin.Senzor;
import net.torberen.stanar.domacin.WebViewStroj;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BiometrijaTest {

    /**
     * Page report for a page without the login form; sent right after a manual form, it is what
     * triggers the offer in ukljuci. LOGIN marks the login page, and loginBilo true (used below)
     * marks the login page coming back after a submitted form.
     */
    private static final String STRANICA = "{\"tip\":\"stranica\",\"login\":false,\"loginBilo\":false}";
    private static final String LOGIN = "{\"tip\":\"stranica\",\"login\":true,\"loginBilo\":false}";
    /**
     * State script the app evaluates to tell the page whether finger login is on. ISKLJUCENO is
     * derived by replace, so the two texts differ only in the flag.
     */
    private static final String UKLJUCENO = "window.torbeRenApp && window.torbeRenApp._stanje({ukljuceno:true, "
        + "naziv:'otiskom prsta', dugme:'Prijavi se otiskom prsta', iskljuci:'Isključi prijavu otiskom prsta'});";
    private static final String ISKLJUCENO = UKLJUCENO.replace("ukljuceno:true", "ukljuceno:false");

    private ActivityController<MainActivity> akt;
    private WebView wv;
    private SharedPreferences prefs;
    /**
     * Number of shown dialogs noviDijalog has already reported; JUnit builds a new instance per
     * test, so it starts at 0 each time.
     */
    private int dijalozi;

    @Before
    public void pokreni() {
        akt = Pokretanje.pokreni();
        wv = akt.get().getBridge().getWebView();
        // These preferences are where the tests look for the encrypted data (podaci), its iv and
        // the refusal time (odbijeno).
        prefs = akt.get().getSharedPreferences("eup_bio", Activity.MODE_PRIVATE);
    }

    private void bio(String json) throws Exception { Pokretanje.posalji(wv, "eupBio", json); }

    private void forma(String email, String lozinka, boolean auto) throws Exception {
        // JSONObject escapes quotes and backslashes, so a password such as the one at 104 reaches
        // the app character for character.
        bio(new JSONObject().put("tip", "forma").put("email", email).put("lozinka", lozinka).put("auto", auto).toString());
    }

    private void prst() {
        Senzor.prst();
        // The sensor's result is handled by tasks on the main looper; idling runs them before the
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void otkazi() {
        Senzor.otkazi();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scripts evaluated since the last call. */
    private List<String> skripte() {
        // Copied before the clear, because clear empties the recorded list and would empty an
        // unsnapshotted view of it too.
        List<String> s = List.copyOf(WebViewStroj.od(wv).skripte);
        WebViewStroj.od(wv).skripte.clear();
        return s;
    }

    /** The title of the dialog shown since the last call, or null. */
    private String noviDijalog() {
        List<Dialog> svi = ShadowDialog.getShownDialogs();
        // If two dialogs appeared since the last call, only the newer one's title is returned;
        // e.g. dijalozi 2 and 4 shown gives the fourth and sets dijalozi to 4.
        if (svi.size() == dijalozi) return null;
        dijalozi = svi.size();
        // The title view is looked up by the AppCompat alert id, so the last dialog must be an
        // AppCompat AlertDialog.
        return ((TextView) svi.get(dijalozi - 1).findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private boolean kljucPostoji() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before it can be queried; null loads it with no parameters.
        ks.load(null);
        return ks.containsAlias("eup_prijava");
    }

    /** A manual login, then the offer accepted with the finger. */
    private void ukljuci(String email, String lozinka) throws Exception {
        forma(email, lozinka, false);
        bio(STRANICA);
        // Manual form, then a page without the form, brings up the offer; accepting opens the
        // confirm prompt, and a finger then makes the state script the only script evaluated.
        assertEquals("Uključi prijavu otiskom prsta?", noviDijalog());
        Pokretanje.pritisni("Uključi");
        assertEquals("Potvrdi otiskom prsta", Senzor.naslov().toString());
        prst();
        assertEquals(List.of(UKLJUCENO), skripte());
    }

    @Test
    public void offerAcceptedStoresCredentialsThatTheFingerLaterFillsIn() throws Exception {
        // The quote and backslash check escaping on both sides: at 112 taj"na\1 must come back as
        // the JavaScript string literal "taj\"na\\1".
        ukljuci("ana@primjer.ba", "taj\"na\\1");
        assertTrue(prefs.contains("iv") && prefs.contains("podaci"));
        // What is stored is not the plain text: the email does not appear in podaci.
        assertFalse(prefs.getString("podaci", "").contains("ana"));

        bio(LOGIN);
        // On the login page the state script goes out first, then the login prompt opens, and a
        // finger fills in and submits the stored pair.
        assertEquals(List.of(UKLJUCENO), skripte());
        assertEquals("Prijava u Stanar", Senzor.naslov().toString());
        prst();
        assertEquals(List.of("window.torbeRenApp && window.torbeRenApp._popuniIPosalji(\"ana@primjer.ba\", \"taj\\\"na\\\\1\");"),
            skripte());
    }

    @Test
    public void refusedOfferStaysAwaySevenDays() throws Exception {
        forma("ana@primjer.ba", "tajna", false);
        bio(STRANICA);
        noviDijalog();
        Pokretanje.pritisni("Ne sada");
        // The refusal time is stored in milliseconds; it must be within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - prefs.getLong("odbijeno", 0)) < 60000);

        // Seven days are 604800000 ms. A refusal one minute short of that keeps the offer away
        // (128); one second past it brings the offer back (133).
        long sedamDana = 7L * 86400000L;
        prefs.edit().putLong("odbijeno", System.currentTimeMillis() - sedamDana + 60000).apply();
        forma("ana@primjer.ba", "tajna", false);
        bio(STRANICA);
        assertNull(noviDijalog());

        prefs.edit().putLong("odbijeno", System.currentTimeMillis() - sedamDana - 1000).apply();
        forma("ana@primjer.ba", "tajna", false);
        bio(STRANICA);
        assertEquals("Uključi prijavu otiskom prsta?", noviDijalog());
    }

    @Test
    public void newManualLoginWithDataStoredReEncryptsWithoutAskingAndACancelKeepsTheOld() throws Exception {
        ukljuci("ana@primjer.ba", "stara");
        // Resynchronised so the dialogs shown by ukljuci are not taken as new.
        dijalozi = ShadowDialog.getShownDialogs().size();
        forma("ana@primjer.ba", "nova", false);
        bio(STRANICA);
        // With data already stored, a new manual login asks for no consent and goes straight to
        // the finger prompt to encrypt the new password.
        assertNull(noviDijalog());
        assertEquals("Potvrdi otiskom prsta", Senzor.naslov().toString());
        prst();
        forma("ana@primjer.ba", "treca", false);
        bio(STRANICA);
        // The third password's prompt is cancelled, so the stored pair must still hold "nova", as
        // the finger login at 149–151 shows; skripte() first drops the scripts up to here.
        otkazi();
        skripte();
        bio("{\"tip\":\"prijava\"}");
        prst();
        assertEquals(List.of("window.torbeRenApp && window.torbeRenApp._popuniIPosalji(\"ana@primjer.ba\", \"nova\");"), skripte());
    }

    @Test
    public void failedAutomaticLoginWipesDataAndKeyButFailedManualLoginDoesNot() throws Exception {
        ukljuci("ana@primjer.ba", "tajna");
        forma("ana@primjer.ba", "pogresna", false);
        // A failed login after a manual form (auto false): cancelling the prompt leaves data and
        // key in place and shows no dialog.
        bio("{\"tip\":\"stranica\",\"login\":true,\"loginBilo\":true}");
        otkazi();
        assertTrue(prefs.contains("podaci") && kljucPostoji());
        assertNull(noviDijalog());

        // The same failure after an automatic fill (auto true) wipes data, iv and key, tells the
        // user and opens no prompt.
        forma("ana@primjer.ba", "tajna", true);
        bio("{\"tip\":\"stranica\",\"login\":true,\"loginBilo\":true}");
        assertFalse(prefs.contains("podaci") || prefs.contains("iv") || kljucPostoji());
        assertEquals("Prijava nije uspjela", noviDijalog());
        assertNull(Senzor.naslov());
    }

    @Test
    public void turningItOffWipesEverythingAndWithNothingStoredOnlyTellsSo() throws Exception {
        bio("{\"tip\":\"iskljuci\"}");
        // With nothing stored, turning off only shows a dialog titled "Otisak prsta".
        assertEquals("Otisak prsta", noviDijalog());

        ukljuci("ana@primjer.ba", "tajna");
        // Set so the assertion at 180 also proves that turning off removes the refusal time.
        prefs.edit().putLong("odbijeno", 1).apply();
        bio("{\"tip\":\"iskljuci\"}");
        assertEquals("Isključi prijavu otiskom prsta?", noviDijalog());
        Pokretanje.pritisni("Isključi");
        assertFalse(prefs.contains("podaci") || prefs.contains("iv") || prefs.contains("odbijeno") || kljucPostoji());
        assertEquals(List.of(ISKLJUCENO), skripte());
    }

    @Test
    public void managerLoginWithDataStoredGoesToTheTenantsLoginOnTheSameHost() throws Exception {
        wv.loadUrl("https://zev.torberen.net/uprava/index.php?a=b");
        // A manager login page with nothing stored leaves the loaded URL as it was.
        bio("{\"tip\":\"stranica\",\"login\":true,\"loginBilo\":false,\"loginUpravnik\":true}");
        assertEquals("https://zev.torberen.net/uprava/index.php?a=b", shadowOf(wv).getLastLoadedUrl());

        skripte();
        ukljuci("ana@primjer.ba", "tajna");
        // With data stored, the same report sends the WebView to login.php?zgrada=1 on the host of
        // the current page, with no prompt.
        bio("{\"tip\":\"stranica\",\"login\":true,\"loginBilo\":false,\"loginUpravnik\":true}");
        assertEquals("https://zev.torberen.net/login.php?zgrada=1", shadowOf(wv).getLastLoadedUrl());
        assertNull(Senzor.naslov());
    }

    @Test
    public void logoutHoldsThePromptUntilTheAppComesBackFromTheBackground() throws Exception {
        ukljuci("ana@primjer.ba", "tajna");
        bio("{\"tip\":\"odjava\"}");
        // After a logout the login page gets the state script but no prompt.
        bio(LOGIN);
        assertEquals(List.of(UKLJUCENO), skripte());
        assertNull(Senzor.naslov());

        // The prompt only comes after Pokretanje.uPozadinuINazad takes the activity to the
        // background and back.
        Pokretanje.uPozadinuINazad(akt);
        assertEquals("Prijava u Stanar", Senzor.naslov().toString());
    }

    @Test
    public void onlyAResumeAfterAStopPromptsAgainOnTheLoginPage() throws Exception {
        ukljuci("ana@primjer.ba", "tajna");
        bio(LOGIN);
        otkazi();
        // A pause and resume alone does not prompt again on the login page, unlike the round trip
        // at 218.
        akt.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Senzor.naslov());

        Pokretanje.uPozadinuINazad(akt);
        assertEquals("Prijava u Stanar", Senzor.naslov().toString());
    }

    @Test
    public void keyInvalidatedByANewFingerprintWipesDataAndWarns() throws Exception {
        ukljuci("ana@primjer.ba", "tajna");
        // After a new fingerprint the key cannot be used, so the login page gets the on state,
        // then the off state. Data and key are gone, a warning is shown and there is no prompt.
        AndroidKeyStore.noviOtisak();
        bio(LOGIN);
        assertEquals(List.of(UKLJUCENO, ISKLJUCENO), skripte());
        assertFalse(prefs.contains("podaci") || kljucPostoji());
        assertEquals("Otisak prsta isključen", noviDijalog());
        assertNull(Senzor.naslov());
    }
}
