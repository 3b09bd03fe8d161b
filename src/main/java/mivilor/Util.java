/*
 * Static helpers for stripping spaces from strings, building GMT time stamps and all-digit
 * calendar strings, parsing integers leniently, deleting files by age and copying files. timeStamp
 * and getCurrTime share one lazily created GMT zone. deleteFiles reports access problems through
 * Config.error and logs each deletion through Config.getLogIt().
 */
package mivilor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class Util {

  // pull all ' ' out of input String
  public static String unblank(String s) {
    int pos;
    while (0 <= (pos = s.indexOf(' '))) s = new String(new StringBuffer(s).deleteCharAt(pos));
    // Each pass rebuilds the string without its first remaining space, so a string with n spaces
    // takes n passes.
    return s;
  }

  public static String deblank(String s) {
    // Only trailing spaces go; scanning stops at the first non-space from the end, so "ab  " gives
    // "ab" and an all-blank string gives "".
    int l = s.length();
    while (--l >= 0 && s.charAt(l) == ' ');
    return s.substring(0, l + 1);
  }

  /**
   * Created on first use by timeStamp or getCurrTime and then reused.
   */
  private static TimeZone tz = null;

  public static String timeStamp() {
    if (tz == null) tz = TimeZone.getTimeZone("GMT");
    GregorianCalendar cal = new GregorianCalendar(tz);
    String sret = "" + cal.get(Calendar.YEAR);
    // Adding 101 to the zero-based month gives three digits such as 103 for index 2; the leading 1
    // is later overwritten by a separator, leaving "/03".
    sret += 101 + cal.get(Calendar.MONTH);
    sret += 100 + cal.get(Calendar.DATE);
    sret += 100 + cal.get(Calendar.HOUR_OF_DAY);
    sret += 100 + cal.get(Calendar.MINUTE);
    sret += 100 + cal.get(Calendar.SECOND) + " ";
    StringBuffer ret = new StringBuffer(sret);
    // The offsets assume a four-digit year, giving YYYY/MM/DD_hh:mm:ss followed by one space.
    ret.setCharAt(4, '/');
    ret.setCharAt(7, '/');
    ret.setCharAt(10, '_');
    ret.setCharAt(13, ':');
    ret.setCharAt(16, ':');
    return new String(ret);
  }

  public static Calendar getCurrTime() {        // GMT
    if (tz == null) tz = TimeZone.getTimeZone("GMT");
    return new GregorianCalendar(tz);
  }

  public static Calendar getCurrLocalTime() {   // local time
    return new GregorianCalendar();
  }

  public static int atoi(String s) {
    int i = 0;
    // Blanks become zeros, so " 12" parses as 12; any other unparseable text yields 0.
    s = s.replace(' ', '0');
    try {
      i = Integer.parseInt(s);
    } catch (NumberFormatException ex) { }
    return i;
  }
  
  // delete old files
  public static void deleteFiles(String dir, int days) {
    if (days == 0) return; // 0 days means never delete anything
    Date now = new Date();
    long time_now = now.getTime();
    File direct = new File(dir);
    if (!direct.exists() || !direct.canRead()) {
      Config.error("Cannot access directory: " + dir);
      return;
    }
    if (!direct.isDirectory()) {
      Config.error("Directory [" + dir + "] is not actually a directory!!!");
      return;
    }
    String files[] = direct.list();
    for (int c = 0; c < files.length; c++) {
      // Subdirectory entries are tested too, and File.delete removes a directory only when it is
      // empty.
      File dataFile = new File(direct, files[c]);
      long this_file_time = dataFile.lastModified();
      // ONE_DAY_WAIT is a long, so large day counts do not overflow int.
      long dd = days * Config.ONE_DAY_WAIT;
      // A file is deleted when its modification time is earlier than now minus days times
      // Config.ONE_DAY_WAIT.
      if (this_file_time < (time_now - dd)) {
        Config.getLogIt().write(5, true, "Delete " + files[c]);
        dataFile.delete();
      }
    }
  }

  public static String charCalendar(Calendar cal) {
    long d = cal.get(Calendar.MONTH) + 1;
    d += 100L * cal.get(Calendar.YEAR);
    // Each field shifts the total two decimal places left, so hour 9 and minute 5 append 0905.
    d = cal.get(Calendar.DAY_OF_MONTH) + 100L * d;
    d = cal.get(Calendar.HOUR_OF_DAY) + 100L * d;
    d = cal.get(Calendar.MINUTE) + 100L * d;
    d = cal.get(Calendar.SECOND) + 100L * d;
    // Multiplying by 10 appends one trailing zero.
    d *= 10L;
    return "" + d;
  }

  public static void copyFile (String source_name, String dest_name) throws IOException{
    File source_file = new File (source_name);
    File dest_file = new File (dest_name);
    FileInputStream source=null;
    FileOutputStream destination=null;
    byte[] buffer;
    int bytes_read;
    try {
      source = new FileInputStream (source_file);
      destination = new FileOutputStream(dest_file);
      buffer = new byte[1024];
      // Copies in 1024-byte chunks until read returns -1.
      while (true) {
        bytes_read = source.read (buffer);
        if (bytes_read == -1)
          break;
        destination.write(buffer, 0, bytes_read);
      }
    } finally {
      // Errors from closing are ignored, so an exception from reading or writing is the one that
      // reaches the caller.
      if (source != null)
        try {
          source.close ();
        } catch (IOException e) { ; }
      if (destination !=null)
        try {
          destination.close ();
        } catch (IOException e) { ; }
    }
  }
}
