package zendevo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Thread that connects to a LISS server and reads the 512-byte miniSEED records it pushes into
 * a queue. Nothing is sent to the server. An outfile, where given, receives the raw records too.
 */

public class LISSsocket extends Thread {

	final static int RECORD_SIZE = 512;

	public LISSsocket(String newHostname, int newPort, String id, OutputStream newOutfile) {
		super(id);
		hostname = newHostname;
		port = newPort;
		outfile = newOutfile;
	}

	public void run() {
		try (Socket socket = new Socket(hostname, port)) {
			bConnected = true;
			// reads time out each second so that a cancel is seen while no data arrives
			socket.setSoTimeout(1000);
			InputStream in = socket.getInputStream();
			byte[] buf = new byte[RECORD_SIZE];
			int iFilled = 0;

			while (!bCancel) {
				int iRead;
				try {
					iRead = in.read(buf, iFilled, RECORD_SIZE - iFilled);
				} catch (SocketTimeoutException e) {
					continue;
				}
				if (iRead < 0) break;

				iFilled += iRead;
				if (iFilled == RECORD_SIZE) {
					if (outfile != null) outfile.write(buf);
					// counted before it is queued, so the reader never sees more records than the count
					iRecordCount++;
					queue.add(new SeedRawRecord(buf));
					buf = new byte[RECORD_SIZE];
					iFilled = 0;
				}
			}
		} catch (UnknownHostException e) {
			bBadHost = true;
		} catch (IOException e) {
			System.err.println("LISS connection " + hostname + ":" + port + ": " + e.getMessage());
		}
		bDone = true;
	}

	public BlockingQueue<SeedRawRecord> GetQueue() {
		return queue;
	}

	public int GetRecordCount() {
		return iRecordCount;
	}

	public boolean IsConnected() {
		return bConnected;
	}

	public boolean IsBadHost() {
		return bBadHost;
	}

	public boolean Done() {
		return bDone;
	}

	public void SetCancel(boolean newCancel) {
		bCancel = newCancel;
	}

	public boolean GetCancel() {
		return bCancel;
	}

	private final String hostname;
	private final int port;
	private final OutputStream outfile;

	private final BlockingQueue<SeedRawRecord> queue = new LinkedBlockingQueue<SeedRawRecord>();

	private volatile int iRecordCount = 0;
	private volatile boolean bConnected = false;
	private volatile boolean bBadHost = false;
	private volatile boolean bDone = false;
	private volatile boolean bCancel = false;
}
