/*
 * Stand-in for the outside seismology library's seed.SteimException: thrown when a record's
 * samples cannot be decompressed.
 */
package seed;

public class SteimException extends Exception {

	private static final long serialVersionUID = 1L;

	public SteimException(String message) {
		super(message);
	}
}
