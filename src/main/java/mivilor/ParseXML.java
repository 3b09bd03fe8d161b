/*
 * Parses XML with a Xerces DOM parser from a file, URL or input source, and reads the name
 * attribute of the first file element in a given file. getFilename does the parsing and keeps the
 * resulting document, which getDocument then returns.
 */
package mivilor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * 
 *	Our XML parser for file and
 * 	code it.
 *
 */

public class ParseXML {
	private File file;
	private Document doc;
	
	public ParseXML(File file) {
		this.file=file;
	}
	
	/**
	 * Stays null until getFilename has parsed the file without error, since a failed parse throws
	 * before doc is assigned.
	 */
	public Document getDocument() {return doc;}
	
	public String getFilename() {
		String name = null;
		LogIt logIt = Config.getLogIt();
		try {
			doc = parse(file);
		} catch (SAXParseException e) {
			String s = e.toString();
			// Messages longer than 50 characters are logged as two lines: the first 50 characters,
			// then the rest.
			if (s.length() > 50) {
				logIt.write(1,true,"Parse error: "+s.substring(0, 50));
				logIt.write(1,true,s.substring(50));
			}
		 	else logIt.write(1,true,"Parse error: "+s);
			// A failed parse returns an empty string, while a parsed file with no usable name
			// returns null.
			return "";
		} catch (Exception x) {x.printStackTrace(); return "";}
	
		NodeList children = doc.getElementsByTagName("file");
		if (children.getLength()==0) {
			logIt.write(1,true,"Error. No file element found in file.");
			return null;
		}		
		else if (children.getLength()>1) {
			logIt.write(3,true,"Warning. More than one file element");
		}
		// Only the first file element is used. DOM getAttribute gives an empty string for a
		// missing attribute, and that case is logged and turned into null.
		if (children.item(0) instanceof Element) {
			Element child = (Element) children.item(0);
			name = child.getAttribute("name");
			if (name != null) {
				if (name.length()==0) {
					logIt.write(1,true,"Error. No file \"name\" element found");
					name = null;
				}
			}
		}
		
		return name;
	}
	
	public static Document parse(InputSource is) throws SAXException, IOException  {
		DOMParser parser=new DOMParser();
		// do not resolve external entities or load external DTDs
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		parser.parse(is);
		Document doc = parser.getDocument();
		return doc;
	}

    public static Document parse(File file) throws SAXException, IOException {
        return parse(new InputSource(new FileInputStream(file)));
    }
    public static Document parse(URL url) throws SAXException, IOException {
        return parse(new InputSource(url.openStream()));
    }
}
