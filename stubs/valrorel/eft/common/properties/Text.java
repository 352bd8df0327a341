/*
 * Stand-in for the EPS host framework's texts (valrorel.eft.common.properties.Text):
 * translates a text id with the core's language file, AdyenCoreText.properties on the class path.
 * An unknown id comes back unchanged.
 */
package valrorel.eft.common.properties;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Text {

    private static final ResourceBundle TEXTS = ResourceBundle.getBundle("AdyenCoreText");

    private Text() {
    }

    public static String translate(String id) {
        try {
            return TEXTS.getString(id);
        } catch (MissingResourceException | NullPointerException e) {
            return id;
        }
    }
}
