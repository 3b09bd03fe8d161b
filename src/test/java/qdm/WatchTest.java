/*
 * Runs the Watch poll loop over a prepared tree and stops it with Config.kill: input moves to
 * oldinput, backdated files are purged, the record reaches history and merge, an XML file naming
 * copy.xml spreads to both spools, and a new regions file replaces regions.xml.
 */
package qdm;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class WatchTest {
	@Test(timeout = 30000)
	public void pollLoopReadsMovesAndMergesItsFiles() throws Exception {
		Fixture.load();
		// Backdated files in out1 and oldinput are expected to be purged; out1/new.txt, written
		// now, stays.
		long old = System.currentTimeMillis() - 20 * Config.ONE_DAY_WAIT;
		new File(Fixture.write("out1/old.txt", "x")).setLastModified(old);
		new File(Fixture.write("oldinput/old.txt", "x")).setLastModified(old);
		Fixture.write("out1/new.txt", "x");
		String eq = Fixture.e("1001", "ci", "1", Fixture.ago(60), 34.0, -118.0, 42);
		Fixture.write("polldir/data.txt", eq);
		new File("oldinput/stuck.txt").mkdir();	// the move of stuck.txt fails
		Fixture.write("oldinput/stuck.txt/x", "x");
		Fixture.write("polldir/stuck.txt", "");
		Fixture.write("polldir/addon.xml", "<?xml version=\"1.0\"?>", "<a><file name=\"copy.xml\"/></a>");
		Fixture.write("polldir/new.xml",
			Fixture.REGIONS.replace("</regions>", Fixture.region("hv", 18, 23, -161, -154) + "</regions>"));

		Watch watch = new Watch();
		// Waits until polldir is empty and merge.nts lists 1001; the timeout ends the test if
		// either never happens.
		while (new File("polldir").list().length > 0 || !Fixture.read("catalog/merge.nts").contains("1001"))
			Thread.sleep(100);
		Config.kill();
		watch.join();

		for (String read : new String[] {"addon.xml", "data.txt", "new.xml"})
			assertTrue(new File("oldinput/" + read).exists());
		assertFalse(new File("oldinput/old.txt").exists() || new File("out1/old.txt").exists());
		assertTrue(new File("out1/new.txt").exists());
		assertTrue(Fixture.read("catalog/ci.hist").contains(eq.substring(13, 79)));
		for (String out : new String[] {"out1", "out2"}) {
			assertTrue(new File(out + "/copy.xml").exists());
			// Each spool also gets exactly one file named data, eight digits and .cat.
			assertEquals(1, new File(out).list((d, n) -> n.matches("data\\d{8}\\.cat")).length);
		}
		assertTrue(Config.getRegions().isValidnetID("hv"));
		assertTrue(Fixture.read("regions.xml").contains("netid=\"hv\""));
	}
}
