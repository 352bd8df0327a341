/*
 * Installs the sample settings once per JVM, as an installer would: it copies adyen.properties
 * from the working directory into a temporary folder. It then runs Main twice on that folder:
 * first with -k, then with -e, feeding the password on standard input. settings loads that file
 * with test values and overrides on top, and start builds a core from it on the given host.
 */
package valrorel.eft.adyen;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;

/**
 * Starts AdyenCore as an installer and the host would: the sample adyen.properties, its password
 * encrypted by the key tool (-k, -e) in a temporary folder, then the core on a RecordingHost.
 */
final class CoreFixture {

    static final String PASSWORD = "standin-secret";
    private static Path dir;

    private CoreFixture() {
    }

    /**
     * Synchronized, with the folder held in a static field, so the install runs once even with
     * parallel callers; later calls return the same folder.
     */
    static synchronized Path installed() throws Exception {
        if (dir == null) {
            dir = Files.createTempDirectory("adyencore");
            dir.toFile().deleteOnExit();
            Files.copy(Path.of("adyen.properties"), dir.resolve("adyen.properties"), StandardCopyOption.REPLACE_EXISTING);
            runMain(null, "-k", keystore(dir), properties(dir));
            runMain(PASSWORD + "\n", "-e", keystore(dir), properties(dir));
        }
        return dir;
    }

    static String keystore(Path folder) {
        return folder.resolve("adyen.keystore").toString();
    }

    static String properties(Path folder) {
        return folder.resolve("adyen.properties").toString();
    }

    /**
     * Main reads standard input, so the given text, or empty text for null, replaces System.in
     * during the call. It is restored in finally, even when Main throws.
     */
    static void runMain(String stdin, String... args) {
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream((stdin == null ? "" : stdin).getBytes(StandardCharsets.UTF_8)));
        try {
            Main.main(args);
        } finally {
            System.setIn(in);
        }
    }

    /** The installed settings, with short timeouts and the given key=value overrides. */
    static EPSProperties settings(String... overrides) throws Exception {
        Path folder = installed();
        EPSProperties props = new EPSProperties();
        try (InputStream in = Files.newInputStream(folder.resolve("adyen.properties"))) {
            props.load(in);
        }
        props.setProperty("keystore", keystore(folder));
        props.setProperty("card.inserted.response.timeout", "10");
        props.setProperty("electronic.signature", "true");
        props.setProperty("ped.type", "P400");
        // Each override is split at its first '=', so a value may itself contain '=', and
        // "ped.address=" sets an empty value. An override without '=' makes indexOf return -1, and
        // substring then throws StringIndexOutOfBoundsException.
        for (String override : overrides) {
            int eq = override.indexOf('=');
            props.setProperty(override.substring(0, eq), override.substring(eq + 1));
        }
        return props;
    }

    static AdyenCore start(RecordingHost host, String... overrides) throws Exception {
        return new AdyenCore(host, settings(overrides));
    }

    static EPSRequest request(String amount, String currency) {
        // BigDecimal keeps the scale as written, so "15" and "15.00" reach the core as different
        // scales of the same value.
        return new EPSRequest(new BigDecimal(amount), currency, false);
    }
}
