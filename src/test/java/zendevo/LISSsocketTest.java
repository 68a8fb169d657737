/*
 * Runs LISSsocket against a host name that cannot resolve and against a loopback ServerSocket
 * acting as the LISS peer, then checks its status flags, its queue, its record count and the
 * outfile copy. Each test waits on join with a time limit, so a thread that hangs fails the test
 * instead of blocking it.
 */
package zendevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LISSsocketTest {

	@Test
	public void unknownHostIsReported() throws Exception {
		// Names under .invalid never resolve, so creating the Socket throws UnknownHostException
		// before the thread connects.
		LISSsocket liss = new LISSsocket("no-such-host.invalid", 4000, "00-BHZ", null);
		liss.start();
		liss.join(10000);
		assertTrue(liss.IsBadHost());
		assertFalse(liss.IsConnected());
		assertTrue(liss.Done());
	}

	@Test
	public void recordSentInPiecesIsQueuedWholeAndWrittenToOutfile() throws Exception {
		byte[] record = new byte[LISSsocket.RECORD_SIZE];
		for (int i = 0; i < record.length; i++) record[i] = (byte) i;
		ByteArrayOutputStream outfile = new ByteArrayOutputStream();

		// Port 0 takes any free port, and the loopback bind keeps the peer local.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			LISSsocket liss = new LISSsocket("localhost", server.getLocalPort(), "00-BHZ", outfile);
			liss.start();
			try (Socket client = server.accept()) {
				OutputStream out = client.getOutputStream();
				// The record arrives as 100 bytes, a pause, then the other 412, so the thread must
				// build one record out of partial reads; closing the client then ends the stream
				// and the thread.
				out.write(record, 0, 100);
				out.flush();
				Thread.sleep(300);
				out.write(record, 100, record.length - 100);
			}
			assertArrayEquals(record, liss.GetQueue().poll(5, TimeUnit.SECONDS).GetRecord());
			liss.join(5000);
			assertTrue(liss.Done());
			assertEquals(1, liss.GetRecordCount());
			assertArrayEquals(record, outfile.toByteArray());
		}
	}

	@Test
	public void cancelEndsTheThreadWhileNoDataArrives() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			LISSsocket liss = new LISSsocket("localhost", server.getLocalPort(), "00-BHZ", null);
			liss.start();
			try (Socket silent = server.accept()) {
				while (!liss.IsConnected()) Thread.sleep(10);
				// The wait above makes the cancel land inside the read loop, and the 3-second join
				// allows for the 1-second read timeout.
				liss.SetCancel(true);
				liss.join(3000);
				assertFalse(liss.isAlive());
				assertTrue(liss.Done());
			}
		}
	}
}
