package mivilor;

import java.util.Date;

/**
 * What EQEventsUtils needs of an earthquake event to compare it with another.
 */
public interface EQEvent {
	boolean isAuthor();
	String getNetID();
	double getLatitude();
	double getLongitude();
	double getMagnitude();
	Date getTime();
	/**
	 * True for an event with a TR record; the merge ranks it above an author event.
	 */
	boolean getTrump();
	/**
	 * The three direction cosines of the epicenter (EQEventsUtils.calculateDirCos).
	 */
	double[] getDirCos();
}
