/*
 * Tests Histories.merge end to end: ci and nc reports covering the same quakes are written to
 * history and merged, then each catalog/merge file is checked. A second merge with 4000 more
 * deletes checks that merge.delete then holds all 4001 IDs.
 */
package qdm;

import static org.junit.Assert.*;

import org.junit.Test;

public class MergeTest {
	@Test(timeout = 10000)
	public void mergeKeepsOneReportOfEachQuake() throws Exception {
		Fixture.load();
		Config.histories = new Histories();
		// At t1 and t5 a ci and an nc report describe one quake a few kilometres apart; 1002 has
		// two versions; 1003 is deleted.
		String t1 = Fixture.ago(120), t2 = Fixture.ago(100), t3 = Fixture.ago(90), t5 = Fixture.ago(80);
		Config.histories.update(Fixture.write("ci.txt",
			Fixture.e("1001", "ci", "1", t1, 34.05, -118.15, 42),
			Fixture.e("1002", "ci", "1", t2, 33.5, -117.0, 30),
			Fixture.e("1002", "ci", "2", t2, 33.5, -117.0, 31),
			Fixture.e("1003", "ci", "1", t3, 35.0, -116.0, 25),
			"DE    1003ci1",
			Fixture.e("1005", "ci", "1", t5, 34.0, -118.0, 35)));
		Config.histories.update(Fixture.write("nc.txt",
			Fixture.e("2001", "nc", "1", t1, 34.06, -118.16, 45),
			Fixture.e("2005", "nc", "1", t5, 34.01, -118.01, 33),
			"TR    2005nc1",
			Fixture.e("2004", "nc", "1", Fixture.ago(1), 34.1, -118.1, 20)));
		Config.histories.writeHist();
		Config.histories.merge();

		String[] nts = Fixture.read("catalog/merge.nts").split("\n");
		assertEquals(3, nts.length);
		assertTrue(nts[0].startsWith("E     1001CI1"));	// author over non-author
		assertTrue(nts[1].startsWith("E     1002CI2"));	// highest version only
		assertTrue(nts[2].startsWith("E     2005nc1"));	// trump over author
		// merge.sum lines end in CRLF, unlike the other merge files.
		assertEquals(3, Fixture.read("catalog/merge.sum").split("\r\n").length);
		// Each line names the dropped report, a tab, then the one kept in its place.
		assertEquals("ci1005\tnc2005\nnc2001\tci1001\n", Fixture.read("catalog/merge.replace"));
		// The kept event carries its duplicate as a child element; whitespace is collapsed before
		// matching.
		assertTrue(Fixture.read("catalog/merge.xml").replaceAll("\\s+", " ").contains(
			"<event id=\"ci1001\" latitude=\"34.05\" longitude=\"-118.15\" magnitude=\"4.2\" time=\""
			+ t1 + "\" version=\"1\"> <duplicate id=\"nc2001\""));
		assertEquals("ci1003\n", Fixture.read("catalog/merge.delete"));
		assertEquals(1, Histories.toosoon.size());	// young non-author nc2004 waits

		// The next merge lists the deletes afresh, more of them than a write buffer holds.
		String[] deletes = new String[4000];
		for (int i = 0; i < deletes.length; i++) deletes[i] = String.format("DE%8dci1", 10000 + i);
		Config.histories.update(Fixture.write("de.txt", deletes));
		Config.histories.writeHist();
		Config.histories.merge();
		assertEquals(4001, Fixture.read("catalog/merge.delete").split("\n").length);
	}
}
