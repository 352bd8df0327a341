/*
 * Builds XML screen requests for the payment terminal and turns them into strings. A subclass
 * calls initialiseXML to create a document with a "screen" root, then nests children under it
 * through addElement inside buildRequest. encodeXML serialises a clone of the document and
 * Base64-encodes the bytes for sending, while ToPlainText renders it readably for logs. The screen
 * name and currency symbol are static, so every command shares them, and initialise must run
 * before a request is built.
 */
package valrorel.eft.adyen.lineitem;

import com.adyen.jni.clib.AdyenResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.xml.bind.DatatypeConverter;

import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.opi.FormattedXML;
import valrorel.eft.opi.messages.xml.XMLElement;
import valrorel.eft.opi.messages.xml.XMLException;
import valrorel.eft.opi.messages.xml.XMLFactory;
import valrorel.eft.opi.messages.xml.XMLOutputter;

public abstract class AdyenCommand {

	/**
	 * Fallback charset name, used when the document has no "encoding" property or reading that
	 * property throws.
	 */
	private static final String DEFAULT_ENCODING = "B64";

	protected static final EPSLogger log = EPSLogger.getEPSLogger(AdyenCommand.class);

	/**
	 * Both stay null until initialiseXML runs, so addElement on requestRoot before that throws a
	 * NullPointerException.
	 */
	XMLElement requestDoc = null;
	XMLElement requestRoot = null;

	protected static String currencySymbol = null;
	protected static String screenName = null;

	/**
	 * Each call overwrites the static values for all commands, defaulting to an empty screen name
	 * and "$".
	 */
	public static void initialise(EPSProperties configProperties) {
		screenName = configProperties.getProperty("screen.name", "");
		currencySymbol = configProperties.getProperty("currency.symbol", "$");
	}

	protected AdyenCommand() {
	}

	protected void initialiseXML() {

		requestDoc = XMLFactory.createXMLElement();
		requestDoc.setProperty("encoding", "UTF-8");

		requestRoot = XMLFactory.createXMLElement("screen");
		requestDoc.setRootElement(requestRoot);

	}

	protected XMLElement addElement(XMLElement parent, String name) {
		return addElement(parent, name, null);
	}

	/**
	 * With a null value the element gets no text; the child is returned so callers can keep
	 * nesting under it.
	 */
	protected XMLElement addElement(XMLElement parent, String name, String value) {
		XMLElement element = XMLFactory.createXMLElement(name);
		parent.addChild(element);
		if (value != null) {
			element.setText(value);
		}
		return element;
	}

	public abstract void buildRequest();

	/**
	 * The writer and the outputter use the same charset, so the Base64 text carries exactly the
	 * bytes written in the declared encoding.
	 */
	public String encodeXML(XMLElement xmlDoc) throws IOException, XMLException {

		String encoding = null;

		try {
			encoding = (String) xmlDoc.getProperty("encoding");
		} catch (Exception e) {
		} finally {
			if (encoding == null) {
				encoding = DEFAULT_ENCODING;
			}
		}

		XMLElement copyDoc = xmlDoc.clone();

		XMLOutputter xmlOutputter = XMLFactory.createXMLOutputter();
		xmlOutputter.setTextMode(XMLOutputter.TextMode.NORMALIZE);
		xmlOutputter.setEncoding(encoding);

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		OutputStreamWriter outputStreamWriter = new OutputStreamWriter(output, encoding);

		xmlOutputter.output(copyDoc, outputStreamWriter);
		String result = DatatypeConverter.printBase64Binary(output.toByteArray());

		return result;
	}

	/**
	 * Uses the outputter's default settings rather than the normalised text mode of encodeXML, and
	 * wraps any failure in a RuntimeException.
	 */
	public String ToPlainText(XMLElement xmlDoc) {
		try {
			XMLOutputter op = XMLFactory.createXMLOutputter();
			return op.outputString(xmlDoc);
		} catch (Exception ex) {
			throw new RuntimeException("Error transforming xml to string", ex);
		}
	}

	private AdyenResult sendRequestGetResponse(FormattedXML requestXML) {
		return new AdyenResult();
	}

}
