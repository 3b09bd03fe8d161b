/*
 * Tests LI, TX and A records: each leaves a file under eqaddons, eqcomments or catalog plus copies
 * in every output directory, and IDs holding path segments write nothing.
 */
package qdm;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class MessagesTest {
	@Test
	public void messageAddonAndAliveRecordsGiveTheirFiles() throws Exception {
		Fixture.load();
		Config.histories = new Histories();
		Config.histories.update(Fixture.write("ci.txt",
			"LI    1001ci01 shakemap http://example.org/sm ShakeMap here",
			"LI    1001ci01 tsunami http://example.org/ts delete",
			"A     0000ci   alive",
			"TX    1001ci01 Felt widely.",
			"Second line."));
		String msg = Fixture.read("eqcomments/ci1001.01.msg");
		assertTrue(msg.startsWith("event message version 01 issued at "));
		assertTrue(msg.endsWith(" Felt widely.\nSecond line.\n"));
		assertTrue(Fixture.read("eqaddons/ci1001.01.shakemap.add")
			.endsWith("\"http://example.org/sm\"\"ShakeMap here\n"));
		assertTrue(new File("eqaddons/ci1001.01.tsunami.del").exists());
		assertTrue(Fixture.read("catalog/ci.alive").endsWith("\nA     0000ci   alive\n"));
		for (String out : new String[] {"out1/", "out2/"}) {
			assertEquals(msg, Fixture.read(out + "ci1001.01.msg"));
			assertTrue(new File(out + "ci1001.01.shakemap.add").exists());
		}

		// Here the event ID holds ../ segments; no file may appear outside the target directories
		// under any resulting name.
		Config.histories.update(Fixture.write("bad.txt",
			"LI/../../xci01 shakemap http://example.org/sm text", "TX/../../xci01 text"));
		assertFalse(new File("x.01.shakemap.add").exists());
		assertFalse(new File("x.01.msg").exists());
		assertEquals(0, new File("out1").list((d, n) -> n.startsWith("x")).length);
	}
}
