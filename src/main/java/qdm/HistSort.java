package qdm;

import java.util.Comparator;

/**
 * Orders history records by event ID, then by the whole record data. All comparisons are lexical
 * on strings, so a record received twice is one entry and two different records never compare
 * equal.
 */
public class HistSort implements Comparator {
	public int compare(Object s1, Object s2) {
		EQ eq1 = (EQ) s1;
		EQ eq2 = (EQ) s2;
		int ret;

		// Records of one event stay together, ordered by data, so "DE ..." comes before "E ..."
		// and "E ..." before "TR ...".
		ret = eq1.getEventID().compareTo(eq2.getEventID());
		if (ret == 0) {
			ret = eq1.getData().compareTo(eq2.getData());
		}
		return ret;
	}
}
