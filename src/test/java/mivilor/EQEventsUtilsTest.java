/*
 * Unit tests of EQEventsUtils through Ev, a bare EQEvent whose fields are set directly and whose
 * time counts seconds from the epoch. They check which pairs duplicate treats as one quake, which
 * of two events lowpriority ranks lower, and how getDuplicate walks a list that is sorted by time.
 */
package mivilor;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class EQEventsUtilsTest {
	static class Ev implements EQEvent {
		String net;
		boolean author, trump;
		double seconds, lat, lon, mag;

		Ev(String net, boolean author, boolean trump, double seconds, double lat, double lon, double mag) {
			this.net = net; this.author = author; this.trump = trump;
			this.seconds = seconds; this.lat = lat; this.lon = lon; this.mag = mag;
		}
		public boolean isAuthor() {return author;}
		public String getNetID() {return net;}
		public double getLatitude() {return lat;}
		public double getLongitude() {return lon;}
		public double getMagnitude() {return mag;}
		public Date getTime() {return new Date((long) (seconds * 1000));}
		public boolean getTrump() {return trump;}
		/**
		 * Direction cosines come from calculateDirCos, as in EQx, so the distance checks use the
		 * same numbers as real records.
		 */
		public double[] getDirCos() {return EQEventsUtils.calculateDirCos(this);}
	}

	/**
	 * Neither author nor trump, magnitude 3.0, so only network, time and place differ between two
	 * such events.
	 */
	static Ev ev(String net, double seconds, double lat, double lon) {
		return new Ev(net, false, false, seconds, lat, lon, 3.0);
	}

	@Test
	public void duplicateNeedsAnotherNetworkCloseInTimeAndPlace() {
		Ev eq = ev("ci", 100, 34.0, -118.0);
		// The window tried: 16 s later is a duplicate, 16.1 s before or after is not; half a
		// degree each way, about 70 km, still matches.
		assertTrue(EQEventsUtils.duplicate(ev("nc", 116, 34.5, -118.5), eq));	// 16 s, ~70 km
		assertFalse(EQEventsUtils.duplicate(ev("ci", 100, 34.0, -118.0), eq));	// same network
		assertFalse(EQEventsUtils.duplicate(ev("nc", 83.9, 34.0, -118.0), eq));	// too early
		assertFalse(EQEventsUtils.duplicate(ev("nc", 116.1, 34.0, -118.0), eq));	// too late
		assertFalse(EQEventsUtils.duplicate(ev("nc", 100, 35.0, -118.0), eq));	// latitude
		assertFalse(EQEventsUtils.duplicate(ev("nc", 100, 34.0, -119.2), eq));	// ~110 km east
	}

	@Test
	public void lowpriorityRanksTrumpAuthorUsThenMagnitude() {
		Ev big = new Ev("nc", true, false, 0, 34, -118, 5.0);
		// The expected 0 comes where the second event ranks higher: a trump, us against a
		// non-author, or a larger magnitude between two authors. The expected 1 comes for an
		// author against us, or two authors of equal magnitude.
		assertEquals(0, EQEventsUtils.lowpriority(big, new Ev("ci", false, true, 0, 34, -118, 2.0)));
		assertEquals(1, EQEventsUtils.lowpriority(new Ev("ci", true, false, 0, 34, -118, 2.0),
			new Ev("us", false, false, 0, 34, -118, 5.0)));
		assertEquals(0, EQEventsUtils.lowpriority(new Ev("ci", false, false, 0, 34, -118, 5.0),
			new Ev("us", false, false, 0, 34, -118, 2.0)));
		assertEquals(0, EQEventsUtils.lowpriority(new Ev("ci", true, false, 0, 34, -118, 2.0), big));
		assertEquals(1, EQEventsUtils.lowpriority(big, new Ev("ci", true, false, 0, 34, -118, 5.0)));
	}

	@Test
	public void getDuplicateStopsAtTheFirstLaterEventOfASortedList() {
		Ev eq = ev("ci", 100, 34.0, -118.0);
		Ev late = ev("nc", 200, 34.0, -118.0), match = ev("us", 100, 34.0, -118.0);
		// With sorted true the walk ends at the event at 300 s, already past the window, so match
		// is never reached; the leading string must not make it fail.
		assertNull(EQEventsUtils.getDuplicate(Arrays.asList("x", ev("ci", 300, 34, -118), late, match)
			.iterator(), eq, true));
		// With sorted false the whole list is searched, the too-late nc event is passed over and
		// match is returned.
		assertSame(match, EQEventsUtils.getDuplicate(Arrays.asList(late, match).iterator(), eq, false));
	}
}
