/*
 * Stand-in for the EPS host framework (valrorel.eft.interfaces): 
 * the card read by the PED, as the till sees it.
 */
package valrorel.eft.interfaces;

import java.util.Properties;

public class EPSCard {

    private String cardholder;
    private String pan;
    private String expiryYYMM;
    private final Properties attributes = new Properties();

    public String getCardholder() {
        return cardholder;
    }

    public void setCardholder(String cardholder) {
        this.cardholder = cardholder;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getExpiryYYMM() {
        return expiryYYMM;
    }

    public void setExpiryYYMM(String expiryYYMM) {
        this.expiryYYMM = expiryYYMM;
    }

    public String getAttribute(String name) {
        return attributes.getProperty(name);
    }

    public void setAttribute(String name, String value) {
        attributes.setProperty(name, value);
    }
}
