/*
 * Stand-in for the fingerprint sensor: a shadow of the framework's BiometricPrompt that, unlike
 * Robolectric's own, keeps the CryptoObject of the prompt that is open, so a finger on the sensor
 * (prst) hands the app back its cipher, authenticated, as the device does; otkazi is the user
 * cancelling the prompt.
 */
package net.torberen.stanar.domacin;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(BiometricPrompt.class)
public class Senzor {

    private static BiometricPrompt otvoren;
    private static BiometricPrompt.CryptoObject kripto;
    private static Executor izvrsilac;
    private static BiometricPrompt.AuthenticationCallback povratak;

    @RealObject private BiometricPrompt prompt;

    /** Closes any prompt that a previous run left open. */
    public static void ugradi() { otvoren = null; }

    /** The title of the open prompt, or null when none is open. */
    public static CharSequence naslov() { return otvoren == null ? null : otvoren.getTitle(); }

    /** A finger that the device knows: the open prompt succeeds with its CryptoObject. */
    public static void prst() {
        BiometricPrompt.AuthenticationResult r = new BiometricPrompt.AuthenticationResult(
            kripto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        BiometricPrompt.AuthenticationCallback cb = povratak;
        zatvori().execute(() -> cb.onAuthenticationSucceeded(r));
    }

    /** The user cancels the open prompt. */
    public static void otkazi() {
        BiometricPrompt.AuthenticationCallback cb = povratak;
        zatvori().execute(() -> cb.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "otkazano"));
    }

    private static Executor zatvori() {
        if (otvoren == null) throw new IllegalStateException("nijedan prompt nije otvoren");
        otvoren = null;
        return izvrsilac;
    }

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal otkaz, Executor e,
                                BiometricPrompt.AuthenticationCallback cb) {
        otvoren = prompt;
        kripto = crypto;
        izvrsilac = e;
        povratak = cb;
    }
}
