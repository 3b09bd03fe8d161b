import qdm.Config;
import qdm.Watch;

import mivilor.LogIt;

/** 
	This is the Main program for the alternative code system.
	It initializes the configuration and the central logging system.

	@see Watch
*/
public class qdm_2 extends Thread {

public qdm_2() {
}

/**
Hand over to the configuration module, then hand the baton over to
the polling daemon.
*/
public static void main( String argv[] ) {		
	try {
		Config.config = new Config();
		// load ends the process itself if the mivilor setup fails.
		if (!Config.config.load(true)) {
			System.out.println("Exiting");
			return;
		}
		System.out.println("Returned from Config.");

		LogIt logIt = Config.getLogIt();

		// Some logging help for the hearties who read log files.
		logIt.write(0, true, "QDM Merge " + Config.VERSION);
		logIt.write(0, true, "(c) Copyright USGS, 2002.");
		logIt.write(0, true, "Starting up system");
		// Twenty pauses of TENTH_SEC_WAIT, one dot each.
		wait_a_while();

		// Watch takes over from here.
		new Watch();
	} catch (Exception e) {
		// Any exception ends main after being reported.
		Config.error("Error returned to top level (GEN): " + e.getClass() 
			+ ": " + e.getMessage());
	} 
}

private static void wait_a_while() {
	for (int i = 0; i < 20; ++i) {
		Config.mySleep(Config.TENTH_SEC_WAIT);
		System.out.print(".");
	}
	System.out.println();
}
}
