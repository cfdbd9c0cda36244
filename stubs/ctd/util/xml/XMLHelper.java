/* Stand-in for the absent framework ctd.*: XML documents over dom4j, written from this project's callers. */
package ctd.util.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/** Reads and writes dom4j documents; external entities and DTDs are not loaded, output is pretty-printed UTF-8. */
public class XMLHelper {

	private static final Logger logger = LoggerFactory.getLogger(XMLHelper.class);

	public static Document createDocument() {
		Document doc = DocumentHelper.createDocument();
		doc.setXMLEncoding("UTF-8");
		return doc;
	}

	/** Parses the stream and closes it. */
	public static Document getDocument(InputStream is) throws DocumentException, IOException {
		try {
			return reader().read(is);
		} finally {
			is.close();
		}
	}

	public static Document getDocument(File file) throws DocumentException {
		return reader().read(file);
	}

	/** Writes doc to file, replacing its content. */
	public static void putDocument(File file, Document doc) throws IOException {
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setEncoding("UTF-8");
		OutputStream os = new FileOutputStream(file);
		try {
			XMLWriter writer = new XMLWriter(os, format);
			writer.write(doc);
			writer.flush();
		} finally {
			os.close();
		}
	}

	private static SAXReader reader() {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			logger.warn("Disable external entities failed.", e);
		}
		return reader;
	}
}
