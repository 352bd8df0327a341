/*
 * Stand-in for the EPS host framework's installer helper (valrorel.eft.install.Install).
 */
package valrorel.eft.install;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import valrorel.eft.common.log.EPSLogger;

public final class Install {

    private static final EPSLogger log = EPSLogger.getEPSLogger(Install.class);

    private Install() {
    }

    /**
     * Sets or replaces each key of values in the properties file; every other line stays as it was.
     * Keys the file does not hold yet are appended.
     */
    public static void updateFile(String propertyFile, Properties values) {
        Path path = Paths.get(propertyFile);
        try {
            List<String> lines = Files.exists(path) ? Files.readAllLines(path, StandardCharsets.UTF_8) : new ArrayList<>();
            Set<String> written = new HashSet<>();
            List<String> result = new ArrayList<>();
            for (String line : lines) {
                String key = keyOf(line);
                if (key != null && values.containsKey(key)) {
                    if (written.add(key)) {
                        result.add(key + "=" + values.getProperty(key));
                    }
                } else {
                    result.add(line);
                }
            }
            for (String key : values.stringPropertyNames()) {
                if (!written.contains(key)) {
                    result.add(key + "=" + values.getProperty(key));
                }
            }
            Files.write(path, result, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Cannot update " + propertyFile, e);
            throw new IllegalStateException("Cannot update " + propertyFile + ": " + e.getMessage(), e);
        }
    }

    /** The key of a "key=value", "key: value" or "key value" line; null for comments and blank lines. */
    private static String keyOf(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("!")) {
            return null;
        }
        int end = 0;
        while (end < trimmed.length() && "=: \t".indexOf(trimmed.charAt(end)) < 0) {
            end++;
        }
        return trimmed.substring(0, end);
    }
}
