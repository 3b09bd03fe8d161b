package mivilor;

/**
 * All logging goes through one class that implements this interface.
 */
public interface LogIt {
	/**
	 * Log s at the given level, echoing it to the console when asked.
	 */
	void write(int level, boolean console, String s);
}
