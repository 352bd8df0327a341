/*
 * Stand-in for the EPS host framework's XML support (valrorel.eft.opi.messages.xml): creates documents,
 * elements and outputters.
 */
package valrorel.eft.opi.messages.xml;

public final class XMLFactory {

    private XMLFactory() {
    }

    /** A document: it holds properties (such as "encoding") and one root element. */
    public static XMLElement createXMLElement() {
        return new XMLElement(null);
    }

    public static XMLElement createXMLElement(String name) {
        return new XMLElement(name);
    }

    public static XMLOutputter createXMLOutputter() {
        return new XMLOutputter();
    }
}
