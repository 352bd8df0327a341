/*
 * Stand-in for the EPS host framework (valrorel.eft.interfaces): 
 * the core's settings.
 */
package valrorel.eft.interfaces;

import java.util.Properties;

public class EPSProperties extends Properties {

    private static final long serialVersionUID = 1L;

    public int getInteger(String key, int defaultValue) {
        String value = getProperty(key);
        return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getProperty(key);
        return value == null || value.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
