/*
 * Stand-in for the EPS host framework's XML support (valrorel.eft.opi.messages.xml): an element with text
 * and children, or a document (no name) with a root element. Either may carry properties.
 */
package valrorel.eft.opi.messages.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XMLElement implements Cloneable {

    private final String name;
    private String text;
    private XMLElement rootElement;
    private List<XMLElement> children = new ArrayList<>();
    private Map<String, Object> properties = new HashMap<>();

    XMLElement(String name) {
        this.name = name;
    }

    String getName() {
        return name;
    }

    String getText() {
        return text;
    }

    List<XMLElement> getChildren() {
        return children;
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public XMLElement getRootElement() {
        return rootElement;
    }

    public void setRootElement(XMLElement rootElement) {
        this.rootElement = rootElement;
    }

    public void addChild(XMLElement child) {
        children.add(child);
    }

    public void setText(String text) {
        this.text = text;
    }

    /** A deep copy. */
    @Override
    public XMLElement clone() {
        try {
            XMLElement copy = (XMLElement) super.clone();
            copy.properties = new HashMap<>(properties);
            copy.rootElement = rootElement == null ? null : rootElement.clone();
            copy.children = new ArrayList<>();
            for (XMLElement child : children) {
                copy.children.add(child.clone());
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
