package mivilor;

import java.util.Iterator;

/**
 * Utility methods for comparing earthquake events.
 */
public class EQEventsUtils {
	/**
	 * Times up to 16000 ms apart in either direction, inclusive, count as close.
	 */
	public static final int TDIFF = 16000;	// Time difference in milliseconds to be counted as duplicates
	public static final float DDIFF = 100.F;	// Maximum distance apart (in km) to be counted as duplicates
	public static final int RTDIFF = 10;	// real (difference in quake time - diff in arrival time) is this seconds
	public static final double KMDEG = 111.2;	// Kilometers per degree in latitude
	/**
	 * 100 / 111.2 is about 0.899 degrees of latitude, the north-south span of 100 km.
	 */
	public static final double maxlatdiff = DDIFF/KMDEG;	// largest difference in latitude in degrees
	/**
	 * cos(0.899 degrees) is about 0.99988. Two unit direction vectors whose dot product is below
	 * this are more than about 100 km apart.
	 */
	protected static final double mincos = Math.cos(Math.toRadians(maxlatdiff));	// smallest dircos value
	/**
	 * These codes are non-negative. checkTimeDiff uses -1 for "within the time window", so any
	 * value >= 0 from it is a rejection.
	 */
	protected static final int DUPLICATE_TRUE = 0;	// Characteristics flags
	protected static final int DUPLICATE_FALSE_SAME_SOURCE = 1;
	protected static final int DUPLICATE_FALSE_TIME_DIFF_LOW = 2;
	protected static final int DUPLICATE_FALSE_TIME_DIFF_HIGH = 3;
	protected static final int DUPLICATE_FALSE_LAT_DIFF = 4;
	protected static final int DUPLICATE_FALSE_DIST_DIFF = 5;
	
	protected EQEventsUtils() {}

	/**
	 * Return true if the event is from one of the
	 * authoritative networks of the loaded regions.
	 * Returns false if no regions are loaded.
	 */
	public static boolean determineAuthor(EQEvent eq) {
		if (Config.getRegions()!=null)
			return Config.getRegions().isAuthor(eq);
		else return false;
	}
	/**
	 * convert latitude and longitude to a list of three direction cosines
	 */
	public static double[] calculateDirCos(EQEvent eq) {
		double[] dircos = new double[3];
		double lat = eq.getLatitude();
		double lon = eq.getLongitude();
		// Degrees to radians (pi/180). Below, 1.570796327 is pi/2, giving colatitude, and
		// 6.283185307 is 2 pi.
		double latr = 0.01745329*lat;
		double lonr = 0.01745329*lon;
		double tanlat = 0.996647*Math.tan(latr);
		latr = Math.atan(tanlat);
		double clatr = 1.570796327-latr;
		// Shifting negative longitudes by 2 pi leaves their sine and cosine unchanged.
		if (lonr < 0.0) lonr += 6.283185307;
		double sclat = Math.sin(clatr);
		double cclat = Math.cos(clatr);
		double slon = Math.sin(lonr);
		double clon = Math.cos(lonr);
		// The result is a unit vector, so the dot product of two of them is the cosine of the
		// angle between the points.
		dircos[0]=sclat*clon;
		dircos[1]=sclat*slon;
		dircos[2]=cclat;
		return dircos;
	}
	
	/**
	 * create a point
	 */
	public static Point createPoint(EQEvent eq) {
		return createPoint(eq.getLongitude(),eq.getLatitude());
	}
	/**
	 * create a point
	 */
	public static Point createPoint(double lon, double lat) {
		return new Point(lon,lat);
	}

	/**
	 * return true if eq1 time is too close to eq2 time.
	 */
	public static boolean tooCloseInTime(EQEvent eq1, EQEvent eq2) {
		return checkTimeDiff(eq1, eq2) < 0;
	}
	/**
	 * Returns HIGH when eq1 is more than TDIFF after eq2, LOW when more than TDIFF before, else
	 * -1. Example: eq1 20 s later gives 3, 20 s earlier gives 2, and 10 s either way gives -1.
	 */
	private static int checkTimeDiff(EQEvent eq1, EQEvent eq2) {
		long time1 = eq1.getTime().getTime();
		long time2 = eq2.getTime().getTime();
		long timeDiff = time1-time2;
		if (timeDiff > TDIFF) return DUPLICATE_FALSE_TIME_DIFF_HIGH;
		if (timeDiff< -TDIFF) return DUPLICATE_FALSE_TIME_DIFF_LOW;
		else return -1;
	}
	/**
	 * Given two eq objects, return a integer describing
	 * if they are duplicates or not.
	 */
	protected static int checkDuplicate(EQEvent eq1, EQEvent eq2) {
		// Events from the same network are never duplicates, whatever their time and place. The
		// time and distance checks run only across networks.
		if (eq1.getNetID().equals(eq2.getNetID()))
			return DUPLICATE_FALSE_SAME_SOURCE;	// False: We dont detect duplicates from same net.
		else { // different networks
			// Checks run cheapest first: time, then latitude difference, then full angular
			// distance.
			int timeCheck = checkTimeDiff(eq1, eq2);
			if (timeCheck >= 0) {
				return timeCheck;
			}
			else { // time is ok
				// See if latitude too far apart.
				if (Math.abs(eq1.getLatitude()-eq2.getLatitude())>maxlatdiff)
					return DUPLICATE_FALSE_LAT_DIFF;
				else {
					double[] dircos1,dircos2;
					double x;
					
					dircos1 = eq1.getDirCos();
					dircos2 = eq2.getDirCos();
					
					// cosine of the angle between the two epicenters;
					// smaller than mincos means farther apart than DDIFF
					x = dircos1[0]*dircos2[0] + dircos1[1]*dircos2[1] + dircos1[2]*dircos2[2];
					if (x < mincos) return DUPLICATE_FALSE_DIST_DIFF;
					else return DUPLICATE_TRUE;
				}
			}
		}
	}
	/**
	 * Given two eq objects, return a boolean describing
	 * if they are duplicates or not.
	 * @param eq1 first event to be compared
	 * @param eq2 second event to be compared
	 * @return boolean: true if duplicates, else false
	 */
	public static boolean duplicate(EQEvent eq1, EQEvent eq2) {
		return checkDuplicate(eq1,eq2) == DUPLICATE_TRUE;
	}
	protected static String toString(boolean b) {return b?"Y":"N";}
	public static String toString(EQEvent eq) {
		return "author="+toString(eq.isAuthor())+
			", source="+eq.getNetID()+
			", lat="+eq.getLatitude()+
			", long="+eq.getLongitude()+
			", mag="+eq.getMagnitude()+
			", time="+eq.getTime()+
			", trump="+toString(eq.getTrump());
	}
	/**
	 * Get duplicate for eq
	 * @param it one of EQEvents (or there may be Strings)
	 * @param eq earthquake to test
	 */
	public static EQEvent getDuplicate(Iterator it, EQEvent eq, boolean isSorted) {
		// With isSorted, the list must be in ascending time. The first event from another network
		// more than TDIFF after eq ends the search, since later ones are further off. Same-network
		// events never end it, and non-EQEvent entries are skipped.
		while (it.hasNext()) {
			Object obj;
			if (!((obj=it.next()) instanceof EQEvent)) continue;
			EQEvent oldEq = (EQEvent)obj;
			int dupVal = checkDuplicate(oldEq,eq);
			switch (dupVal) {
				case DUPLICATE_TRUE:
					return oldEq;
				case DUPLICATE_FALSE_TIME_DIFF_HIGH:
					if (isSorted) return null;
			}
		}
		return null;
	}
	/**
	 * Compare two elements and return the index (0 or 1)
	 * of the one with lower priority.
	 * 1) Non trump have less priority than trump
	 * 2) Non author have less priority than author
	 * 3) if neither is author, non us have less priority than us
	 * 4) If priority is same, then lesser magnitude
	 *    value has less priority.
	 * 5) if magnitudes are equal, element1 has a lesser
	 *    priority than element0.
	 */
	public static int lowpriority(EQEvent eq0, EQEvent eq1) {
		// Trump is checked first, so when both are trump, eq1 is reported as lower.
		if (eq0.getTrump()) return 1;
		if (eq1.getTrump()) return 0;
		
		if (eq0.isAuthor() && !eq1.isAuthor()) return 1;
		if (!eq0.isAuthor() && eq1.isAuthor()) return 0;
		
		if (!eq0.isAuthor() && !eq1.isAuthor()) {
			String net0 = eq0.getNetID();
			String net1 = eq1.getNetID();
			// Between two non-authors, network "us" outranks any other.
			if      (net0.equals("us") && !net1.equals("us")) return 1;
			else if (!net0.equals("us") && net1.equals("us")) return 0;
		}
		
		// both are authors, or both are non us: compare magnitudes
		if (eq0.getMagnitude() >= eq1.getMagnitude()) return 1;
		else return 0;
	}
}
