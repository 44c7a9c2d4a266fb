/*
 * Stand-in for the licence service that update() asks before it takes any key. The service
 * cannot be had here, so this stand-in always refuses.
 */
package unnamed;

public class License {
	public static boolean isLicensed() {
		return false;
	}
}
