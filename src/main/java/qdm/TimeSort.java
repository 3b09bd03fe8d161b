/*
 * Orders EQ objects by date string, then event ID, then timestamp, each compared
 * lexicographically.
 */
package qdm;

import java.util.Comparator;

public class TimeSort implements Comparator {
	public int compare(Object s1, Object s2) {
    	EQ eq1 = (EQ) s1;
		EQ eq2 = (EQ) s2;
		String e1,e2;
		int ret;
		
		e1 = eq1.getDate();
		e2 = eq2.getDate();
		ret=e1.compareTo(e2);
		if (ret == 0) {
			e1 = eq1.getEventID();
			e2 = eq2.getEventID();
			ret=e1.compareTo(e2);
			if (ret == 0) {
				e1 = eq1.getTimeStamp();
				e2 = eq2.getTimeStamp();
				// The negation puts the larger timestamp string first.
				ret = -e1.compareTo(e2);
			}
		}
		return ret;
	}
}
