/*
 * Stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric's host does not have. Its
 * key store keeps keys in memory; its AES key generator takes the alias from KeyGenParameterSpec; its
 * keys, like the device's, never show their bytes, so only this provider's AES/GCM cipher can use them
 * (it does the work with the JDK's own). noviOtisak() does what a new fingerprint enrolment does: keys
 * made with setInvalidatedByBiometricEnrollment(true) become invalid, and initialising a cipher with one
 * throws KeyPermanentlyInvalidatedException.
 */
package net.torberen.stanar.domacin;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStore extends Provider {

    private static final Map<String, Kljuc> KLJUCEVI = new ConcurrentHashMap<>();

    /** Puts a new, empty key store in place of any earlier one. */
    public static void ugradi() {
        Security.removeProvider("AndroidKeyStore");
        KLJUCEVI.clear();
        Security.insertProviderAt(new AndroidKeyStore(), 1);
    }

    /** A new fingerprint is enrolled on the device. */
    public static void noviOtisak() {
        for (Kljuc k : KLJUCEVI.values()) k.ponisten |= k.ponistavaOtisak;
    }

    private AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the device key store");
        put("KeyStore.AndroidKeyStore", Spremiste.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
        put("Cipher.AES/GCM/NoPadding", Sifra.class.getName());
        put("Cipher.AES/GCM/NoPadding SupportedKeyClasses", Kljuc.class.getName());
    }

    public static final class Kljuc implements SecretKey {
        private final transient byte[] bajtovi;
        private final boolean ponistavaOtisak;
        private volatile boolean ponisten;

        Kljuc(byte[] bajtovi, boolean ponistavaOtisak) {
            this.bajtovi = bajtovi;
            this.ponistavaOtisak = ponistavaOtisak;
        }

        @Override public String getAlgorithm() { return "AES"; }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // A spec of another type fails here with ClassCastException, whereas Android's key
            // generator throws InvalidAlgorithmParameterException.
            spec = (KeyGenParameterSpec) params;
        }

        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
        @Override protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException(); }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] bajtovi = new byte[spec.getKeySize() > 0 ? spec.getKeySize() / 8 : 32];
            new SecureRandom().nextBytes(bajtovi);
            // Only key size, alias and the enrolment flag are taken from the spec. Purposes, block
            // modes and the need for user authentication are ignored, so the key works without any
            // fingerprint confirmation, unlike a device key that requires authentication.
            Kljuc k = new Kljuc(bajtovi, spec.isInvalidatedByBiometricEnrollment());
            KLJUCEVI.put(spec.getKeystoreAlias(), k);
            return k;
        }
    }

    public static final class Spremiste extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public Key engineGetKey(String alias, char[] password) { return KLJUCEVI.get(alias); }
        @Override public void engineDeleteEntry(String alias) { KLJUCEVI.remove(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KLJUCEVI.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KLJUCEVI.keySet()); }
        @Override public int engineSize() { return KLJUCEVI.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KLJUCEVI.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    /** AES/GCM/NoPadding with a key of this store; the JDK's cipher does the work. */
    public static final class Sifra extends CipherSpi {
        private Cipher unutra;

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException {
            if (!(key instanceof Kljuc)) throw new InvalidKeyException("nije ključ iz AndroidKeyStore");
            if (((Kljuc) key).ponisten) throw new KeyPermanentlyInvalidatedException();
            try {
                unutra = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
                SecretKeySpec k = new SecretKeySpec(((Kljuc) key).bajtovi, "AES");
                if (params == null) unutra.init(opmode, k, random);
                else unutra.init(opmode, k, params, random);
            } catch (GeneralSecurityException e) {
                throw new InvalidKeyException(e);
            }
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) {
            // Android's GCM cipher can be initialised with AlgorithmParameters; this stub throws
            // instead.
            throw new UnsupportedOperationException();
        }

        @Override protected byte[] engineGetIV() { return unutra.getIV(); }
        @Override protected byte[] engineUpdate(byte[] in, int off, int len) { return unutra.update(in, off, len); }

        @Override
        protected int engineUpdate(byte[] in, int off, int len, byte[] out, int outOff) throws ShortBufferException {
            return unutra.update(in, off, len, out, outOff);
        }

        @Override
        protected byte[] engineDoFinal(byte[] in, int off, int len) throws IllegalBlockSizeException, BadPaddingException {
            return unutra.doFinal(in, off, len);
        }

        @Override
        protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int outOff)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return unutra.doFinal(in, off, len, out, outOff);
        }

        @Override protected int engineGetBlockSize() { return 16; }
        @Override protected int engineGetOutputSize(int len) { return unutra.getOutputSize(len); }
        @Override protected AlgorithmParameters engineGetParameters() { return unutra.getParameters(); }
        @Override protected void engineSetMode(String mode) { }
        @Override protected void engineSetPadding(String padding) { }
    }
}
