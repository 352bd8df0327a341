/*
 * Runs the key tool's Main the way an installer does, through CoreFixture.runMain, against a
 * keystore and an adyen.properties copied into a fresh JUnit temp folder. "-k" then "-e" with a
 * password on standard input writes an encrypted password and the cipher settings into the file.
 * "-e" with a trailing text prints its encryption instead of changing the file. "-r" replaces the
 * keystore with new settings and re-encrypts the password. "-v" prints the version, and anything
 * else prints usage. Each test decrypts with EncryptorUtils to prove the round trip.
 */
package valrorel.eft.adyen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import valrorel.eft.common.encryption.EncryptorUtils;

/** The key tool, run as an installer runs it: Main with the keystore and properties in a folder. */
class MainTest {

    /**
     * A new folder for each test, so no keystore or properties carry over from one test to
     * another.
     */
    @TempDir
    Path dir;

    private String keystore() {
        return CoreFixture.keystore(dir);
    }

    private String properties() {
        return CoreFixture.properties(dir);
    }

    /**
     * Rereads the file from disk, so each call sees what Main has written by then.
     */
    private Properties load() throws Exception {
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(dir.resolve("adyen.properties"))) {
            props.load(in);
        }
        return props;
    }

    /**
     * Captures what Main prints while it reads the given stdin text. The old stream is restored in
     * finally even if Main throws.
     */
    private static String output(String stdin, String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            CoreFixture.runMain(stdin, args);
        } finally {
            System.setOut(out);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    /**
     * Copies the template adyen.properties from the working directory, creates the keystore with
     * no input, then encrypts the password. The password is fed on stdin followed by a newline, as
     * if typed.
     */
    private void installWithPassword(String password) throws Exception {
        Files.copy(Path.of("adyen.properties"), dir.resolve("adyen.properties"));
        CoreFixture.runMain(null, "-k", keystore(), properties());
        CoreFixture.runMain(password + "\n", "-e", keystore(), properties());
    }

    @Test
    void createKeystoreThenEncryptPasswordFromStandardInput() throws Exception {
        installWithPassword("s3cret pass");

        assertTrue(Files.exists(dir.resolve("adyen.keystore")));
        Properties props = load();
        // These four settings are the values written when no other settings are given.
        assertEquals("PBKDF2WithHmacSHA256", props.getProperty(EncryptorUtils.KEYGEN_TYPE));
        assertEquals("AES/CBC/PKCS5Padding", props.getProperty(EncryptorUtils.CIPHER_TYPE));
        assertEquals("256", props.getProperty(EncryptorUtils.KEY_SIZE));
        assertEquals("65536", props.getProperty(EncryptorUtils.ITERATIONS));
        // The stored value must not be the plain password. Decrypting it with the stored IV must
        // give the password back.
        assertNotEquals("s3cret pass", props.getProperty("adyen.password"));
        assertEquals("s3cret pass", new String(EncryptorUtils.decrypt(keystore(), props, "adyen.password", "adyen.password.iv"),
                StandardCharsets.UTF_8));
        // every other line of the file stays as it was
        String file = Files.readString(dir.resolve("adyen.properties"));
        // Comments and unrelated keys keep their exact text. The split count is 1 only when the
        // password key appears once; two pieces mean one occurrence, so no duplicate key is
        // appended.
        assertTrue(file.contains("# The Adyen account: TEST or LIVE, merchant account and the web service user.\n"));
        assertTrue(file.contains("\nadyen.merchant.account=ValrorelStoreGB\n"));
        assertEquals(1, file.split("\nadyen.password=", -1).length - 1);
    }

    @Test
    void encryptTextIsPrintedAndFileLeftAlone() throws Exception {
        installWithPassword("pw");
        byte[] before = Files.readAllBytes(dir.resolve("adyen.properties"));

        // With a text after the paths, "-e" encrypts that text only. The byte comparison proves
        // the file is untouched.
        String out = output(null, "-e", keystore(), properties(), "hello till");

        assertArrayEquals(before, Files.readAllBytes(dir.resolve("adyen.properties")));
        // Takes the two printed tokens, the ciphertext and its IV.
        Matcher m = Pattern.compile("Encrypted text: (\\S+)\\s+IV: (\\S+)").matcher(out);
        assertTrue(m.find(), out);
        // The current file supplies the cipher settings. The printed values are added under
        // throwaway keys so decrypt can find them.
        Properties printed = load();
        printed.setProperty("text", m.group(1));
        printed.setProperty("text.iv", m.group(2));
        assertEquals("hello till", new String(EncryptorUtils.decrypt(keystore(), printed, "text", "text.iv"), StandardCharsets.UTF_8));
    }

    @Test
    void recreateKeystoreReencryptsPasswordWithNewSettings() throws Exception {
        installWithPassword("round trip");
        Properties old = load();
        byte[] oldKeystore = Files.readAllBytes(dir.resolve("adyen.keystore"));

        // New key generator and key size, with null for the cipher. The checks below show that
        // null keeps AES/CBC/PKCS5Padding and that the iteration count stays 65536.
        CoreFixture.runMain(null, "-r", keystore(), properties(), "PBKDF2WithHmacSHA512", null, "128");

        Properties props = load();
        assertEquals("PBKDF2WithHmacSHA512", props.getProperty(EncryptorUtils.KEYGEN_TYPE));
        assertEquals("AES/CBC/PKCS5Padding", props.getProperty(EncryptorUtils.CIPHER_TYPE));
        assertEquals("128", props.getProperty(EncryptorUtils.KEY_SIZE));
        assertEquals("65536", props.getProperty(EncryptorUtils.ITERATIONS));
        // Both the ciphertext and the keystore bytes change, yet the password still decrypts under
        // the new settings.
        assertNotEquals(old.getProperty("adyen.password"), props.getProperty("adyen.password"));
        assertFalse(java.util.Arrays.equals(oldKeystore, Files.readAllBytes(dir.resolve("adyen.keystore"))));
        assertEquals("round trip", new String(EncryptorUtils.decrypt(keystore(), props, "adyen.password", "adyen.password.iv"),
                StandardCharsets.UTF_8));
    }

    @Test
    void encryptWithoutKeystoreLeavesFileAlone() throws Exception {
        // No "-k" is run here, so there is no keystore. Main must neither report an update nor
        // change the file.
        Files.copy(Path.of("adyen.properties"), dir.resolve("adyen.properties"));
        byte[] before = Files.readAllBytes(dir.resolve("adyen.properties"));

        String out = output("pw\n", "-e", keystore(), properties());

        assertFalse(out.contains("file is updated"), out);
        assertArrayEquals(before, Files.readAllBytes(dir.resolve("adyen.properties")));
    }

    @Test
    void optionWithTooManyArgumentsPrintsUsageAndChangesNothing() throws Exception {
        installWithPassword("pw");
        byte[] before = Files.readAllBytes(dir.resolve("adyen.properties"));
        byte[] keys = Files.readAllBytes(dir.resolve("adyen.keystore"));

        // "-e" and "-k" given two extra settings, and "-r" given five, each print usage and leave
        // the file and the keystore byte for byte unchanged.
        for (String option : new String[] {"-e", "-k"}) {
            String out = output(null, option, keystore(), properties(), "PBKDF2WithHmacSHA1", "AES/CBC/PKCS5Padding");
            assertTrue(out.startsWith("Usage: AdyenCore"), out);
        }
        assertTrue(output(null, "-r", keystore(), properties(), "PBKDF2WithHmacSHA1", null, "128", "1000", "x")
                .startsWith("Usage: AdyenCore"));

        assertArrayEquals(before, Files.readAllBytes(dir.resolve("adyen.properties")));
        assertArrayEquals(keys, Files.readAllBytes(dir.resolve("adyen.keystore")));
    }

    @Test
    void versionAndUsage() {
        // Only the exact option "-v" prints the version. No arguments, an unknown option, or the
        // bare word "version" all print usage.
        assertTrue(output(null, "-v").startsWith("AdyenCore " + Version.BUILD_VERSION));
        assertTrue(output(null).startsWith("Usage: AdyenCore"));
        assertTrue(output(null, "-x").startsWith("Usage: AdyenCore"));
        assertTrue(output(null, "version").startsWith("Usage: AdyenCore"));
    }
}
