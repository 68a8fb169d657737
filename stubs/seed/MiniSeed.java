/*
 * Stand-in for the outside seismology library's seed.MiniSeed record, with only the members
 * zendevo calls. Parsing and Steim1/Steim2 decoding are handed on to seisFile.
 */
package seed;

import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import edu.iris.dmc.seedcodec.CodecException;
import edu.sc.seis.seisFile.mseed.DataHeader;
import edu.sc.seis.seisFile.mseed.DataRecord;
import edu.sc.seis.seisFile.mseed.SeedFormatException;
import edu.sc.seis.seisFile.mseed.SeedRecord;

public class MiniSeed {

	private final DataRecord record;

	public MiniSeed(byte[] buf) throws IllegalSeednameException {
		SeedRecord seedRecord;
		try {
			seedRecord = SeedRecord.read(buf);
		} catch (IOException | SeedFormatException e) {
			throw new IllegalSeednameException("not a miniSEED record: " + e.getMessage());
		}
		if (!(seedRecord instanceof DataRecord))
			throw new IllegalSeednameException("not a miniSEED data record");
		record = (DataRecord) seedRecord;
	}

	/** Network (2), station (5), channel (3) and location (2), each space-padded. */
	public String getSeedName() {
		DataHeader header = record.getHeader();
		return String.format("%-2.2s%-5.5s%-3.3s%-2.2s", header.getNetworkCode().trim(),
				header.getStationIdentifier().trim(), header.getChannelIdentifier().trim(),
				header.getLocationIdentifier().trim());
	}

	public int getNsamp() {
		return record.getHeader().getNumSamples();
	}

	/** Samples per second. */
	public double getRate() {
		return record.getSampleRate();
	}

	/** Time of the first sample, in a new calendar on each call. */
	public GregorianCalendar getGregorianCalendar() {
		GregorianCalendar start = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		start.setTimeInMillis(record.getStartBtime().toInstant().toEpochMilli());
		return start;
	}

	public int[] decomp() throws SteimException {
		try {
			return record.decompress().getAsInt();
		} catch (SeedFormatException | CodecException e) {
			throw new SteimException(e.getMessage());
		}
	}
}
