package qdm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import mivilor.LogIt;
import mivilor.Util;

/** This class extends TreeSet to represent a region's particular History of events.
    A History builds itself from a netid file and is sorted by the given Comparator.
    As EQ events are added, the changed boolean is set to true.
*/


public class History extends TreeSet {

    boolean changed;
    String netid;
    LogIt logIt;

    /**
        Dummy constructor.
    */

    public History( Comparator comp ) {
        // netid and logIt stay null and changed stays false; suited to in-memory sets such as the
        // merge.
        super(comp);
    }

    /**
        Construct History by taking old History and trimming by setting a new date
        initdate is passed by value and the value is changed by the constuctor.
    */

    public History( History oldhist, int daysago, String initdate, Comparator comp ) {
        super(comp);
        netid = oldhist.getNetID();
        Calendar  now = Util.getCurrTime();
        now.add( Calendar.DAY_OF_YEAR , -daysago);
        String initdate_daysago = Util.charCalendar(now);
        // The cutoff is the later of initdate and now minus daysago days. Dates compare as
        // strings, so both must use the same fixed-width format. Reassigning initdate changes only
        // this local copy, never the caller's.
        if (initdate_daysago.compareTo(initdate) > 0) {
            initdate = initdate_daysago;
        }

        Iterator it = oldhist.iterator();
        while (it.hasNext() ) {
            EQ eq = (EQ) it.next();
            String code = eq.getCode();
            int i = eq.getDate().compareTo(initdate);
            if (i < 0) {
                continue;
            }
            String ts = eq.getTimeStamp();
            // Also dropped: entries with a timestamp shorter than 18 characters, and codes other
            // than E, DE and TR.
            if ( ts.length() < 18 ) continue;
            if ( code.equals("E ") || code.equals("DE") || code.equals("TR") ) {
                // super.add copies events in without setting changed, so a trimmed history starts
                // out unchanged.
                super.add( new EQ (eq) );
            }
        }
    }

    /**
        Build History from a NN.hist file. The first 20 characters of each line are the timestamp.
    */

    public History( String netid, String file_ext, Comparator comp ) {
        super(comp);
        this.netid = new String(netid);
        EQ eq;
        String linein;
        BufferedReader br;
        logIt = Config.getLogIt();
        changed = false;

        String filename = Config.catalog + netid + file_ext;
        try {
            FileReader fr = new FileReader(filename);
            br = new BufferedReader(fr);
        }
        catch (IOException e) {
            logIt.write(2,false,"File not found: "+filename);
            // A missing file gives an empty, unchanged history.
            return;
        }

        try {
            while ( null != ( linein = br.readLine() ) ) {
                try {
                    // The first 20 characters are the timestamp and the rest is event data;
                    // shorter lines are logged and skipped.
                    eq = new EQ( linein.substring(20) , linein.substring(0,20) );
                } catch (IndexOutOfBoundsException e) {
                    logIt.write(2, true,"In History.  Line too short: "+linein);
                    continue;
                }

            // Lines with an invalid date are dropped without a log entry. super.add keeps loading
            // from marking the history changed.
            if ( eq.isValidDate() ) {
                super.add(eq);
            }
        }
        }
        catch (IOException e) {
            Config.getLogIt().write(1,true,e+" reading "+filename);
        }
        finally {
            try {
                br.close();
            }
            catch (IOException e) {
            }
        }
    }

    /**
        Gets network ID for History instance
    */

    public String getNetID() {
        return new String(netid);
    }

    /** Sets consistency flag as changed
    */
    public void setChanged() {
        changed = true;
    }

    /**
        Adds an event into History TreeSet and sets changed flag.
    */

    public boolean add(Object obj) {
        // changed is set even when an equal entry is already present and add returns false.
        changed = true;
        return super.add(obj);
    }

    /** Get Highest version of a particual event. Return version. Return 0 is no such event.
    */

    public String getHiVer(String eventid) {
        String ver = "0";
        Iterator it= super.iterator();
        while ( it.hasNext() ) {
            EQ eq = (EQ)it.next();
            if ( eq.getEventID().equals(eventid) ) {
                String ver2 = eq.getVersion();
                // Versions compare as strings, so they must share a width: "09" < "10" holds, but
                // "9" would sort above "10".
                if ( ver.compareTo( ver2 ) < 0) {
                    ver = ver2;
                }
            }
        }
        return ver;
    }

    /** Get trump status for a particual event. Return True of False.
    */

    public boolean getTrump(String eventid) {
        boolean trump = false;
        Iterator it= super.iterator();
        while ( it.hasNext() ) {
            EQ eq = (EQ)it.next();
            if ( eq.getEventID().equals(eventid) ) {
                if ( eq.getTrump() ) {
                    trump = true;
                    break;
                }
            }
        }
        return trump;
    }

    /**
     * Writes History object to a NN.hist file. Only writes if changed flag is set.
     * Moves original file to NN.hist.sort.
     * Returns if History written out or not.
     */

    public boolean writeHist() {

        if (changed == false) return false;

        EQ eq;
        String fnold;

        String fn = Config.catalog+netid+".hist";
        fnold = fn + ".sort";
        File file2 = new File(fnold);
        // The previous NN.hist becomes NN.hist.sort, replacing the older copy.
        file2.delete();

        File file1 = new File(fn);
        if ( file1.exists() ) {
            file1.renameTo( file2 );
        }

        // An empty history returns false with changed still set, after its file was already moved
        // to .sort, so no NN.hist remains.
        if (super.size() == 0) return false;

        try {
            FileWriter fw = new FileWriter(fn);

            Iterator it= super.iterator();

            while ( it.hasNext() ) {
                eq = (EQ)it.next();
                fw.write( eq.getTimeStamp() + eq.getData() + Config.eol );
            }
            fw.close();
        }
        catch (java.io.IOException e) {
            Config.getLogIt().write(1,true,e+" writing "+fn);
            return false;
        }
        changed = false;
        return true;
    }
}
