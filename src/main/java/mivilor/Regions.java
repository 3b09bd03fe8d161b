package mivilor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The list of Region objects read from regions.xml: one for each region element, named by its
 * netid and regionid attributes.
 */
public class Regions extends ArrayList {

	/**
	 * A region element missing its netid or regionid attribute gets an empty string, as DOM
	 * getAttribute returns.
	 */
	public Regions(InputSource regionsSource) throws SAXException, IOException {
		NodeList list = ParseXML.parse(regionsSource).getElementsByTagName("region");
		for (int i = 0; i < list.getLength(); i++) {
			Element region = (Element) list.item(i);
			super.add(new Region(region.getAttribute("netid"), region.getAttribute("regionid"), region));
		}
	}

	/**
	 * True if some region belongs to the network netid.
	 */
	public boolean isValidnetID(String netid) {
		Iterator it = iterator();
		while (it.hasNext()) {
			// An exact, case-sensitive match: "CI" does not match "ci".
			if (((Region) it.next()).netid.equals(netid)) return true;
		}
		return false;
	}

	/**
	 * True if a region of the network netid contains the point.
	 */
	public boolean isAuthor(String netid, Point xy) {
		Iterator it = iterator();
		while (it.hasNext()) {
			Region region = (Region) it.next();
			if (region.netid.equals(netid) && region.inpoly(xy)) return true;
		}
		return false;
	}

	/**
	 * Tests the event's own network at its epicenter, so an event outside all of its network's
	 * regions is not an author.
	 */
	public boolean isAuthor(EQEvent eq) {
		return isAuthor(eq.getNetID(), EQEventsUtils.createPoint(eq));
	}
}
