/*
 * Stand-in for the outside seismology library's seed.IllegalSeednameException: thrown when a
 * buffer does not hold a miniSEED data record.
 */
package seed;

public class IllegalSeednameException extends Exception {

	private static final long serialVersionUID = 1L;

	public IllegalSeednameException(String message) {
		super(message);
	}
}
