package mivilor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.xml.sax.InputSource;

/**
 * This will hold all our configurable parameters
 * We will merely extend this class to customise.
 */
public abstract class Config {
	
	/**
	 * Version information
	 */
	public static final String VERSION = "1.2.0 Level 2007/08/06";
	
	/**
	 * Constants for times
	 * all in ms: units are
	 * second, half second, tenth of second
	 * five seconds, minute, hour, day, week
	 */
	public static final long ONE_SEC_WAIT = 1000;
	/**
	 * Example: ONE_DAY_WAIT = 24 * 3600 * 1000 = 86400000 ms, and ONE_WEEK_WAIT is seven of those.
	 */
	public static final long HALF_SEC_WAIT = 500;
	public static final long TENTH_SEC_WAIT = 100;
	public static final long FIVE_SEC_WAIT = 5000;
	public static final long ONE_MIN_WAIT = 60000;
	public static final long ONE_HOUR_WAIT = 3600000;
	public static final long ONE_DAY_WAIT = 86400000;
	public static final long ONE_WEEK_WAIT = 604800000;
	
	/**
	 * regions XML file name
	 */
	public static String regionsFileName = "regions.xml";
	
	/**
	 * All logging will go through one class that
	 * will implement this interface.
	 */
	private static LogIt log_it = null;
	public static LogIt getLogIt() {return log_it;}
	public static void setLogIt(LogIt log) {log_it=log;}
	
	/**
	 * Our "regions"
	 */
	private static Regions regions = null;
	public static Regions getRegions() {return regions;}
	
	/**
	 * kill
	 */
	public static void kill() {System.exit(0);}
	/**
	 * Before init has stored a logger, errors go to standard output.
	 */
	public static void error(String err) {
		if (log_it == null)
			System.out.println(err);
		else
			log_it.write(1,true,err);
	}
	
	/**
	 * Initialize regions from the regions file
	 */
	public static boolean init(LogIt log_it) {
		log_it.write(1,true,"Fetch regions");
		
		// Relative name, resolved against the working directory. A missing file leaves the stream
		// null, so init returns false.
		File file = new File(regionsFileName);
		InputStream inputStream = null;
		if (file.exists()) {
			try {inputStream=new FileInputStream(file);}
			catch (FileNotFoundException ex)
			{log_it.write(1,true,""+ex);}
		}
		return init(log_it,inputStream);
	}
	public static boolean init(LogIt log_it, InputStream inputStream) {
		// A null stream returns false without touching the stored logger or regions.
		if (inputStream==null) return false;
		log_it.write(1,true,"init(log_it,inputStream)");
		return init(log_it,new InputSource(inputStream));
	}
	public static boolean init(LogIt log_it, InputSource regionsSource) {
		if (regionsSource==null) return false;
		// The logger is stored before parsing because Region reads it through Config.getLogIt()
		// while regions are built.
		Config.log_it = log_it; // set log_it
		try {
			// If parsing throws, regions keeps any earlier value, so a failed reload after a good
			// one still returns true with the old regions.
			regions = new Regions(regionsSource);
		} catch (Exception e) {
			log_it.write(1,true,e+" regions.xml file found but there was a problem parsing it.");
		}
		if (regions==null) {
			log_it.write(1,true,"No regions.xml file.  Exit");
			return false;
		}
		log_it.write(1,true,"Regions successfully read from regions.xml.");
		return true;
	}
}
