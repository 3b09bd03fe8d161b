package qdm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import mivilor.LogIt;
import mivilor.Util;

/**
	The configuration module for the alternative code merge project.
	Set up the system configuration, using values that are read in
	from a configuration file called QDM.config.
	<p>
	After main has started, and things have been initialized,
	config continues to function as a source of system data, such
	as whether or not we're still running, and where the catalog
	data and such are placed.
	<p>
	Additionally, Config holds global values, such as the events
	we've seen.
*/
public class Config extends mivilor.Config {
/**
	The directory that is polled for new input data files.
*/
public static String polldir = "polldir/";
/**
	The directory where old input files are kept.
*/
public static String oldinput = "oldinput/";
/**
	The output spool directories, one for each OUTPUTSPOOL DIRECTORY
	line in the configuration file.
*/
public static Vector outputdirs;

/**
	The catalog directory.
*/
public static String catalog = "catalog/";
/**
	Where the logging goes.
*/
public static String logdir = "logdir/";

/**
	The directory that holds the comments files.
*/
public static String eqcomments = "eqcomments/";
/**
	The directory that holds the event add-on files.
*/
public static String eqaddons = "eqaddons/";

/**
	Work area for temporary files.
*/
public static String tempdir = "tempdir/";



/**
	The amount of time to wait before checking the input directory
	for new data. This is configurable.
*/
public static int poll_wait_time = 15;

/**
	The hour of the day at which the system does its maintenance.
*/
public static float maintenance_hour = 13.50f;

/**
	Days to retain catalog events.
*/
public static int retain_catalog = 14;
/**
	The number of days to keep output spool files.
*/
public static int retain_outputspool = 14;

/**
	How many days to save the old input files.
*/
public static int retain_oldinput = 14;

/**
	How many days to save the log files.
*/
public static int retain_logdir = 5;


/**
	How many days worth of events we keep around.
*/
public static int retain_events = 8;

/**
	The log level, set with LOG LEVEL: in the configuration file.
*/

public static int global_log = 0;

/**
	Maximum length of a log line.
*/
public static final int MAX_LOG_LINE_LENGTH = 70;

/**
	The initial date (format 200105041353), set by hand in the config
	file. Events dated before it are too old.
*/

public static String initial_date = "200101010000";
/**
	The system's line separator.
*/

public static String eol = System.getProperty("line.separator");

/**
	The file to read the stuff from.
*/
private static final String configFileName = "QDM.config";
/**
	When the configuration file was last modified, so changes to it
	can be detected.
*/
private static long  config_last_modified;

/**
	Set this when a process needs to clean up and exit.
*/
private static boolean exit_now = false;

/**
	The log, global within this module only.
*/
private static LogIt log_it;

/**
	For creating timestamps for logging.
*/
private static DateFormat date_f = null;

/**
	Error code for spool directory errors.
*/
public final static int ERROR_SPOOLDIR=-1;

/**
	The global Config object.
*/
public static Config config;

/**
	The global variable, such as it is.  This is what hold our events.
*/
public static Histories histories;


/**
Strip trailing blanks.
@param s The string to deblank.
*/

private String deblank( String s ) {
	// Only the space character counts as a blank, so tabs stay; an all-blank string gives an empty
	// one, because i ends at -1.
	int n = s.length();
	int i;
	for (i = n-1; i >= 0; --i) {
		if ( s.charAt(i) != ' ') {
			break;
		}
	}
	return s.substring(0, i + 1);
}

/**
	Return the rest of the line after the prompt, with leading and
	trailing blanks removed, or null if the line doesn't start with
	the prompt.
*/
private String getArg( String line, String prompt ) {
	String ret = null;
	// The prompt must open the line exactly, case included; blanks between the prompt and the
	// value are skipped, so a line holding just the prompt gives an empty argument rather than
	// null.
	if (line.startsWith(prompt)) {
		int len = prompt.length();
		int i;
		for (i = len; i < line.length(); ++i) {
			if (line.charAt(i) != ' ') {
				break;
			}
		}
		ret = line.substring(i);
			ret= Util.deblank(ret);
	}
	return ret;
}

/**
 * A bad number is reported and gives 0, so a malformed setting becomes 0, not the default.
 */
public int toInteger(String s) {
	int i = 0;
	try {
		i = Integer.parseInt(s);
	} catch (NumberFormatException e) {
		System.out.println("Number problem: " + e);
	}
	return i;
}

/**
 * As with toInteger, a bad value gives 0.0 rather than the default.
 */
public float toFloat(String s) {
	float f = 0.0f;
	try {
		Float fbox = Float.valueOf(s);
		f = fbox.floatValue();
	} catch (NumberFormatException e) {
		System.out.println("Number problem: " + e);
	}
	return f;
}

/**
	Load in the configuration from the QDM.config file in the current
	directory, using defaults for what isn't there. Then make sure
	the directories exist and log the settings.
*/
public boolean load( boolean init ) {
	// The spool list is rebuilt on every load, so OUTPUTSPOOL lines replace earlier ones instead
	// of piling up; other settings keep their previous value when their line is absent.
	outputdirs = new Vector(1, 1);
	try {
		String s;
		FileReader fr = new FileReader(configFileName);
		BufferedReader br = new BufferedReader(fr);

		while (br.ready() == true) {
			s = br.readLine();
			// readLine returning null at end of file also ends the loop.
			if (s == null) break;

			String arg;
			// The prompts are distinct, so a line matches at most one of them whether or not it
			// sits in the else-if chain; a repeated prompt lets the last line win, except
			// OUTPUTSPOOL DIRECTORY, which adds another entry.
			if (null != (arg = getArg(s, "POLL WAIT TIME:"))) {
				poll_wait_time = toInteger(arg);
			}
			if (null != (arg = getArg(s, "POLL DIRECTORY:"))) {
				polldir = arg;
			} else if (null != (arg = getArg(s, "OUTPUTSPOOL DIRECTORY:"))) {
				outputdirs.add(new String(arg));
			} else if (null != (arg = getArg(s, "OLDINPUT DIRECTORY:"))) {
				oldinput = arg;
			} else if (null != (arg = getArg(s, "CATALOG DIRECTORY:"))) {
				catalog = arg;
			} else if (null != (arg = getArg(s, "LOG DIRECTORY:"))) {
				logdir = arg;
			} else if (null != (arg = getArg(s, "TEMPORARY DIRECTORY:"))) {
				tempdir = arg;
			} else if (null != (arg = getArg(s, "MAINTENANCE HOUR:"))) {
				maintenance_hour = toFloat(arg);
			} else if (null != (arg = getArg(s, "DAYS TO RETAIN OUTPUTSPOOL FILES:"))) {
				retain_outputspool = toInteger(arg);
			} else if (null != (arg = getArg(s, "DAYS TO RETAIN OLDINPUT FILES:"))) {
				retain_oldinput = toInteger(arg);
			} else if (null != (arg = getArg(s, "DAYS TO RETAIN LOG FILES:"))) {
				retain_logdir = toInteger(arg);
			}
			if (null != (arg = getArg(s, "DAYS TO RETAIN EVENTS:"))) {
						retain_events = toInteger(arg);
			}
			if (null != (arg = getArg(s, "INITIAL DATE:"))) {
				initial_date = arg;
			}
			if (null != (arg = getArg(s, "LOG LEVEL:"))) {
				global_log = toInteger(arg);
			}
		}
		br.close();
	} catch (IOException e) {
		// A missing file lands here too, since FileNotFoundException is an IOException, and the
		// values already set are kept.
		System.out.println("\nProblem reading configuration file.");
		System.out.println("Using defaults\n");
	}

	// Only these two are made before the log is created and the mivilor configuration is set up;
	// the rest follow.
	polldir = makeDirectory(polldir);
	logdir = makeDirectory(logdir);

	// Create the system log.
	//
	log_it = new LogMessage(true);

	// Initialize the shared mivilor configuration; exit if that fails.
	//
	if (!mivilor.Config.init(log_it)) {
		// Because a failed init ends the process here, load returns true whenever it returns at
		// all.
		System.exit(1);
	}

	// Make sure each output spool directory exists and ends in '/'.
	//
	for (int i = 0; i < outputdirs.size(); ++i) {
		String temp = (String) outputdirs.elementAt(i);
		String temp2 = makeDirectory(temp);
		// Replacing at the same index keeps the spool directories in configuration order.
		if (!temp2.equals(temp)) {
			outputdirs.remove(i);
			outputdirs.insertElementAt(temp2, i);
		}
	}
	catalog = makeDirectory(catalog);
	tempdir = makeDirectory(tempdir);
	oldinput = makeDirectory(oldinput);
	eqcomments = makeDirectory(eqcomments);
	eqaddons = makeDirectory(eqaddons);
	/*
		Log the settings.
	*/
	log_it.write(1, true, "QDM Merge " + Config.VERSION);
	log_it.write(1, true, "POLL WAIT TIME:         " + poll_wait_time);
	log_it.write(1, true, "POLL DIRECTORY:         " + polldir);
	Iterator it = outputdirs.iterator();
	while (it.hasNext()) {
		log_it.write(1, true, "OUTPUT SPOOL DIRECTORY: " + it.next());
	}
	log_it.write(1, true, "CATALOG DIRECTORY:      " + catalog);
	log_it.write(1, true, "OLDINPUT DIRECTORY:     " + oldinput);
	log_it.write(1, true, "LOG DIRECTORY:          " + logdir);
	log_it.write(1, true, "TEMPORARY DIRECTORY:    " + tempdir);
	log_it.write(1, true, "MAINTENANCE HOUR:       " + maintenance_hour);
	log_it.write(1, true, "DAYS TO RETAIN OUTPUT SPOOL FILES: " + retain_outputspool);
	log_it.write(1, true, "DAYS TO RETAIN OLD INPUT FILES: " + retain_oldinput);
	log_it.write(1, true, "DAYS TO RETAIN EVENTS:  " + retain_events);
	log_it.write(1, true, "DAYS TO LOG FILES:      " + retain_logdir);
	log_it.write(1, true, "INITIAL DATE:           " + initial_date);
	log_it.write(1, true, "LOG LEVEL:              " + global_log);

	// Remember when the configuration file was last modified.
	File file = new File(configFileName);
	// If the file is gone, the old time is kept (0 before any load), and configChanged reports
	// false while it stays missing.
	if (file.exists()) {
		config_last_modified = file.lastModified();
	}
	return true;
}


// For use throughout the system.
public static void mySleep( long t ) {
	// An interrupt only cuts the sleep short; the interruption is dropped.
	try {
		Thread.sleep(t);
	} catch (InterruptedException e) {
	}
}

public static String pollDirectory() {
	return polldir;
}
public static Vector outputSpoolDirs() {
	return outputdirs;
}

public static String catalogDirectory () {
	return catalog;
}
public static String oldInputDirectory () {
	return oldinput;
}

public static String logDirectory() {
	return logdir;
}

public static String tempDirectory() {
	return tempdir;
}

/**
 * Once kill sets the flag, nothing here clears it.
 */
public static boolean exit() {
	return exit_now;
}
public static void kill() {
	exit_now = true;
}

public static void activityLog( String message) {
	log_it.write(1, true, message);
}

public static String now() {
	// The formatter is made on first use, with a long date and short time in the default locale.
	if (date_f == null) {
		date_f = DateFormat.getDateTimeInstance(
			DateFormat.LONG, DateFormat.SHORT);
	}
	Date date = new Date();
	return new String(date_f.format(date));
}

/**
	Has the configuration file been modified since it was last loaded?
*/
public static boolean configChanged() {
	boolean ret = false;

	File file = new File(configFileName);
	if (!file.exists()) {
	 	return ret;
	}
	// Any difference counts, so a file given an older time also reads as changed.
	if (config_last_modified != file.lastModified()) {
		ret = true;
	}
	return ret;
}


/**
Applied to input and output directories, tacking "/" to the end of the name
makeDirectory makes sure they exist, creating them if needed.
@param name The name to check.
@return The directory, with '/' on the end, or the name unchanged if it is empty.
*/
public static String makeDirectory(String name) {
	// An empty name is returned as is and no directory is made; "spool" comes back as "spool/".
	if (name.length() == 0) return name;
	char c = name.charAt(name.length() - 1);
	if (c != '/') {
		name = name + "/";
	}
	
	File file = new File(name);
	// The name is returned with its slash whether or not creation succeeded.
	if (file.isDirectory()) {
		return name;
	} else {
		try {
			System.out.println("Directory " + name + " does not exist.  Create it.");
			file.mkdirs();
		} catch(SecurityException e) {
			error("Security error " + e);
		}
	}
	return name;
}

}
