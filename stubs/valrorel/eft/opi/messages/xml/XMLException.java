/*
 * Stand-in for the EPS host framework's XML support (valrorel.eft.opi.messages.xml): a failure to write XML.
 */
package valrorel.eft.opi.messages.xml;

public class XMLException extends Exception {

    private static final long serialVersionUID = 1L;

    public XMLException(String message, Throwable cause) {
        super(message, cause);
    }
}
