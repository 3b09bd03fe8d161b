/*
 * Tests Config.load: the settings read, output directories trimmed with a slash added, the
 * directories created and the regions loaded.
 */
package qdm;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class StartupTest {
	@Test
	public void loadReadsSettingsAndRegions() throws Exception {
		Fixture.load("POLL WAIT TIME: 7", "OUTPUTSPOOL DIRECTORY:   out1  ",
			"OUTPUTSPOOL DIRECTORY: out2/", "INITIAL DATE: 202001010000", "LOG LEVEL: 3");
		assertEquals(7, Config.poll_wait_time);
		assertEquals("202001010000", Config.initial_date);
		assertEquals(3, Config.global_log);
		assertEquals(8, Config.retain_events);	// absent: the default
		assertEquals("[out1/, out2/]", Config.outputdirs.toString());
		assertTrue(new File("out1").isDirectory() && new File("catalog").isDirectory());
		assertTrue(Config.getRegions().isValidnetID("nc"));
		assertFalse(Config.getRegions().isValidnetID("zz"));

		// With the regions file gone, mivilor.Config.init reports false rather than throwing.
		Config.regionsFileName = "missing.xml";
		try {
			assertFalse(mivilor.Config.init(Config.getLogIt()));
		} finally {
			Config.regionsFileName = "regions.xml";
		}
	}
}
