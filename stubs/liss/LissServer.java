/*
 * Stand-in for a LISS server (Live Internet Seismic Server), for trying zendevo where no real
 * one can be reached. It listens on the loopback address at the port given and sends each
 * client the 512-byte records of the miniSEED files given, one a second as a live server
 * would, then closes that connection. Nothing is read from the client.
 *
 * usage: LissServer port file.mseed [file.mseed ...]
 */
package liss;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LissServer {

	static final int RECORD_SIZE = 512;
	static final long DELAY_MS = 1000;

	public static void main(String[] args) throws IOException {
		List<byte[]> records = records(Arrays.copyOfRange(args, 1, args.length));
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.err.println("LISS stand-in serving " + records.size() + " records on " + server.getLocalSocketAddress());
		serve(server, records);
	}

	/** The 512-byte records of the files, in order. */
	public static List<byte[]> records(String[] files) throws IOException {
		List<byte[]> records = new ArrayList<byte[]>();
		for (String file : files) {
			byte[] data = Files.readAllBytes(Paths.get(file));
			for (int offset = 0; offset + RECORD_SIZE <= data.length; offset += RECORD_SIZE)
				records.add(Arrays.copyOfRange(data, offset, offset + RECORD_SIZE));
		}
		return records;
	}

	/** Accepts clients until the server socket is closed. */
	public static void serve(ServerSocket server, List<byte[]> records) throws IOException {
		while (true) {
			Socket client = server.accept();
			new Thread(() -> send(client, records)).start();
		}
	}

	private static void send(Socket client, List<byte[]> records) {
		try (Socket socket = client) {
			OutputStream out = socket.getOutputStream();
			for (byte[] record : records) {
				out.write(record);
				out.flush();
				Thread.sleep(DELAY_MS);
			}
		} catch (IOException | InterruptedException e) {
			System.err.println("LISS stand-in: client dropped: " + e.getMessage());
		}
	}
}
