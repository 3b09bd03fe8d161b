package qdm;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * Lays out a working directory as the daemon finds it: QDM.config, regions.xml (ci and nc over
 * California, us over Nevada) and no directories yet; then loads the settings.
 */
class Fixture {
	/**
	 * regionid equals netid. ci and nc share the 36.5 latitude border, and nc and us the -119
	 * longitude border.
	 */
	static final String REGIONS = "<?xml version=\"1.0\"?>\n<regions><file name=\"regions.xml\"/>\n"
		+ region("ci", 32, 36.5, -121, -114) + region("nc", 36.5, 42, -125, -119)
		+ region("us", 36.5, 42, -119, -114) + "</regions>\n";

	static String region(String net, double lat0, double lat1, double lon0, double lon1) {
		// Corners in order lat0/lon0, lat1/lon0, lat1/lon1, lat0/lon1 trace a rectangle.
		return "<region netid=\"" + net + "\" regionid=\"" + net + "\">"
			+ coordinate(lat0, lon0) + coordinate(lat1, lon0) + coordinate(lat1, lon1)
			+ coordinate(lat0, lon1) + "</region>\n";
	}

	static String coordinate(double lat, double lon) {
		return "<coordinate latitude=\"" + lat + "\" longitude=\"" + lon + "\"/>";
	}

	/** Clean working directory, the given settings, loaded. */
	static void load(String... settings) throws IOException {
		// Removes what earlier tests left, so each test starts from the empty layout.
		for (String dir : new String[] {"polldir", "out1", "out2", "oldinput", "catalog", "logdir",
				"tempdir", "eqcomments", "eqaddons"})
			delete(new File(dir));
		write("regions.xml", REGIONS);
		write("QDM.config", String.join("\n", settings) + "\n");
		// A fresh Config replaces the static one, so no setting carries over from the last test.
		Config.config = new Config();
		Config.config.load(true);
	}

	/** The standard settings: two output directories. */
	static void load() throws IOException {
		load("POLL WAIT TIME: 1", "OUTPUTSPOOL DIRECTORY: out1", "OUTPUTSPOOL DIRECTORY: out2/",
			"INITIAL DATE: 202001010000", "LOG LEVEL: 2");
	}

	static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null) for (File c : files) delete(c);
		f.delete();
	}

	/** An 80-column E record with a valid checksum. */
	static String e(String id, String net, String ver, String date, double lat, double lon, int mag) {
		// Coordinates are in ten-thousandths: 34.05 gives 340500 and -118.15 gives -1181500.
		// Magnitude is in tenths, so 42 is 4.2.
		String s = String.format("E %8s%s%s%s%7d%8d 100%02d", id, net, ver, date,
			Math.round(lat * 10000), Math.round(lon * 10000), mag);
		// Padded to 80 columns before the checksum is computed.
		EQ eq = new EQ(String.format("%-80s", s));
		eq.newCkSum();
		return eq.getData();
	}

	/** The origin time field of an event the given minutes ago, seconds 5.3. */
	static String ago(int minutes) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmm");
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		// "053" is 5.3 seconds in tenths, as EQx.getDateTime reads it.
		return f.format(new Date(System.currentTimeMillis() - minutes * 60000L)) + "053";
	}

	static String write(String name, String... lines) throws IOException {
		// ISO_8859_1 on both write and read keeps one byte per character.
		Files.write(new File(name).toPath(), Arrays.asList(lines), StandardCharsets.ISO_8859_1);
		return name;
	}

	static String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(name).toPath()), StandardCharsets.ISO_8859_1);
	}
}
