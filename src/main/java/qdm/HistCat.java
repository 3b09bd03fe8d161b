package qdm;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
    The History of one network and its catalogue: the events that
    the merge reads. The catalogue holds the E record of each event
    with the highest version; a deleted event (one with a DE record)
    is left out and listed instead, and an event with a TR record is
    marked trump.
*/

public class HistCat {

    History hist;
    TreeSet cat;
    /** Full IDs (net and event ID) of the deleted events. */
    TreeSet deleted;
    String netid;
    Comparator comp;

    /**
        Read catalog/NN{file_ext} and build the catalogue from it.
    */

    public HistCat( String netid, String file_ext, Comparator comp ) {
        this.netid = netid;
        this.comp = comp;
        hist = new History( netid, file_ext, comp );
        createCat();
    }

    /**
        Rebuild the catalogue from the History.
    */

    public void createCat() {
        TreeMap hiver = new TreeMap();      // event ID -> E record with the highest version
        Set trumps = new TreeSet();         // event IDs with a TR record
        deleted = new TreeSet();

        Iterator it = hist.iterator();
        while ( it.hasNext() ) {
            EQ eq = (EQ) it.next();
            String code = eq.getCode();
            String eventid = eq.getEventID();
            if ( code.equals("DE") ) {
                // Keyed by the full ID, while hiver and trumps use the event ID alone.
                deleted.add(eq.getFullEventID());
            }
            else if ( code.equals("TR") ) {
                trumps.add(eventid);
            }
            else if ( code.equals("E ") ) {
                // Versions compare as strings, as in History.getHiVer.
                EQ best = (EQ) hiver.get(eventid);
                // Ties keep the record seen first. As strings, "10" sorts before "9".
                if ( best == null || best.getVersion().compareTo(eq.getVersion()) < 0 ) {
                    hiver.put(eventid, eq);
                }
            }
        }

        // Rebuilt each time, so trim and repeated calls leave no stale entries.
        cat = new TreeSet(comp);
        it = hiver.values().iterator();
        while ( it.hasNext() ) {
            EQ eq = (EQ) it.next();
            // The delete check runs only after all records are read, so a DE record counts
            // whatever its place in the History.
            if ( deleted.contains(eq.getFullEventID()) ) continue;
            // setTrump marks the History's own EQ object, which cat then shares.
            if ( trumps.contains(eq.getEventID()) ) eq.setTrump();
            cat.add(eq);
        }
    }

    /**
        Write the catalogue to catalog/NN.cat, and the full IDs of the
        deleted events to catalog/NN.delete, one a line.
    */

    public void writeCat() {
        String fn = Config.catalog + netid + ".cat";
        try {
            // If writing the .cat file fails, the .delete file is not written. The log names
            // whichever file failed, since fn is reassigned.
            FileWriter fw = new FileWriter(fn);
            Iterator it = cat.iterator();
            while ( it.hasNext() ) {
                EQ eq = (EQ) it.next();
                fw.write( eq.getTimeStamp() + eq.getData() + Config.eol );
            }
            fw.close();

            fn = Config.catalog + netid + ".delete";
            fw = new FileWriter(fn);
            it = deleted.iterator();
            while ( it.hasNext() ) {
                fw.write( it.next() + Config.eol );
            }
            fw.close();
        }
        catch (IOException e) {
            Config.getLogIt().write(1,true,e+" writing "+fn);
        }
    }

    /**
        Trim the History to no more than daysago days, no earlier than
        initdate, and rebuild the catalogue from what is left.
    */

    public void trim( int daysago, String initdate ) {
        // Builds a new History from the old one, then rebuilds cat to match it.
        hist = new History( hist, daysago, initdate, comp );
        createCat();
    }
}
