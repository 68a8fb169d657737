package zendevo;

/**
 * One raw 512-byte miniSEED record as read from the LISS connection.
 */

public class SeedRawRecord {

	public SeedRawRecord(byte[] newRecord) {
		record = newRecord;
	}

	public byte[] GetRecord() {
		return record;
	}

	private final byte[] record;
}
