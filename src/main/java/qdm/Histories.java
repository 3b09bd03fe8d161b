/*
 * Keeps one event history per network, keyed by network id, and turns them into the shared merged
 * catalog. update reads one incoming file and routes each line by its code: events go into that
 * network's History, while message, addon and alive lines become files of their own. writeHist
 * then saves each changed History and rebuilds its HistCat. merge trims every HistCat, pools all
 * of them in time order, and slides a window over them to drop duplicates. It writes merge.sum,
 * merge.nts, merge.replace and merge.xml through temp files, rotates them into place, and finally
 * gathers the .delete files.
 */
package qdm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Element;

import mivilor.EQEventsUtils;
import mivilor.LogIt;
import mivilor.Region;
import mivilor.Regions;
import mivilor.Util;

/** This class manages all the network hist files.
    These are the files in catalog/NN.hist
*/

public class Histories extends TreeMap {

    /**
     * Supplies the network ids that become map keys, and validates the id of each incoming file in
     * update.
     */
    Regions regions;
    LogIt logIt = Config.getLogIt();
    /**
     * Static, yet replaced by each constructor, so a new Histories drops the entries gathered by
     * earlier ones; merge appends the shifted time of every event it holds back as too recent.
     */
    static ArrayList toosoon;

    /**
     * Sliding window of EQx events used by merge; it is fully drained before merge finishes
     * writing.
     */
    LinkedList near;

    public Histories() {
        // One HistCat per region, each built with the ".hist" extension and a HistSort comparator.
        regions = Config.getRegions();
        Iterator it = regions.iterator();
        toosoon = new ArrayList();
        while (it.hasNext()) {
            Region region = (Region)it.next();
            String netid = region.netid;
            super.put(netid, new HistCat(netid, ".hist", new HistSort()) );
        }
        // "us" is always added, and put replaces any region entry that already has this key.
        String netid = "us";
        super.put(netid, new HistCat(netid, ".hist", new HistSort()) );
    }

    /** Get Highest version of a particual event. Return version. Return 0 is no such event.
    */

    public String getHiVer(String eventid, String netid) {
        // An unknown network or a missing History yields "0".
        HistCat histcat = (HistCat)super.get(netid);
        History hist = null;
        if (histcat != null) {
            hist = histcat.hist;
        }
        if (hist != null) {
            // History.getHiVer scans every event with this id and keeps the largest version by
            // String.compareTo, so "02" beats "01".
            String ver = hist.getHiVer(eventid);
            return ver;
        }
        else {
            return "0";
        }
    }

    /** Get trump status for a particual event. Return True of False.
    */

    public boolean getTrump(String eventid, String netid) {

        // History.getTrump stops at the first matching event whose trump flag is set; a missing
        // network gives false.
        HistCat histcat = (HistCat)super.get(netid);
        History hist = null;
        boolean trump = false;
        if (histcat != null) {
            hist = histcat.hist;
        }
        if (hist != null) {
            trump = hist.getTrump(eventid);
        }
        return trump;
    }

    /** Update all appropriate histories with events read in Filename.
        Returns the number of events added in this batch.
    */

    public int update(String Filename) {

        EQ eq;
        String linein, code;
        String netfile = "";
        HistCat hc;
        History hist;
        // The network id comes from the first accepted line, and every later line must carry the
        // same id.
        boolean first = true;
        LogIt logIt = Config.getLogIt();
        int ret = 0;

        try {
            FileReader fr = new FileReader(Filename);
            BufferedReader br =  new BufferedReader(fr);

            // A line shorter than five characters ends the read of the whole file; it does not
            // just skip that line.
            while ( null != (linein = br.readLine() ) && ( linein.length()>=5 ) ) {
                eq = new EQ(linein);
                code = eq.getCode();

                if (first) { // Get netfile.

                    netfile = eq.getNetID();

                    // If the id is not valid, the line is parsed again without its first character
                    // before the line is rejected.
                    if ( !regions.isValidnetID(netfile) ) {
                        // Now try removing initial character to see if it makes a valid line.
                        String linenew = linein.substring(1);
                        eq = new EQ(linenew);
                        code = eq.getCode();
                        netfile = eq.getNetID();
                        if ( !regions.isValidnetID(netfile)) {
                            // The unshortened line is parsed again only for the log. The first
                            // flag stays true, so the next line gets the same two tries.
                            eq = new EQ(linein);
                            netfile = eq.getNetID();
                            logIt.write(1,true,"Invalid network id ("+netfile+") in "+eq);
                            continue;  //skip this line
                        }
                        else { // shortened line gives a valid network id
                            // Touches catalog/NN.alive once per file, as soon as the network id is
                            // settled.
                            touchAlive(netfile);
                            first = false;
                        }
                    }
                    else {
                        touchAlive(netfile);
                        first = false;
                    }
                }
                else { // Make sure netfile is consistent

                    // Later lines get no shortened retry; a mismatched id just skips the line.
                    if ( !netfile.equals(eq.getNetID()) ) {
                        logIt.write(1,true,"Invalid netID: "+eq);
                        logIt.write(1,true,"Skip this line");
                        continue;
                    }
                }

                // Only codes "E ", "DE" and "TR" are history events; a false eventinfo() drops the
                // line.
                if (code.equals("E ") || code.equals("DE") || code.equals("TR") ) {
                    if ( false == eq.eventinfo()) {
                        continue;
                    }
                    hc = (HistCat)super.get(netfile);
                    if (hc == null) {
                        continue;
                    }
                    hist = hc.hist;
                    if (hist != null) {
                        // The age check applies only to "E " lines, so DE and TR lines are kept
                        // however old they are.
                        if ( code.equals("E ") && eq.tooOld() ) {
                            logIt.write(2,false,"Event too old");
                            continue;
                        }
                        // add sets the History's changed flag, which lets writeHist save it later.
                        // ret counts every call, including events the set already holds under its
                        // comparator.
                        hist.add(eq);
                        ret++;
                    }
                }
                else if ( code.equals("TX") ) {
                    // A TX line swallows every following line that ready() reports, with its own
                    // line first, so the next readLine normally returns null and the loop ends.
                    linein = eq.toString() + Config.eol;    // Dont forget the header!
                    while (br.ready()) {
                        linein = linein + br.readLine() + Config.eol;
                    }
                    message(linein, netfile);
                }
                else if (code.equals("LI") ) {

                    // An "LI" line becomes an addon file under Config.eqaddons.
                    addon(eq.toString(), netfile);
                }
                else if (code.equals("A ") ) {
                    alive(eq.toString(), netfile);
                }
                else {
                    dunno(eq.toString());
                }
            }

            br.close();

        }
        catch (Exception e) {
            // Any exception stops reading the file. Events already added stay in their histories,
            // and ret still reports them.
            Config.getLogIt().write(1,true,"Histories Exception "+e+" reading "+Filename);
        }

        return ret;
    }

    private void message(String linein, String netfile) {

        // Example: netid "ci", characters 2–9 "12345678" and characters 12–13 "01" give
        // <eqcomments>ci12345678.01.msg once blanks are removed.
        String filename = Config.eqcomments+netfile;
        filename = filename + linein.substring(2,10)+".";
        filename = filename + linein.substring(12,14)+".msg";
        filename = Util.unblank(filename);
        // Refuses names that would resolve outside the eqcomments folder, for example through
        // "../" in the line's characters.
        if ( !inFolder(Config.eqcomments, filename) ) {
            Config.getLogIt().write(1, true, "Invalid message file name "+filename);
            return;
        }
        try {
            FileWriter fw = new FileWriter(filename);
            // The header takes its version from characters 12–13; the body is everything from
            // character 14 on.
            fw.write("event message version "+linein.substring(12,14)+
                     " issued at "+Util.timeStamp()+":"+Config.eol+Config.eol);
            fw.write(linein.substring(14));
            fw.close();
        }
        catch (Exception e) {
            Config.getLogIt().write(1, true, "Exception "+e+" opening "+filename);
        }

        Iterator it = Config.outputdirs.iterator();
        while (it.hasNext()) {

            // Each copy keeps the file's name relative to eqcomments. A copy is tried even when
            // the write above failed.
            String destination = it.next()+filename.substring( Config.eqcomments.length() );

            try {
                Util.copyFile(filename,destination);
            }
            catch (IOException e) {
                Config.getLogIt().write(1,true,"Problem copying from "+filename+" to "+destination);
            }
        }
    }

    private void addon(String linein, String netfile) {

        // Same base name as a message file, with no .msg suffix; the type and the .add or .del
        // ending follow later.
        String filename = Config.eqaddons + netfile;
        filename = filename + linein.substring(2,10)+".";
        filename = filename + linein.substring(12,14);
       filename = Util.unblank(filename);

        // Needs at least two tokens after character 14. Otherwise nextToken throws
        // NoSuchElementException, which reaches update's catch and ends that file.
        StringTokenizer tok = new StringTokenizer( linein.substring(14) );
        String addtype = tok.nextToken();
        String addurl = tok.nextToken();
        // z starts just past the first occurrence of the URL text in the line, then skips spaces
        // to reach the free text.
        int z = linein.indexOf(addurl);
        z += addurl.length();

        try {
            while (linein.charAt(z) == ' ') {
                z++;
            }
        }
        catch (IndexOutOfBoundsException e) {} // addtext is blank
        // When only spaces follow the URL, the index exception leaves z at the line's end, so
        // addtext is empty.
        String addtext = linein.substring(z);
        addtext =  Util.deblank(addtext);   // just to be safe

        filename += "."+addtype;

        // Text exactly "delete" makes a .del file; any other text makes a .add file, e.g.
        // <eqaddons>ci12345678.01.T.add for type T.
        if (addtext.compareTo("delete")==0) {
            filename += ".del";
        }
        else {
            filename += ".add";
        }

        if ( !inFolder(Config.eqaddons, filename) ) {
            Config.getLogIt().write(1, true, "Invalid addon file name "+filename);
            return;
        }

        File file = new File(filename);
        if ( file.exists() ) {
            Config.getLogIt().write(2, true, "Found existing file "+filename+". Will overwrite this old addon.");
        }
        try {
            FileWriter fw = new FileWriter(filename);
            fw.write("Event addon type "+addtype+" version "+linein.substring(12,14)+
                     " issued at: "+Util.timeStamp()+Config.eol);
            // Written as a quote, the URL, two quotes, then the text.
            fw.write("\""+addurl+"\"\""+addtext+Config.eol);
            fw.close();
        }
        catch (Exception e) {
            Config.getLogIt().write(1, true, "Exception "+e+" opening "+filename);
        }

        Iterator it = Config.outputdirs.iterator();
        while (it.hasNext()) {

            // Copied to each output folder under its name relative to eqaddons.
            String destination = it.next()+filename.substring(Config.eqaddons.length());

            try {
                Util.copyFile(filename,destination);
            }
            catch (IOException e) {
                Config.getLogIt().write(1,true,"Problem copying from "+filename+" to "+destination);
            }
        }
    }

    private void dunno(String linein) {
        // Codes other than E, DE, TR, TX, LI and A are only logged.
        Config.getLogIt().write(1,true, "Confused by and skipping "+linein);
    }

    /** True if filename lies directly in the folder that names built on prefix go to. */
    private static boolean inFolder(String prefix, String filename) {
        try {
            // Appending "x" makes a prefix that ends in a separator resolve to that folder itself.
            // Canonical paths resolve ".." before the two parents are compared, and an IOException
            // counts as outside.
            File base = new File(prefix + "x").getCanonicalFile().getParentFile();
            File parent = new File(filename).getCanonicalFile().getParentFile();
            return base != null && base.equals(parent);
        }
        catch (IOException e) {
            return false;
        }
    }

    private void alive(String linein, String netfile) {

        // Uses the relative path "catalog/", not Config.catalog, and overwrites any earlier alive
        // file.
        String filename = "catalog/"+netfile + ".alive";
        try {
            FileWriter fw = new FileWriter(filename);
            fw.write( Util.timeStamp() + Config.eol);
            fw.write( linein + Config.eol);
            fw.close();
            Config.getLogIt().write(3, true, "Received alive message from network "+netfile);
        }
        catch (Exception e) {
            Config.getLogIt().write(1,true,"Exception "+e+" opening "+filename);
        }
    }



    /**
        Sort and write all the  NN.hist files corresponding to the
        individual History elements of this TreeMap. Any TreeSet
        that does not need to be written will not, as the writing
        method determines this.
        write=true if at least one History is actually written.
    */

    public boolean writeHist() {

        // ret turns true once any History reports it was written.
        boolean ret = false;

        Collection col = super.values();
        Iterator it = col.iterator();
        while (it.hasNext()) {
            HistCat histcat = (HistCat) it.next();
            History hist = histcat.hist;
            // History.writeHist returns false when unchanged. It also returns false when empty,
            // but only after the old .hist has been moved to .hist.sort, so no .hist is left.
            boolean check = hist.writeHist();
            if (check) {
                // The catalog is rebuilt and written only for a network whose history was just
                // saved.
                histcat.createCat();
                histcat.writeCat();
            }
            if (!ret && check) ret = true;
        }
        return ret;
    }

    void addDups(Element eqElement, ArrayList dups)  {
        // Duplicate elements collected since the last written event are attached to this event's
        // element, then the list is emptied for the next event.
        if (dups.size() == 0) return;
        Iterator dup_it = dups.iterator();
        while (dup_it.hasNext()) {
            eqElement.appendChild((Element) dup_it.next());
        }
        dups.clear();
    }


    /** Trim all HistCat to no more than daysago days, no earlier than initdate.
    */
    public void trim(int daysago, String initdate) {
        Collection col = super.values();
        Iterator it = col.iterator();
        while (it.hasNext()) {
            HistCat histcat = (HistCat)it.next();
            // Each HistCat trims itself; these arguments are passed unchanged.
            histcat.trim( daysago, initdate);
        }
    }

    /** Create the master merge.sum file. */

    public void merge() {
        // The History(Comparator) constructor reads no file, so merge starts empty and is ordered
        // by TimeSort.
        History merge = new History( new TimeSort() );
        TreeSet cat;
        String netid;
        HistCat hc;
        Set set = super.keySet();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            netid = (String)it.next();
            hc = (HistCat)super.get(netid);
            // Each catalog is trimmed to Config.retain_events days and Config.initial_date before
            // it is pooled.
            hc.trim(Config.retain_events, Config.initial_date);
            cat = hc.cat;
            if (cat.size() >0) {
                merge.addAll(cat);
            }
            cat = null;
            System.gc();
        }

        EQ e1;
        EQx eq;
        EQx eq_first, eq_last;

        logIt.write(2,true,"Merge network files into merge.sum.");
        logIt.write(2,true,"Write merge.nts and merge.xml");
        // Output first goes to temp names, so the current files stay in place until the renames at
        // the end.
        String mergefntemp = Config.catalog+"merge.sum.temp";
        String ntsfntemp = Config.catalog+"merge.nts.temp";
        String dupfntemp = Config.catalog+"merge.replace.temp";

        DocumentImpl merge_doc = new DocumentImpl();
        Element merge_root = merge_doc.createElement("merge");
        merge_doc.appendChild(merge_root);

        try {
            Element dup;

            // Maps each dropped event's full id to the id kept in its place; TreeMap writes them
            // sorted by the dropped id.
            Map duplicates = new TreeMap();
            FileWriter fw = new FileWriter(mergefntemp);
            FileWriter ntsfw = new FileWriter(ntsfntemp);
            FileWriter dupfw = new FileWriter(dupfntemp);

            it = merge.iterator();
            near = new LinkedList();
            Calendar now = Util.getCurrTime();
            Calendar eqdate;
            dup = null;
            ArrayList dups = new ArrayList(3);

            while (it.hasNext()) {

                e1 = (EQ) it.next();
                eq = new EQx(e1);
                near.add(eq);

                eqdate = eq.getDateTime();
                // Events under ten minutes old that fail isAuthor() are held back. Example: at
                // 12:00 an event timed 11:55 becomes 12:05, which is after now, so it is skipped.
                eqdate.add(Calendar.MINUTE,10);
                if (!eq.isAuthor() && eqdate.after(now)) {
                    near.removeLast();
                    toosoon.add(eqdate);
                    continue;
                }
                if (near.size() <= 1) continue;

                int j;

                // While the oldest window event is not too close in time to the newest, the oldest
                // is written with any pending duplicates and then leaves the window.
                while ( near.size() > 1 ) {

                    eq_first = (EQx)near.getFirst();
                    eq_last  = (EQx)near.getLast();

                    if( EQEventsUtils.tooCloseInTime( eq_first, eq_last )) break;

                    out(eq_first, fw, ntsfw);

                    Element eqElement = eq_first.buildElement( merge_doc);
                    addDups(eqElement, dups );
                    merge_doc.getDocumentElement().appendChild( eqElement );
                    near.removeFirst();
                }
                // Every remaining event is compared with the newest one, and lowpriority picks
                // which of a duplicate pair survives.
                if( near.size()  > 1 ) {

                    ListIterator near_it = near.listIterator();
                    eq_last = (EQx)near.getLast();

                    while ( near_it.nextIndex() < (near.size()-1)) { // last one is auto ok.

                        eq_first = (EQx)near_it.next();

                        if ( EQEventsUtils.duplicate( eq_first, eq_last) ) {

                            j = EQEventsUtils.lowpriority(eq_first, eq_last);
                            logIt.write(2,false,"These are duplicates:");
                            logIt.write(2,false,eq_first.toString());
                            logIt.write(2,false,eq_last.toString());

                            dup = merge_doc.createElement( "duplicate" );
                            // Result 1 keeps the earlier event. The newest is recorded as replaced
                            // and removed, and the scan ends, since nothing is left to compare
                            // against.
                            if (j == 1) {
                                logIt.write(2,false,"Chose first event");
                                duplicates.put(eq_last.getFullEventID(),eq_first.getFullEventID() );
                                eq_last.setParam( dup , merge_doc);
                                dups.add( dup );
                                near.removeLast();

                                near_it = near.listIterator();
                                break;
                            }
                            else {
                                logIt.write(2,false,"Chose second event");
                                duplicates.put(eq_first.getFullEventID(),eq_last.getFullEventID() );
                                eq_first.setParam(dup, merge_doc);
                                dups.add( dup );
                                // Dropping the earlier event changes the list, so the scan
                                // restarts with a fresh iterator; the old one would throw
                                // ConcurrentModificationException.
                                near.remove(eq_first);
                                near_it = near.listIterator();
                            }
                        }
                    }
                }
            }
            // Once input ends, the remaining window is written oldest first.
            while (near.size() >= 1) {

                eq_first= (EQx)near.getFirst();
                out(eq_first, fw, ntsfw);
                Element eqElement = eq_first.buildElement( merge_doc);
                addDups( eqElement, dups );
                merge_doc.getDocumentElement().appendChild( eqElement );
                near.removeFirst();
            }

            fw.close();
            ntsfw.close();

            Iterator d = duplicates.keySet().iterator();
            while( d.hasNext() ) {

                String key = (String ) d.next();
                String value = (String) duplicates.get( key );
                // Each line reads dropped id, a tab, then kept id.
                dupfw.write( key +"\t"+value+"\n" );
            }
            dupfw.close();

        }
        catch (java.io.IOException e) {
            // Returning here skips every rename, and the temp files stay behind.
            Config.getLogIt().write(1,true,"IOException "+e+" writing "+mergefntemp);
            // The previous merge files stay in place.
            return;
        }


        // Each set rotates current to old and temp to current.
        deleteRenameRename("mergeold.sum","merge.sum","merge.sum.temp");
        deleteRenameRename("mergeold.nts","merge.nts","merge.nts.temp");
        deleteRenameRename("mergeold.replace","merge.replace","merge.replace.temp");

        // The XML is written only after the text files succeed. A failed write is only logged, and
        // the rename is still tried.
        writeDoc( merge_doc , "merge.temp.xml");
        deleteRenameRename("mergeold.xml","merge.xml","merge.temp.xml");

        mergeDelete();
    }

    private void mergeDelete(){

        // Matches any .delete name ignoring case, leaving out merge.delete itself.
        File[] files = new File(Config.catalog).listFiles(

            new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // merge.delete itself is the output, not one of the network files.
                return name.toLowerCase().endsWith(".delete") && !name.equals("merge.delete");
            }
        });


        try{
            // merge.delete is rewritten each time as the plain concatenation of the matched files,
            // in the order listFiles returns them.
            BufferedWriter fwrite = new BufferedWriter(new FileWriter(Config.catalog+"merge.delete"));
            String line;

            for(int i = 0; i < files.length; i++) {
                BufferedReader fread = new BufferedReader(new FileReader(files[i]));
                 while( (line=fread.readLine()) != null){
                    fwrite.write(line +"\n");
                 }
                 fread.close();
             }
             fwrite.close();
             }
            catch(IOException e){
            // Errors go to standard error, not to the log.
            System.err.println("An error occured while merging delete files "+e);
        }
    }

    private void writeDoc(DocumentImpl doc, String fn) {
        FileOutputStream fos = null;
        try{
            // Serializes the DOM with indentation into Config.catalog plus fn; the stream is
            // closed in finally even after a failure.
            OutputFormat format = new OutputFormat( doc );
            format.setIndenting( true );
            XMLSerializer ser = new XMLSerializer( format );
            fos = new FileOutputStream(Config.catalog+fn);
            ser.setOutputByteStream(fos);
            ser.serialize(doc);
        }
        catch(Exception x) {
            logIt.write(1,true,"Problem writing xml file: "+fn);
        }
        finally {
            try{
                if(fos !=null )fos.close();
            }
            catch(IOException iox){
            }
        }
    }

    private void deleteRenameRename(String fnold, String fn, String fntemp){

        // Deletes the old copy, renames current to old, then renames temp to current. On a first
        // run the first rename fails and is logged, but temp still becomes current.
        fnold = Config.catalog+fnold;
        File fileold = new File(fnold);
        fileold.delete();

        fn =  Config.catalog+fn;
        File file = new File(fn);
        if( !file.renameTo(fileold) ) {
            logIt.write(1,true,"Problem renaming "+fn+" to "+fnold);
        }

        fntemp = Config.catalog+fntemp;
        File filetemp = new File( fntemp );
        if( !filetemp.renameTo(file) ) {
            logIt.write(1,true,"Problem renaming "+fntemp+" to "+fn);
        }
    }


    private void out( EQx eq, FileWriter fw, FileWriter ntsfw) {

        String data = eq.getData();

        try {
            // merge.sum lines carry the timestamp before the data and always end in CRLF;
            // merge.nts lines hold only the data and end with Config.eol.
            fw.write( eq.getTimeStamp() + data + "\r\n");
            ntsfw.write(data + Config.eol);
        }
        catch (java.io.IOException e) {
            // A failed write is printed to standard output, and the merge goes on.
            System.out.println("IOException: "+e);
        }
    }

    private void touchAlive(String netfile) {

        // Bumps the modification time of an existing alive file, or creates it empty; it shares
        // the relative "catalog/" path with alive.
        String filename = "catalog/"+netfile + ".alive";
        File file = new File(filename);
        if ( file.exists() == true ) {
            file.setLastModified( (new Date()).getTime() );
        }
        else {
            try {
                FileWriter fos = new FileWriter(file);
                fos.close();
            }
            catch(java.io.IOException e) {
                Config.getLogIt().write(1,true,"IOException "+e+" creating "+filename);
            }
        }
    }
}
