/*
 * Command-line tool for this core's keystore and encrypted properties file: the first argument
 * must be exactly two characters starting with '-', and its second character, in either case,
 * picks key creation (k), key and password recreation (r), encryption (e) or version display (v).
 * Keystore and properties file names default to the constants here when omitted. The r and e paths
 * write back to the properties file only when the returned property set is non-empty. Any
 * exception is printed rather than rethrown, so the process does not exit with an exception.
 */
package valrorel.eft.adyen;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.NoSuchPaddingException;

import valrorel.eft.common.Utils;
import valrorel.eft.common.encryption.EncryptorUtils;
import valrorel.eft.install.Install;
import valrorel.eft.interfaces.EPSProperties;

public class Main {

    /**
     * Used in the usage text and, with the manifest build string, in the version output.
     */
    public static final String CORE_NAME = "AdyenCore";
    public static final String DESCRIPTION = CORE_NAME + " " + Version.BUILD_VERSION;
    public static final String KEYSTORE_FILENAME = "adyen.keystore";
    public static final String PROPERTIES_FILENAME = "adyen.properties";

    private static void printUsage() {
        System.out.println("Usage: " + CORE_NAME);
        System.out.println();
        System.out.println("Key creation:");
        System.out.println("-k\t<keystore name> <properties>");
        System.out.println();
        System.out.println("Key & Password recreation");
        System.out.println("-r\t<keystore name> <properties> <keygenType> <cipherType> <keySize> <iterations>");
        System.out.println();
        System.out.println("Encryption:");
        System.out.println("-e\t<keystore name> <properties> <text to encrypt>");
        System.out.println();
        System.out.println("-v\tDisplay the version obtained from the manifest file and exits.");
        System.out.println();
    }

    private static void reEncryptData(String[] args) {
        // Trailing arguments are optional, so each one is read only when the array is long enough;
        // for example "-r a.ks" uses "a.ks" with the default properties file.
        String keyStoreName = (args.length >= 2) ? args[1] : KEYSTORE_FILENAME;
        String propertyFile = (args.length >= 3) ? args[2] : PROPERTIES_FILENAME;
        // Omitted recreation options are passed on as null rather than as defaults.
        String optionalKeyGenType = (args.length >= 4) ? args[3] : null;
        String optionalCipherType = (args.length >= 5) ? args[4] : null;
        String optionalKeySize = (args.length >= 6) ? args[5] : null;
        String optionalIterations = (args.length >= 7) ? args[6] : null;

        HashMap<String, String> keyIVpropertiesMap = new HashMap<>();
        // Maps the password property name to the name of the property holding its IV.
        keyIVpropertiesMap.put("adyen.password", "adyen.password.iv");

        EPSProperties encryptedProperties = EncryptorUtils.recreateKeystore(keyStoreName, propertyFile, optionalKeyGenType, optionalCipherType, optionalKeySize, optionalIterations, keyIVpropertiesMap);

        if (!encryptedProperties.isEmpty()) { // Do not update empty property file
            Install.updateFile(propertyFile, encryptedProperties);
            System.out.println(propertyFile + " file is updated");
        }
    }

    private static void encryptData(String[] args) throws NoSuchAlgorithmException, NoSuchPaddingException {
        String keyStoreName = (args.length >= 2) ? args[1] : KEYSTORE_FILENAME;
        String propertyFile = (args.length >= 3) ? args[2] : PROPERTIES_FILENAME;
        // The text to encrypt is taken only when exactly four arguments are given; with three,
        // userInput stays null.
        String userInput = (args.length == 4) ? args[3] : null;

        String[][] requiredUserInput;
        // Rows hold prompt text, property name and IV property name, as the prompted row shows;
        // text given on the command line gets a single row with no property or IV name.
        if (!Utils.isNullOrEmpty(userInput)) {
            requiredUserInput = new String[][]{{"user input by arg", null, null}};
        } else {
            requiredUserInput = new String[][]{{"Enter the Adyen password: ", "adyen.password", "adyen.password.iv"}};
        }

        EPSProperties encryptedProperties = EncryptorUtils.handleEncryption(keyStoreName, propertyFile, userInput, requiredUserInput);

        if (!encryptedProperties.isEmpty()) { // Do not update empty property file
            Install.updateFile(propertyFile, encryptedProperties);
            System.out.println(propertyFile + " file is updated");
        }
    }

    public static void main(String[] args) {
        try {
            // Rejects an empty argument list and options like "-kx" or "k" before the switch reads
            // the second character.
            if (args.length == 0 || args[0].length() != 2 || '-' != args[0].charAt(0)) {
                printUsage();
                return;
            }

            // Lower-casing lets "-E" behave like "-e".
            switch (args[0].toLowerCase().charAt(1)) {
                case 'e': {
                    // Each option has a maximum argument count (e: 4, k: 3, r: 7); going over it
                    // breaks out of the switch and prints usage.
                    if (args.length <= 4) {
                        encryptData(args);
                        return;
                    }
                    break;
                }
                case 'k': {
                    if (args.length <= 3) {
                        EncryptorUtils.createKeystore((args.length >= 2) ? args[1] : KEYSTORE_FILENAME, (args.length >= 3) ? args[2] : PROPERTIES_FILENAME);
                        return;
                    }
                    break;
                }
                case 'r': {
                    if (args.length <= 7) {
                        reEncryptData(args);
                        return;
                    }
                    break;
                }
                case 'v': {
                    System.out.println(DESCRIPTION);
                    return;
                }
                default: {
                    printUsage();
                    return;
                }
            }
            // Reached only after a break, e.g. "-k a b c" has four arguments, which exceeds the
            // limit of three.
            printUsage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
