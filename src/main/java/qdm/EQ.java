package qdm;

import mivilor.EQEventsUtils;
import mivilor.LogIt;
import mivilor.Regions;
import mivilor.Util;

/**
	An EQ is one record, with a processing time stamp. It sets and
	returns the fields of the record: code, event ID, network ID,
	version, date, location and checksum.
	<p>
	Note that <tt>byteCount</tt> returns the length of the current
	data.

	@see Histories

*/
public class EQ {

	/**
		An empty EQ record.
	*/
	public EQ() {
		data = "";
		timestamp = "";
		trump = false;
	}

	/**
		An EQ record from string data, with control-D's replaced
		by blanks.
	*/
	public EQ( String data_source) {
		data = data_source;
		timestamp = "";
		trump = false;
		// trump keeps its default false here.
		replaceCtrlD();
	}

	/**
		An EQ record from string data and a time stamp.
	*/
	public EQ( String data_source, String ts) {
		data = data_source;
		timestamp = ts;
		replaceCtrlD();
	}

	/**
		Copy another EQ record.
	*/
	public EQ( EQ eq) {
		data = eq.getStringData();
		timestamp = eq.getTimeStamp();
		trump = eq.getTrump();
	}

	/**
		Set the data in this EQ.
	*/
	public void setData( String in_data) {
		data = new String( in_data);
	}

	/**
		Return the data part of this record.
		@return The best data we've got at the moment.
	*/
	public String getData() {
		return getStringData();
	}

	/**
		Return the data as a string.
	*/
	public String getStringData() {
		return new String( data);
	}

	/**
		Return the data in an array of bytes.
	*/
	public byte[] getByteData() {
		return new String( data).getBytes();
	}

	public int byteCount() {
		return data.length();
	}

	private void replaceCtrlD() {
		/*
			Take out any control-D's.
		*/
		data = data.replace( (char) 0x04, ' ');
	}

	public String toString() {
		return new String( data);
	}

	/**
		Get the time stamp of this record.
	*/
	public String getTimeStamp(){ return new String( timestamp);
	}

	public void setTimeStamp() {
		timestamp = Util.timeStamp();
	}

	/**
		Return the code part of this record, the first two characters.
		If the record is too short, return blanks.
		@return The code.
	*/
	public String getCode() {
		if ( data.length() < 2) return "  ";
		return data.substring( 0, 2);
	}

	public boolean equals( EQ eq) {
		return data.equals( eq.getStringData());
	}

	public String getEventID() {
		/*
			The event ID is the 8 characters after the code,
			returned in lower case.
		*/

		if ( data.length() <= 10) return "        ";
		// Columns 2 to 9; records of 10 characters or fewer give eight blanks.
		return data.substring( 2, 10).toLowerCase();
	}

	public String getFullEventID() {
		return getNetID() + getEventID().trim();
	}

	public void putEventID( String id) {
		String e = new String( id);
		int i = e.length();
		// Right-justify the ID; an all-blank ID stays as it is.
		while (e.endsWith( " ") && e.trim().length() > 0) {
			e = " " + e;
			e = e.substring( 0, i);
		}
		data = getCode()	// two (2) characters
			+ e.toLowerCase()
			+ (data.length() < 10 ? "" : data.substring( 10));
	}

	/**
		Get the network ID: two characters, in lower case.
		@return The network ID.
	*/

	public String getNetID() {
		if ( data.length() < 12) {
			return "  ";
		}
		return data.substring( 10, 12).toLowerCase();
	}

	/**
		Like getNetID, only with case preserved. */
	public String getNetIDi() {
		if ( data.length() < 12) {
			return "  ";
		}
		return data.substring( 10, 12);
	}

	/**
		Return the one-character version of this record, or a blank.
		@return The version.
	*/
	public String getVersion() {
		if (data.length() < 13) return " ";

		if (data.charAt( 12) < ' ') return " ";
		return data.substring( 12, 13);
	}

	/**
		Retrieve the date from the record. For DE and TR records, and
		records too short to hold a date, it is built from the time
		stamp.
		@return The date.
	*/

	public String getDate() {
		// Requires a set time stamp with fields at 0-3, 5-6, 8-9, 11-12, 14-15 and 17-18;
		// "2002-05-04 13:53:07" gives "200205041353070", 15 characters like columns 13 to 27. An
		// empty time stamp throws.
		if (data.length() < 28 || getCode().equals( "DE") || getCode().equals( "TR"))
			return timestamp.substring(0, 4) + timestamp.substring(5, 7)
				+ timestamp.substring(8, 10) + timestamp.substring(11, 13)
				+ timestamp.substring(14, 16) + timestamp.substring(17, 19) + "0";
		return data.substring( 13, 28);
	}

	/**
		Check to see if the origin time is valid.
	*/

	public boolean isValidDate() {
		String code = getCode();
		if (code.equals("DE") || code.equals("TR"))
			return true;
		if (data.length() < 19) return false;

		int month;
		// The date starts with a four-digit year at column 13, so the month sits at columns 17 and
		// 18.
		month = Util.atoi( data.substring( 17, 19));
		return ( month >= 1 && month <= 12);
	}

	/**
		Fill zeroes in the date field, so sortable as strings.
	*/
	public void fillZeros() {	// on an E data type already
		// Needs at least 28 characters. Blanks become '0' so dates compare as strings, as in
		// tooOld.
		String date= data.substring( 13, 28);

		if ( 0 <= date.indexOf( ' ')) {
			String newdate= date.replace( ' ', '0');
			data= data.substring( 0, 13) 
				+ newdate
				+ data.substring( 28);
		}
	}

	/**
		Convert a string to floating point; a bad number gives 0.
	*/

	protected float atof(String f) {
		Float ff;
		try {
			ff = new Float(f);
		} catch (NumberFormatException e) {
			return 0.0f;
		}
		return ff.floatValue();
	}

	public float getLat() {
		if (data.length() < 35) return 0.0f;
		// Stored in ten-thousandths: " 351234" gives 35.1234; a blank field gives 0.
		return atof(data.substring(28, 35)) / 10000.0f;
	}

	public float getLon() {
		if (data.length() < 43) return 0.0f;
		return atof(data.substring(35, 43)) / 10000.0f;
	}

	/**
		Calculate the 16-bit rotating checksum of a line.
	*/
	int ckSum( String line) {

		int c;
		int sum = 0;

		byte[] bytes= line.getBytes();
		int len= bytes.length;

		for ( int i=0; i<len; ++i) {
			// Rotates the 16-bit sum right by one bit before adding each byte.
			if ((sum & 1) != 0) {
				sum = (sum >> 1) + 0x8000;
			} else {
				sum >>= 1;
			}
			// Bytes are signed, so characters above 127 subtract; the mask keeps the sum
			// non-negative.
			c = bytes[i];
			sum += c;

			sum &= 0xFFFF;		/* Always keep it to 16 bits. */
		}

		return sum;
	}


	/**
		Replace the checksum, the character after the first 79, with
		one computed from those 79 characters.
	*/
	public void newCkSum() {
		// Needs at least 79 characters; anything past the 80th is dropped.
		String newline = data.substring( 0, 79);
		// Lands in 36 to 126, printable ASCII; a sum of 1000 gives 36 + 90 = 126, '~'.
		int check = 36 + ckSum( newline) % 91;
		newline += new Character( (char) check).toString();

		setData(newline);
	}

	/**
		Return true if this line is well-constructed, and has a checksum to prove it.
	*/
	public boolean checkCkSum() {
		if (data.length() < 80) {
				return false;
			}
		String newline = data.substring(0, 79);
		int expected = 36 + ckSum(newline) % 91;
		int actual = data.charAt(79);
		return expected == actual;
	}
	


	/**
		Whether the network ID is upper case, which marks the network
		as the author.
	*/

	public boolean isAuthor() {
		// Throws on records shorter than 11 characters.
		return ( Character.isUpperCase(data.charAt(10)));
	}

	public boolean setAuthor() {
		/*
			Change the author case of this EQ record: upper case if the
			network is the author for the location, lower case if not.
		*/

		String netid = getNetID();
		float lon = getLon();
		float lat = getLat();
		Regions regions = Config.getRegions();


		/*	Only known networks get their case set.
		*/

		boolean netfound = regions.isValidnetID( netid);
		// Unknown networks are left unchanged and false is returned.
		if (netfound) {
			if (regions.isAuthor( netid, EQEventsUtils.createPoint(lon, lat))) {
				netid = netid.toUpperCase();
			} else {
				netid = netid.toLowerCase();
			}
			data = data.substring(0, 10)
					+ netid
					+ data.substring(12);
		}
		return netfound;
	}

	/**
		Check an incoming record and rewrite it for our use: the event
		ID is right-justified and, for E records, the author case is
		set, zeros are filled into the date and the checksum is renewed.

		@return false if an E record has a bad checksum.
	*/
	boolean eventinfo() {
		LogIt logIt = Config.getLogIt();

			// Check checksum of all "E" data types that come in.
			//
			if (getCode().equals("E ") && !checkCkSum()) {
					logIt.write(1, true, "Bad checksum on line:\n" + data);
					return false;
				}

		String eventid = getEventID();
		putEventID(eventid);

		String code = getCode();
		if ( code.equals("E ")) {
			setAuthor();
			fillZeros();
			newCkSum();
		}

		timestamp = Util.timeStamp();
		return true;
	}

	/**
		@return True if the event is from before the date specified for us in initial_date.
	*/
	boolean tooOld( ) {
		String initdate;
		initdate= Config.initial_date;
		String date= getDate();
		// Works as a string comparison only because both dates are zero-filled digits, year first.
		boolean old = (initdate.compareTo( date) > 0);

		return old;
	}

	/**
		Whether this record has been marked as trump.
	*/
	public boolean getTrump() {
		return trump;
	}
	void setTrump() {
		trump= true;
	}


	/**
	 * Record columns as read here: code 0-1, event ID 2-9, network ID 10-11, version 12, date
	 * 13-27, latitude 28-34, longitude 35-42, checksum 79.
	 */
	protected String data;
	protected String timestamp;
	protected boolean trump;
}
