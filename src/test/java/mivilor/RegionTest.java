/*
 * Tests Region's reading of a point file and its point-in-polygon test, and ParseXML.getFilename
 * on four small documents.
 */
package mivilor;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

public class RegionTest {
	@Before
	public void quietLog() {
		Config.setLogIt((level, console, s) -> {});
	}

	@Test
	public void inpolyCountsInsideAndEdgesButNotOutside() throws Exception {
		// A 10 by 10 square, then a blank line and a stray point that must not join the polygon.
		Files.write(new File("square.txt").toPath(), "0.0 0.0\n0.0 10.0\n10.0 10.0\n10.0 0.0\n\n20.0 20.0\n".getBytes());
		Region square = new Region("ci", "sq", "", "square.txt");
		assertEquals(4, square.size());	// the blank line ends the list
		assertTrue(square.inpoly(new Point(5, 5)));
		assertTrue(square.inpoly(new Point(10, 5)));	// on an edge
		assertTrue(square.inpoly(new Point(0, 0)));	// a vertex
		assertFalse(square.inpoly(new Point(15, 5)));
		assertFalse(square.inpoly(new Point(10, 11)));	// on the edge's line, past its end
		// A file name of DEFAULT gives a region that holds the point (-170, 80), far from any
		// square.
		assertTrue(new Region("us", "all", "", "DEFAULT").inpoly(new Point(-170, 80)));
	}

	@Test
	public void getFilenameReadsTheFileElement() throws Exception {
		// A file element with a name gives that name; one without the attribute, or no file
		// element at all, gives null; a document left unclosed gives the empty string.
		assertEquals("a.xml", filename("<?xml version=\"1.0\"?><x><file name=\"a.xml\"/></x>"));
		assertNull(filename("<?xml version=\"1.0\"?><x><file/></x>"));
		assertNull(filename("<?xml version=\"1.0\"?><x/>"));
		assertEquals("", filename("<?xml version=\"1.0\"?><x>"));
	}

	static String filename(String xml) throws Exception {
		File file = new File("parse.xml");
		Files.write(file.toPath(), xml.getBytes());
		return new ParseXML(file).getFilename();
	}
}
