/*
 * Stand-in for the EPS host framework's XML support (valrorel.eft.opi.messages.xml): writes an element, or a
 * document with its XML declaration, through the JDK's DOM and transformer.
 */
package valrorel.eft.opi.messages.xml;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLOutputter {

    public enum TextMode { PRESERVE, NORMALIZE }

    private TextMode textMode = TextMode.PRESERVE;
    private String encoding = "UTF-8";

    XMLOutputter() {
    }

    public void setTextMode(TextMode textMode) {
        this.textMode = textMode;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void output(XMLElement element, Writer writer) throws IOException, XMLException {
        try {
            boolean isDocument = element.getName() == null;
            XMLElement root = isDocument ? element.getRootElement() : element;
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            document.appendChild(toDom(document, root));
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, isDocument ? "no" : "yes");
            transformer.transform(new DOMSource(document), new StreamResult(writer));
            writer.flush();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new XMLException("cannot write XML: " + e.getMessage(), e);
        }
    }

    public String outputString(XMLElement element) throws IOException, XMLException {
        StringWriter writer = new StringWriter();
        output(element, writer);
        return writer.toString();
    }

    private Element toDom(Document document, XMLElement element) {
        Element dom = document.createElement(element.getName());
        String text = element.getText();
        if (text != null) {
            dom.setTextContent(textMode == TextMode.NORMALIZE ? text.trim().replaceAll("\\s+", " ") : text);
        }
        for (XMLElement child : element.getChildren()) {
            dom.appendChild(toDom(document, child));
        }
        return dom;
    }
}
