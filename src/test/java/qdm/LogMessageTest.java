/*
 * Tests LogMessage: lines above the log level are dropped, messages are cut to a fixed length, and
 * a log directory that appears later starts receiving lines.
 */
package qdm;

import static org.junit.Assert.*;

import org.junit.Test;

public class LogMessageTest {
	@Test
	public void fileGetsLinesUpToTheLogLevelCutTo70() throws Exception {
		Fixture.load();
		LogMessage log = new LogMessage(true);
		String line = "0123456789012345678901234567890123456789012345678901234567890123456789";
		log.write(2, false, "shown " + line);
		log.write(3, false, "hidden");
		log.close();
		String[] lines = Fixture.read(log.file.getPath()).split("\n");
		assertEquals(1, lines.length);
		// "shown " plus 70 digits keeps its first 70 characters: the 6 of the prefix and 64
		// digits.
		assertTrue(lines[0].endsWith(": shown " + line.substring(0, 64)));

		// A log directory that is missing at first: writes go nowhere until it exists.
		Config.logdir = "later/";
		try {
			log = new LogMessage(true);
			log.write(1, false, "lost");
			new java.io.File("later").mkdir();
			log.write(1, false, "kept");
			log.close();
			assertTrue(Fixture.read(log.file.getPath()).endsWith(": kept\n"));
		} finally {
			Config.logdir = "logdir/";
			Fixture.delete(new java.io.File("later"));
		}
	}
}
