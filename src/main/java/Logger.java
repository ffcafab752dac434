/**
 * Prints the application's log lines; errors go to the error stream.
 */
public final class Logger {
	/**
	 * One line per call, to System.err when error is set, else to System.out.
	 */
	public static void log(String message, boolean error) {
		(error ? System.err : System.out).println(message);
	}
}
