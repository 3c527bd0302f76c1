// Stand-in for the device's hardware keystore (the "AndroidKeyStore" security provider), which
// Robolectric lacks: AES keys kept in memory under their alias; the JDK's AES/GCM does the ciphering.
// As on a device, a key that requires user authentication can be put to use only within its validity
// after the last successful user authentication, which the host reports through userAuthenticated().
package keystore;

import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.UserNotAuthenticatedException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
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
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final Map<String, DeviceKey> KEYS = new ConcurrentHashMap<>();
    /** elapsedRealtime of the last successful user authentication; none yet at start. */
    private static volatile long lastAuthentication = -1;

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the device keystore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator();
            }
        });
    }

    /** The keystore's cipher, first among the providers as on a device: it takes only the keystore's keys. */
    private static final class CipherProvider extends Provider {
        static final String NAME = "AndroidKeyStoreCipher";

        private CipherProvider() {
            super(NAME, "1.0", "AES/GCM for the device keystore's keys");
            putService(new Service(this, "Cipher", TRANSFORMATION, GcmCipher.class.getName(), null,
                    Map.of("SupportedKeyClasses", DeviceKey.class.getName())) {
                @Override
                public Object newInstance(Object parameter) {
                    return new GcmCipher();
                }
            });
        }
    }

    /** Installs the provider, as Android does at start, with no keys. */
    public static void install() {
        KEYS.clear();
        lastAuthentication = -1;
        Security.removeProvider(NAME);
        Security.removeProvider(CipherProvider.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
        Security.insertProviderAt(new CipherProvider(), 1);
    }

    /** The user has just authenticated, as the biometric service reports it to a device's keystore. */
    public static void userAuthenticated() {
        lastAuthentication = SystemClock.elapsedRealtime();
    }

    /** A key held inside the keystore: its bytes never leave it. */
    static final class DeviceKey implements SecretKey {
        private final byte[] bytes;
        private final boolean authenticationRequired;
        private final int validitySeconds;

        DeviceKey(byte[] bytes, boolean authenticationRequired, int validitySeconds) {
            this.bytes = bytes;
            this.authenticationRequired = authenticationRequired;
            this.validitySeconds = validitySeconds;
        }

        @Override
        public String getAlgorithm() {
            return "AES";
        }

        @Override
        public String getFormat() {
            return null;
        }

        @Override
        public byte[] getEncoded() {
            return null;
        }
    }

    static final class GcmCipher extends CipherSpi {
        private final Cipher cipher;

        GcmCipher() {
            try {
                cipher = Cipher.getInstance(TRANSFORMATION, "SunJCE");
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        private static Key use(Key key) throws InvalidKeyException {
            DeviceKey deviceKey = (DeviceKey) key;
            // A validity of -1 means authentication for every use; here it makes the limit -1000
            // ms, so init always throws, whereas a device's keystore lets such a key init and asks
            // for authentication per operation through a biometric CryptoObject.
            if (deviceKey.authenticationRequired && (lastAuthentication < 0
                    || SystemClock.elapsedRealtime() - lastAuthentication > deviceKey.validitySeconds * 1000L)) {
                throw new UserNotAuthenticatedException();
            }
            return new SecretKeySpec(deviceKey.bytes, "AES");
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            cipher.init(opmode, use(key), random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            // An IV the caller gives for encryption goes straight to the JDK cipher here, whereas
            // a device's keystore rejects it unless the key was generated with randomized
            // encryption not required.
            cipher.init(opmode, use(key), params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, use(key), params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int length) {
            return cipher.update(input, offset, length);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset) throws ShortBufferException {
            return cipher.update(input, offset, length, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int length) throws IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, offset, length);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int length, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, offset, length, output, outputOffset);
        }

        @Override
        protected byte[] engineGetIV() {
            return cipher.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return cipher.getParameters();
        }

        @Override
        protected int engineGetOutputSize(int inputLength) {
            return cipher.getOutputSize(inputLength);
        }

        @Override
        protected int engineGetBlockSize() {
            return cipher.getBlockSize();
        }

        @Override
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            throw new NoSuchAlgorithmException("only " + TRANSFORMATION);
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            throw new NoSuchPaddingException("only " + TRANSFORMATION);
        }
    }

    static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Null here for every alias, whereas a device's keystore gives the date a stored entry
            // was created.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, new DeviceKey(key.getEncoded(), false, 0));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        /**
         * Any stream is ignored here, whereas a device's keystore takes only load(null) and throws
         * IllegalArgumentException for a stream.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // With no key size set, the spec gives -1, and -1 / 8 is 0, so this makes an empty key
            // that SecretKeySpec rejects at cipher init. A device's keystore falls back to 128
            // bits for AES, and it rejects sizes other than 128, 192 and 256, which this stub
            // accepts here.
            byte[] bytes = new byte[spec.getKeySize() / 8];
            new SecureRandom().nextBytes(bytes);
            DeviceKey key = new DeviceKey(bytes, spec.isUserAuthenticationRequired(), spec.getUserAuthenticationValidityDurationSeconds());
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
