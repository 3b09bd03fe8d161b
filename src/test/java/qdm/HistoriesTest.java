/*
 * Tests Histories on a fresh working directory: writeHist reports whether it wrote, its files in
 * catalog/ are read back by a new Histories, and trim drops old events.
 */
package qdm;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class HistoriesTest {
	static HistCat ci() {
		return (HistCat) Config.histories.get("ci");
	}

	@Test
	public void writeHistKeepsHistoriesAcrossARestart() throws Exception {
		Fixture.load();
		Config.histories = new Histories();
		String first = Fixture.e("1001", "ci", "1", Fixture.ago(60), 34.0, -118.0, 42);
		Config.histories.update(Fixture.write("a.txt", first));
		Config.catalog = "missing/";	// the write fails: the history stays to be written
		try {
			assertFalse(Config.histories.writeHist());
		} finally {
			Config.catalog = "catalog/";
		}
		assertTrue(Config.histories.writeHist());
		// 1002 arrives with its DE record, so it enters the history but never the catalogue.
		Config.histories.update(Fixture.write("b.txt",
			Fixture.e("1002", "ci", "1", Fixture.ago(30), 34.0, -118.0, 30), "DE    1002ci1"));
		assertTrue(Config.histories.writeHist());
		assertFalse(Config.histories.writeHist());	// nothing new

		// ci.hist keeps all three records, ci.cat keeps only 1001, and ci.delete lists the full ID
		// of the deleted event.
		assertEquals(1, Fixture.read("catalog/ci.hist.sort").split("\n").length);
		assertEquals(3, Fixture.read("catalog/ci.hist").split("\n").length);
		assertTrue(Fixture.read("catalog/ci.cat").contains(first.substring(0, 10)));
		assertFalse(Fixture.read("catalog/ci.cat").contains("1002"));
		assertEquals("ci1002\n", Fixture.read("catalog/ci.delete"));
		// No nc records were read, so no nc history file is written.
		assertFalse(new File("catalog/nc.hist").exists());

		// Counts open file descriptors through /proc/self/fd, a Linux path, before and after fifty
		// History loads; growth under ten means each load closes its file.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 50; i++) new History("ci", ".hist", new HistSort());
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
		// A new Histories reads the files back: the same three records and the one catalogue
		// entry.
		Config.histories = new Histories();
		assertEquals(3, ci().hist.size());
		assertEquals(1, ci().cat.size());
		assertEquals("ci1001", ((EQ) ci().cat.first()).getFullEventID());
	}

	@Test
	public void trimDropsEventsOlderThanTheRetainedDays() throws Exception {
		Fixture.load();
		Config.histories = new Histories();
		Config.histories.update(Fixture.write("a.txt",
			Fixture.e("1001", "ci", "1", Fixture.ago(3 * 24 * 60), 34.0, -118.0, 42),
			Fixture.e("1002", "ci", "1", Fixture.ago(60), 34.0, -118.0, 30)));
		// The three-day-old event falls outside a two-day window and goes; the hour-old one stays.
		Config.histories.trim(2, Config.initial_date);
		assertEquals(1, ci().hist.size());
		assertEquals("ci1002", ((EQ) ci().cat.first()).getFullEventID());
	}
}
