package qdm;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import mivilor.LogIt;

/**
 * Class to record informational messages to a date-stamped log file.
 * Messages are always echoed to the console when requested, but are
 * only written to the log file when this instance is enabled and the
 * message level does not exceed the global log level.
 */

public class LogMessage implements LogIt {
	FileWriter fw = null;
	boolean enabled = false;
	SimpleDateFormat sdf = null;
	String filename;
	File file;
	
	public LogMessage() {
		try {
			// Pattern "kk" gives hours 1 to 24, so times just after midnight show as 24:mm:ss.
			sdf = new SimpleDateFormat ("kk:mm:ss");
			filename = newFileName();
			System.out.println("Creating new log file: "+filename);
			file = new File(Config.logDirectory(),filename);
			fw = new FileWriter(file);
		} catch (IOException e) {
			System.out.println("Problem in LogMessage Constructor: "+e);
		}
	}
	public LogMessage(boolean enabled) {
		this();
		this.enabled = enabled;
	}
	/**
	 * Builds the digits yyyyMMddHHmm from the local clock, so with a four-digit year the day of
	 * month sits at characters 6 and 7. A second file opened in the same minute gets the same name
	 * and truncates the first.
	 */
	String newFileName() {
		Calendar cal = Calendar.getInstance();
		long d = 1 + cal.get(Calendar.MONTH) + 100*cal.get(Calendar.YEAR);
			    d = cal.get(Calendar.DAY_OF_MONTH) + 100*d;
			    d = cal.get(Calendar.HOUR_OF_DAY) + 100*d;
			    d = cal.get(Calendar.MINUTE) + 100*d;
		return ""+d;
	}
	void enable() {enabled=true;}
	void disable() {enabled=false;}
	public void write(int level, boolean console, String s) {
		String tmpfilename;
		String currtime = sdf.format(new Date())+": ";
		
		if (console) System.out.println(currtime+s);
		// The console echo above happens even when disabled. The file gets the line only when
		// enabled and level is at most Config.global_log.
		if (!enabled) return;
		if (Config.global_log >= level) {
			try {
				tmpfilename = newFileName();
				// start a new log file when the day changes, or when none could be opened yet
				if (fw == null || !tmpfilename.regionMatches(6,filename,6,2)) {
					if (fw != null) fw.close();
					filename = tmpfilename;
					file = new File(Config.logDirectory(),filename);
					fw = new FileWriter(file);
					fw.write(currtime+"Version: "+Config.VERSION+Config.eol);
				}
				String stemp;
				// File lines are cut to 70 characters. The console copy above keeps the full text.
				if (s.length()>=Config.MAX_LOG_LINE_LENGTH) {
					try {stemp=s.substring(0,Config.MAX_LOG_LINE_LENGTH);}
					catch (StringIndexOutOfBoundsException e)
					{stemp = "StringIndexOutofBounds";}
				}
				else stemp = s;
				fw.write(currtime+stemp+Config.eol);
				// Flushed per message so the file is complete up to the last line if the process
				// stops.
				fw.flush();
			} catch (IOException e) {
				System.out.println("Problem writing "+s);
			}
		}
	}
	void close() {try{if (fw != null) fw.close();}catch(IOException e){}}
}
