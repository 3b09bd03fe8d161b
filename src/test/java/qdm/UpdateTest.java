/*
 * Tests Histories.update on one file of mixed records: which are stored in the ci history and how
 * some are rewritten. Results are read back from each network's History in sort order.
 */
package qdm;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UpdateTest {
	static List<String> records(String net) {
		List<String> ret = new ArrayList<String>();
		for (Object eq : ((HistCat) Config.histories.get(net)).hist) ret.add(((EQ) eq).getData());
		return ret;
	}

	@Test
	public void updateStoresCheckedRecordsOfOneNetwork() throws Exception {
		Fixture.load();
		Config.histories = new Histories();
		String inside = Fixture.e("1001", "ci", "1", Fixture.ago(60), 34.05, -118.15, 42);
		String outside = Fixture.e("1002", "ci", "1", Fixture.ago(50), 38.0, -122.0, 30);
		// An origin time written with blanks, stored as 202602010100053 with a fresh checksum.
		String blanks = Fixture.e("1003", "ci", "1", "2026 2 1 1 0 53", 34.0, -118.0, 25);
		String bad = Fixture.e("1004", "ci", "1", Fixture.ago(40), 34.0, -118.0, 25);
		// Raising the last character by one spoils the checksum, so this record is dropped.
		bad = bad.substring(0, 79) + (char) (bad.charAt(79) + 1);
		String other = Fixture.e("2001", "nc", "1", Fixture.ago(40), 38.0, -122.0, 30);
		// Earlier than the fixture's INITIAL DATE, so it is not stored.
		String old = Fixture.e("1005", "ci", "1", "201912311200000", 34.0, -118.0, 25);
		// The first line has a stray character before its record.
		int added = Config.histories.update(Fixture.write("in.txt", "x" + inside, outside, blanks,
			bad, other, old, "DE    1003ci1", "TR    1001ci1"));

		// Five of eight lines are kept; the bad checksum, the nc record and the old one are not.
		assertEquals(5, added);
		List<String> ci = records("ci");
		assertEquals(5, ci.size());
		assertTrue(ci.get(0).startsWith("E     1001CI1"));	// author inside its polygon
		assertTrue(ci.get(1).startsWith("TR    1001ci1"));
		assertTrue(ci.get(2).startsWith("E     1002ci1"));	// outside: lower case
		assertEquals("DE    1003ci1", ci.get(3));
		EQ filled = new EQ(ci.get(4));
		assertEquals("202602010100053", filled.getDate());
		assertTrue(filled.checkCkSum());
		assertTrue(records("nc").isEmpty());

		// A five-character DE record still counts as event information, and its data becomes DE
		// and eight blanks.
		EQ shortRecord = new EQ("DE  1");
		assertTrue(shortRecord.eventinfo());
		assertEquals("DE        ", shortRecord.getData());
	}
}
