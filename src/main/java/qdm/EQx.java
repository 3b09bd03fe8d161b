package qdm;

import java.util.Calendar;
import java.util.Date;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Element;

import mivilor.EQEvent;
import mivilor.EQEventsUtils;
import mivilor.Util;

/**
	An EQ record seen as an EQEvent, so that the merge can compare
	it with the records of other networks, and write it as XML.
*/
public class EQx extends EQ implements EQEvent {

	/**
		A copy of an EQ record, trump included.
	*/
	public EQx( EQ eq) {
		super( eq);
	}

	public double getLatitude() {
		return getLat();
	}

	public double getLongitude() {
		return getLon();
	}

	/**
		The magnitude, columns 48-49 of the E record in tenths, or 0
		when absent.
	*/
	public double getMagnitude() {
		// The field ends at column 49, so a shorter record has no magnitude. For example, "42"
		// gives 4.2.
		if (data.length() < 49) return 0.0;
		return Util.atoi( data.substring( 47, 49)) / 10.0;
	}

	/**
		A new GMT calendar holding the origin time from getDate():
		yyyyMMddHHmm, then the seconds in tenths.
	*/
	public Calendar getDateTime() {
		String date = getDate();
		Calendar cal = Util.getCurrTime();
		// clear() drops the current time, so no field left unset below carries over. Calendar
		// months are 0-based, hence the - 1.
		cal.clear();
		cal.set( Util.atoi( date.substring( 0, 4)),
			Util.atoi( date.substring( 4, 6)) - 1,
			Util.atoi( date.substring( 6, 8)),
			Util.atoi( date.substring( 8, 10)),
			Util.atoi( date.substring( 10, 12)));
		// "053" adds 5300 ms, so 12:00 with "053" is 12:00:05.3.
		cal.add( Calendar.MILLISECOND, 100 * Util.atoi( date.substring( 12, 15)));
		return cal;
	}

	public Date getTime() {
		return getDateTime().getTime();
	}

	public double[] getDirCos() {
		// Computed anew on each call.
		return EQEventsUtils.calculateDirCos( this);
	}

	/**
		A new event element for merge.xml.
	*/
	public Element buildElement( DocumentImpl doc) {
		Element element = doc.createElement( "event");
		setParam( element, doc);
		return element;
	}

	/**
		Set the attributes that describe this event on an element.
	*/
	public void setParam( Element element, DocumentImpl doc) {
		element.setAttribute( "id", getFullEventID());
		element.setAttribute( "version", getVersion());
		element.setAttribute( "time", getDate());
		// "" + double gives Java's default form, for example 34.05 or -118.15.
		element.setAttribute( "latitude", "" + getLat());
		element.setAttribute( "longitude", "" + getLon());
		element.setAttribute( "magnitude", "" + getMagnitude());
	}
}
