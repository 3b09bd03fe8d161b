package qdm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.ListIterator;

import mivilor.LogIt;
import mivilor.ParseXML;
import mivilor.Regions;
import mivilor.Util;

/**
 * Class containing thread that runs continuously.
 * Every iteration all files in the polling directory are processed
 * and then moved to another directory (oldinput).  Afterwards, if at
 * least one file added events (or a queued file became old enough)
 * the history is merged.  Then we sleep for poll_wait_time seconds.
 * The loop is terminated when Config.exit() returns true.
 */

public class Watch extends Thread {
	
	private String polldir;
	private File PD,dataFile;
	private LogIt logIt;
	private static final long PROBLEM_WAIT_TIME = 30000L;
	
	public Watch() {
		this(Config.pollDirectory());
	}
	
	public Watch(String poll_directory) {
		polldir = new String(poll_directory);
		logIt = Config.getLogIt();
		// The thread starts here, so every field the loop reads must be assigned before this call.
		start();
	}
	
	/**
	 * Main loop.  Update the history, then loop doing the following:
	 * (begin:)
	 * read directory to see whats there.
	 *
	 * for each file found:
	 *  (0) XML files: replace regions.xml or copy to output directories;
	 *      other files: read into data base
	 *  (1) Move the file into old input directory
	 * if new events were read or queued files are old enough then
	 *  merge and create new (empty) data files in output directories.
	 * if time to do daily maintenance then do maintenance.
	 * We do daily maintenance when within appropiate number of minutes
	 * after maintenance hour and date has changed sense last
	 * maintenance.
	 * sleep for (poll_wait_time) seconds.
	 * goto (begin)
	 */
	public void run() {
		boolean some = false;	// true if some are old enough to merge
		// Zero matches no day of month, so the first maintenance runs as soon as the maintenance
		// hour and minute are reached.
		int day = 0;	// day number (1..?) of last maintenance.
		
		// Generate the static database (hash)
		Config.histories = new Histories();
		
		// Update the history list
		// (delete old events, merge new events into current stored events);
		update();
		
		while (!Config.exit()) {
			Calendar now = Util.getCurrLocalTime();
			PD = new File(polldir);

			some = false;
			if (Config.configChanged()) Config.config.load(false);
			String[] files = PD.list();
			// list() returns null when the poll directory is missing or unreadable. Wait a full
			// poll period and retry.
			if (files==null) {
				Config.mySleep(Config.poll_wait_time*Config.ONE_SEC_WAIT);
				continue;
			}
			
			// Read each new file, add to database
			logIt.write(5,true,"Number of files: "+files.length);
			for (int c=0;c<files.length;c++) {
				String file=files[c];
				dataFile = new File(PD,file);
				logIt.write(5,false,"Read "+file);
				String filename = null;
				boolean isxml;
				// A path or read failure treats the file as non-XML, so it goes to the history
				// reader.
				try {
					filename = dataFile.getCanonicalPath();
					isxml = isXML(filename);
				}
				catch (Exception e) {isxml = false;}
				if (isxml) {
					logIt.write(5,true,"Parse XML file: "+file);
					ParseXML xml = new ParseXML(dataFile);
					String xmlFilename;
					if (null != (xmlFilename=xml.getFilename())) {
						// We parsed a file and got the file name
						logIt.write(1,true,"Parsed name: "+xmlFilename);
						
						if (xmlFilename.equals("regions.xml")) {
														
							logIt.write(5,true,"Write new regions.xml file");
							// The copy goes to the relative name regions.xml, the same name
							// Config.init opens from the working directory.
							try {
								// filename is already the full path of the source
								Util.copyFile(filename,xmlFilename);
							} catch (IOException e) {
								Config.getLogIt().write(1,true,"Problem creating: "+xmlFilename);
							}
							// A regions file that cannot be read or yields no regions stops the
							// whole process with status 1.
							if (!Config.init(logIt)) System.exit(1);
							Regions regions = Config.getRegions();
							if (regions.size()==0) { // problem with regions
								Config.getLogIt().write(1,true,"Problem reading regions file.  Exit.");
								System.exit(1);
							}
							Config.getLogIt().write(1,true,"Regions constructed from regions.xml");
						}
						
						else { // Otherwise, it should be an add-on event file
							Iterator it = Config.outputdirs.iterator();
							while (it.hasNext()) {
								String outputdir = (String)it.next();
								// Output directory entries are joined without a separator, so each
								// must end with one.
								String destination = outputdir+xmlFilename;
								// Names that resolve outside the output directory, including
								// through "..", are skipped for that directory. An empty name,
								// which getFilename returns on parse errors, resolves to the
								// directory itself and is rejected too.
								if (!isInsideDirectory(outputdir,destination)) {
									Config.getLogIt().write(1,true,"Invalid file name "+xmlFilename+" for "+outputdir);
									continue;
								}
								try {
									Util.copyFile(filename,destination);
								} catch (IOException e) {
									Config.getLogIt().write(1,true,"Problem copying from "+filename+" to "+destination);
								}
							}
						}
					}
					else { // could not get Filename: either we dont know filename or could'nt parse file
						if (null == xml.getDocument()) {
							logIt.write(1,true,"Problem parsing "+file);
						}
					}
				} else { // The assumption is that if its not an XML file then its an old QDM file.
					// We expect to read correctly formated data into the database
					try {
						// A positive count means new events were stored, which triggers a merge
						// after this pass.
						if (0 < Config.histories.update(filename)) some = true;
					}
					// Catch exception in reading the history file and report but dont abort.
					catch (Exception e)
					{logIt.write(2,true,"Exception: "+e);}
				}
	
				// File then becomes "old" and we move it to the old input directory
				File oldfile = new File(Config.oldinput+file);
				// Any older copy is removed first so the rename can take its name.
				if (oldfile.exists()) oldfile.delete();
				// Where the move fails, copy the file instead; it leaves the poll directory either way,
				// so it is not read again.
				if (!dataFile.renameTo(oldfile)) {
					try {
						Util.copyFile(dataFile.getPath(),oldfile.getPath());
					} catch (IOException e) {
						logIt.write(1,true,"Problem moving "+file+" to "+Config.oldinput);
					}
					dataFile.delete();
				}
			}
			// Now check if queued items have waited long enough.
			ListIterator lit = Histories.toosoon.listIterator();
			while (lit.hasNext()) {
				Calendar cal = (Calendar)lit.next();
				if (now.after(cal)) {
					logIt.write(2,true,"Found queued wait file now old enough to merge");
					some=true;
					lit.remove();
				}
			}
			if (some) {
				// New events: merge data base, create empty data files in output directories
				Config.histories.writeHist();
				Config.histories.merge();
				// After each merge an empty data file is created in every output directory, named
				// from characters 6 to 13 of the current time string.
				String nowfn = Util.charCalendar(now);
				nowfn = nowfn.substring(6,14);
				Iterator it = Config.outputdirs.iterator();
				while (it.hasNext()) {
					String next_nowfn = it.next()+"data"+nowfn+".cat";
					logIt.write(2,false,"Writing to "+next_nowfn);
					try {
					FileWriter fw = new FileWriter(next_nowfn);
					fw.close();
					} catch (IOException e) {
						logIt.write(1,true,"Problem writing to "+next_nowfn);
					}
				}
			}
			
			// See if time for maintenance [deletions]
			if (((now.get(Calendar.DAY_OF_MONTH)!=day)) &&
			(now.get(Calendar.HOUR_OF_DAY)==(int)Config.maintenance_hour)) {	
				// The fraction of the hour becomes minutes, rounded. Example: maintenance_hour 2.5
				// gives hour 2 and mm = (int)(0.5 + 30.0) = 30.
				int mm = (int)(0.5+60.F*(Config.maintenance_hour-(int)Config.maintenance_hour));
				if (now.get(Calendar.MINUTE) >= mm) {
					logIt.write(1,true,"Daily update");
					update();
					day = now.get(Calendar.DAY_OF_MONTH);
				}
			}
			Config.mySleep(Config.poll_wait_time*Config.ONE_SEC_WAIT);
		}
		logIt.write(1,true,"***** Watch Loop Died *****");
	}
	
	/**
	 * Delete old files from the output, comment, add-on, old input
	 * and log directories, trim old events from the history and
	 * merge the remaining events.
	 */
	void update() {
		logIt.write(4,true,"Check to see if old files should be deleted.");
		Iterator iterator = Config.outputdirs.iterator();
		while (iterator.hasNext()) {
			String dir = (String)iterator.next();
			Util.deleteFiles(dir,Config.retain_outputspool);
		}
		Util.deleteFiles(Config.eqcomments,Config.retain_outputspool);
		Util.deleteFiles(Config.eqaddons,Config.retain_outputspool);
		Util.deleteFiles(Config.oldInputDirectory(),Config.retain_oldinput);
		Util.deleteFiles(Config.logDirectory(),Config.retain_logdir);
		// Old events are trimmed before the merge so only retained events are merged.
		Config.histories.trim(Config.retain_events,Config.initial_date);
		Config.histories.merge();
	}
	
	/**
	 * Canonical paths resolve "..", "." and symbolic links before the prefix test. The separator
	 * is appended so "/out2/x" does not match base "/out". The length test rejects the directory
	 * itself. An empty dir means the current directory. Any I/O failure answers false.
	 */
	private static boolean isInsideDirectory(String dir, String path) {
		try {
			String base = new File(dir.length()==0 ? "." : dir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			if (!base.endsWith(File.separator)) base = base + File.separator;
			return target.startsWith(base) && target.length() > base.length();
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * True only when the first line starts with "<?xml". An empty file, leading blanks or a byte
	 * order mark give false.
	 */
	boolean isXML(String filename) {
		boolean ret;
		try {
			FileReader fr = new FileReader(filename);
			BufferedReader br=new BufferedReader(fr);
			String linein = br.readLine();
			if (linein==null) {ret = false;}
			else if (linein.length() < "<?xml".length()) {ret = false;}
			else if (linein.substring(0,5).equals("<?xml")) {
				ret = true;
			}
			else ret = false;
			br.close();
		} catch (IOException e) {ret = false;}
		return ret;

	}
}
