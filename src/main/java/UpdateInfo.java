/**
 * Where a newer version of the application is offered.
 */
public final class UpdateInfo {
	/**
	 * Null until something assigns it; this class never does.
	 */
	public static String updateUrl;
}
