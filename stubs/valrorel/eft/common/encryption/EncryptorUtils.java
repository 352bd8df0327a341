/*
 * Stand-in for the EPS host framework's encryption helper (valrorel.eft.common.encryption.EncryptorUtils),
 * on the JDK's crypto.
 *
 * The keystore (PKCS12) holds one AES key, derived with the key-generation type (a SecretKeyFactory
 * algorithm), key size and iterations from a random secret and salt. Those settings and the cipher type are
 * recorded in the properties file; each encrypted value is stored base64 with its own IV beside it.
 * The keystore's own password is fixed: the file is protected by its access rights, as on an EPS install.
 */
package valrorel.eft.common.encryption;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.install.Install;
import valrorel.eft.interfaces.EPSProperties;

public final class EncryptorUtils {

    private static final EPSLogger log = EPSLogger.getEPSLogger(EncryptorUtils.class);

    public static final String KEYGEN_TYPE = "encryption.keygen.type";
    public static final String CIPHER_TYPE = "encryption.cipher.type";
    public static final String KEY_SIZE = "encryption.key.size";
    public static final String ITERATIONS = "encryption.iterations";

    private static final String DEFAULT_KEYGEN_TYPE = "PBKDF2WithHmacSHA256";
    private static final String DEFAULT_CIPHER_TYPE = "AES/CBC/PKCS5Padding";
    private static final String DEFAULT_KEY_SIZE = "256";
    private static final String DEFAULT_ITERATIONS = "65536";

    private static final String KEY_ALIAS = "adyen";
    private static final char[] STORE_PASSWORD = "valrorel-eft".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private EncryptorUtils() {
    }

    /** Creates the keystore with a new key made with the default settings, and records them in the properties file. */
    public static void createKeystore(String keystoreName, String propertyFile) {
        try {
            EPSProperties settings = new EPSProperties();
            settings.setProperty(KEYGEN_TYPE, DEFAULT_KEYGEN_TYPE);
            settings.setProperty(CIPHER_TYPE, DEFAULT_CIPHER_TYPE);
            settings.setProperty(KEY_SIZE, DEFAULT_KEY_SIZE);
            settings.setProperty(ITERATIONS, DEFAULT_ITERATIONS);
            writeKeystore(keystoreName, newKey(settings));
            Install.updateFile(propertyFile, settings);
            System.out.println("Keystore " + keystoreName + " created; " + propertyFile + " file is updated");
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            fail("Key creation failed", e);
        }
    }

    /**
     * For each row {prompt, valueProperty, ivProperty} encrypts userInput, or else the answer to the prompt,
     * with the keystore's key. Rows with a valueProperty go into the returned properties (value and IV, base64);
     * the others are printed.
     */
    public static EPSProperties handleEncryption(String keystoreName, String propertyFile, String userInput,
            String[][] requiredUserInput) {
        EPSProperties result = new EPSProperties();
        try {
            Properties settings = loadProperties(propertyFile);
            SecretKey key = readKeystore(keystoreName);
            for (String[] row : requiredUserInput) {
                String plain = userInput != null && !userInput.isEmpty() ? userInput : ask(row[0]);
                String[] encrypted = encrypt(key, settings.getProperty(CIPHER_TYPE, DEFAULT_CIPHER_TYPE), plain);
                if (row[1] == null) {
                    System.out.println("Encrypted text: " + encrypted[0]);
                    System.out.println("IV: " + encrypted[1]);
                } else {
                    result.setProperty(row[1], encrypted[0]);
                    result.setProperty(row[2], encrypted[1]);
                }
            }
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            fail("Encryption failed", e);
            result.clear();
        }
        return result;
    }

    /**
     * Decrypts each value named in valueToIv with the old key, replaces the keystore with a new key made with
     * the given settings (an omitted one keeps its old value) and returns the re-encrypted values and the settings.
     */
    public static EPSProperties recreateKeystore(String keystoreName, String propertyFile, String keygenType,
            String cipherType, String keySize, String iterations, Map<String, String> valueToIv) {
        EPSProperties result = new EPSProperties();
        try {
            Properties old = loadProperties(propertyFile);
            Map<String, byte[]> plain = new HashMap<>();
            for (Map.Entry<String, String> entry : valueToIv.entrySet()) {
                if (old.getProperty(entry.getKey()) != null) {
                    plain.put(entry.getKey(), decrypt(keystoreName, old, entry.getKey(), entry.getValue()));
                }
            }
            result.setProperty(KEYGEN_TYPE, keygenType != null ? keygenType : old.getProperty(KEYGEN_TYPE, DEFAULT_KEYGEN_TYPE));
            result.setProperty(CIPHER_TYPE, cipherType != null ? cipherType : old.getProperty(CIPHER_TYPE, DEFAULT_CIPHER_TYPE));
            result.setProperty(KEY_SIZE, keySize != null ? keySize : old.getProperty(KEY_SIZE, DEFAULT_KEY_SIZE));
            result.setProperty(ITERATIONS, iterations != null ? iterations : old.getProperty(ITERATIONS, DEFAULT_ITERATIONS));
            SecretKey key = newKey(result);
            Map<String, String[]> encrypted = new HashMap<>();
            for (Map.Entry<String, byte[]> entry : plain.entrySet()) {
                encrypted.put(entry.getKey(), encrypt(key, result.getProperty(CIPHER_TYPE),
                        new String(entry.getValue(), StandardCharsets.UTF_8)));
            }
            writeKeystore(keystoreName, key);
            for (Map.Entry<String, String[]> entry : encrypted.entrySet()) {
                result.setProperty(entry.getKey(), entry.getValue()[0]);
                result.setProperty(valueToIv.get(entry.getKey()), entry.getValue()[1]);
            }
            System.out.println("Keystore " + keystoreName + " recreated");
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            fail("Key recreation failed", e);
            result.clear();
        }
        return result;
    }

    /** Decrypts the value stored under valueProperty (with its IV under ivProperty) with the keystore's key. */
    public static byte[] decrypt(String keystoreName, Properties settings, String valueProperty, String ivProperty)
            throws GeneralSecurityException, IOException {
        String value = settings.getProperty(valueProperty);
        String iv = settings.getProperty(ivProperty);
        if (value == null || iv == null) {
            throw new GeneralSecurityException(valueProperty + " or " + ivProperty + " is not set");
        }
        Cipher cipher = Cipher.getInstance(settings.getProperty(CIPHER_TYPE, DEFAULT_CIPHER_TYPE));
        cipher.init(Cipher.DECRYPT_MODE, readKeystore(keystoreName), new IvParameterSpec(Base64.getDecoder().decode(iv)));
        return cipher.doFinal(Base64.getDecoder().decode(value));
    }

    private static String[] encrypt(SecretKey key, String cipherType, String plain) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(cipherType);
        byte[] iv = new byte[cipher.getBlockSize()];
        RANDOM.nextBytes(iv);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return new String[] {Base64.getEncoder().encodeToString(encrypted), Base64.getEncoder().encodeToString(iv)};
    }

    private static SecretKey newKey(Properties settings) throws GeneralSecurityException {
        byte[] secret = new byte[32];
        byte[] salt = new byte[16];
        RANDOM.nextBytes(secret);
        RANDOM.nextBytes(salt);
        PBEKeySpec spec = new PBEKeySpec(Base64.getEncoder().encodeToString(secret).toCharArray(), salt,
                Integer.parseInt(settings.getProperty(ITERATIONS)), Integer.parseInt(settings.getProperty(KEY_SIZE)));
        byte[] derived = SecretKeyFactory.getInstance(settings.getProperty(KEYGEN_TYPE)).generateSecret(spec).getEncoded();
        return new SecretKeySpec(derived, "AES");
    }

    private static void writeKeystore(String keystoreName, SecretKey key) throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setEntry(KEY_ALIAS, new KeyStore.SecretKeyEntry(key), new KeyStore.PasswordProtection(STORE_PASSWORD));
        try (OutputStream out = Files.newOutputStream(Paths.get(keystoreName))) {
            store.store(out, STORE_PASSWORD);
        }
    }

    private static SecretKey readKeystore(String keystoreName) throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(keystoreName))) {
            store.load(in, STORE_PASSWORD);
        }
        SecretKey key = (SecretKey) store.getKey(KEY_ALIAS, STORE_PASSWORD);
        if (key == null) {
            throw new GeneralSecurityException("no key in " + keystoreName);
        }
        return key;
    }

    private static Properties loadProperties(String propertyFile) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(Paths.get(propertyFile))) {
            properties.load(in);
        }
        return properties;
    }

    /** Asks on the console, or on standard input when there is none. */
    private static String ask(String prompt) throws IOException {
        Console console = System.console();
        if (console != null) {
            char[] answer = console.readPassword("%s", prompt);
            if (answer != null) {
                return new String(answer);
            }
        } else {
            System.out.print(prompt);
            System.out.flush();
            String answer = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).readLine();
            if (answer != null) {
                return answer;
            }
        }
        throw new IOException("no input");
    }

    private static void fail(String what, Exception e) {
        log.error(what, e);
        System.err.println(what + ": " + e);
    }
}
