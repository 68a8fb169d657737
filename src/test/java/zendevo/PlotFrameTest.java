/*
 * Drives the whole program through Main and the Swing components it builds, with a LissServer on a
 * loopback port sending the records of a sample miniSEED file. Each test points user.home at a
 * fresh temporary folder and saves preferences there before start, so the frame opens with a known
 * host, port, channel and bounds. Status text, chart title and plotted series are read back by
 * searching the frame's component tree, and waitFor polls until a condition holds or 30 seconds
 * pass. The Exit test runs the program in a child JVM and then reads the preferences it saved.
 */
package zendevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JMenu;
import javax.swing.JTextField;

import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import liss.LissServer;

/** The program's jobs, run as a user runs them (needs a display: Xvfb). */
public class PlotFrameTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	private ServerSocket server;
	private PlotFrame frame;

	@Before
	public void startLissServer() throws Exception {
		// This must come before any preferences object is made, since each one takes its file path
		// from user.home when built.
		System.setProperty("user.home", home.getRoot().getPath());
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		List<byte[]> records = LissServer.records(new String[] { "src/test/resources/sample.mseed" });
		// serve loops until stop closes the socket, which makes accept throw; that exception is
		// the normal end, and the daemon flag keeps the thread from holding the JVM open.
		Thread serving = new Thread(() -> {
			try {
				LissServer.serve(server, records);
			} catch (Exception closed) {
			}
		});
		serving.setDaemon(true);
		serving.start();
	}

	@After
	public void stop() throws Exception {
		server.close();
		// invokeAndWait makes sure the frame is gone before the next test starts.
		if (frame != null) EventQueue.invokeAndWait(() -> frame.dispose());
	}

	private void savePrefs(int port, String channel) {
		preferences prefs = new preferences();
		prefs.SetHostname("localhost");
		prefs.SetPort(port);
		prefs.SetChannel(channel);
		prefs.SetLocation("00");
		prefs.SetOriginX(40);
		prefs.SetOriginY(50);
		prefs.SetWidth(700);
		prefs.SetHeight(450);
		prefs.SavePreferences();
	}

	private PlotFrame startProgram() throws Exception {
		// Frame.getFrames still returns frames that earlier tests made, so the snapshot lets only
		// the new PlotFrame be picked.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		Main.main(new String[0]);
		waitFor(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> f instanceof PlotFrame && !before.contains(f) && f.isVisible()));
		return (PlotFrame) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof PlotFrame && !before.contains(f)).findFirst().get();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			// The assertion fails with the message timed out once 30 seconds have passed without
			// the condition holding.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Depth-first search in component order that returns the first match, or null if the tree
	 * holds none.
	 */
	private static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) return type.cast(c);
			if (c instanceof Container) {
				T inner = find((Container) c, type);
				if (inner != null) return inner;
			}
		}
		return null;
	}

	private String status() {
		// This takes the status field to be the first JTextField in the content pane.
		return find(frame.getContentPane(), JTextField.class).getText();
	}

	private EHChartPanel chart() {
		return find(frame.getContentPane(), EHChartPanel.class);
	}

	private TimeSeries plotted() {
		return ((TimeSeriesCollection) chart().getChart().getXYPlot().getDataset()).getSeries(0);
	}

	@Test
	public void startOpensTheSavedWindowAndConnects() throws Exception {
		// The port is bound and released at once, so nothing listens there and the connection is
		// sure to fail.
		int closedPort;
		try (ServerSocket free = new ServerSocket(0)) {
			closedPort = free.getLocalPort();
		}
		savePrefs(closedPort, "BHN");
		frame = startProgram();

		assertEquals("Station Seismic Data LISS plotter", frame.getTitle());
		// The bounds must equal the saved OriginX, OriginY, Width and Height.
		assertEquals(new Rectangle(40, 50, 700, 450), frame.getBounds());
		JMenu file = frame.getJMenuBar().getMenu(0);
		assertEquals("Setup", file.getItem(0).getText());
		assertEquals("Exit", file.getItem(1).getText());
		assertTrue(chart().getChart().getTitle().getText().endsWith("00/BHN"));
		waitFor(() -> status().startsWith("Connecting to host localhost:" + closedPort));
		waitFor(() -> status().startsWith("Failed connection localhost:" + closedPort));
	}

	@Test
	public void livePlotDrawsTheMatchingChannelAndReconnects() throws Exception {
		savePrefs(server.getLocalPort(), "BHZ");
		frame = startProgram();

		waitFor(() -> status().equals("Records 3/6"));
		String title = chart().getChart().getTitle().getText();
		assertTrue(title, title.startsWith("ZDV XX 00/BHZ  Wed Dec 16 12:00:47"));
		TimeSeries series = plotted();
		// 1915 BHZ samples at 40 sps, 40 samples a point; the BHN records lie near -2000
		assertEquals(47, series.getItemCount());
		for (int i = 0; i < series.getItemCount(); i++)
			assertTrue(series.getValue(i).doubleValue() > 4000);

		// the server closes after its last record; the next connection counts afresh
		waitFor(() -> status().equals("Disconnected after 6 records"));
		waitFor(() -> status().equals("Records 3/6"));
	}

	@Test
	public void setupWithNewChannelAndSpanStartsANewChartAndSavesIt() throws Exception {
		savePrefs(server.getLocalPort(), "BHZ");
		frame = startProgram();
		EHChartPanel oldChart = chart();
		// Waiting here makes the Setup run while the first connection is under way.
		waitFor(() -> status().startsWith("Connecting to host"));

		// invokeLater is needed because the click opens a modal dialog that holds the event task
		// until it closes; invokeAndWait would leave this thread waiting, unable to press OK.
		EventQueue.invokeLater(() -> frame.getJMenuBar().getMenu(0).getItem(0).doClick());
		waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof setup && w.isVisible()));
		setup dialog = (setup) Arrays.stream(Window.getWindows()).filter(w -> w instanceof setup && w.isVisible()).findFirst().get();
		assertEquals("BHZ", dialog.channelField.getText());
		// The edits and the OK click run as one task on the event dispatch thread, and OK disposes
		// the dialog, ending its modal wait.
		EventQueue.invokeAndWait(() -> {
			dialog.channelField.setText("BHN");
			dialog.secondsField.setValue(1800);
			dialog.okButton.doClick();
		});

		// An identity check: a different EHChartPanel shows that the frame built a new chart.
		waitFor(() -> chart() != oldChart);
		assertEquals("BHN", new preferences().GetChannel());
		waitFor(() -> status().equals("Records 3/6"));
		assertTrue(chart().getChart().getTitle().getText().startsWith("ZDV XX 00/BHN"));
		assertTrue(plotted().getValue(0).doubleValue() < -1000);
		assertEquals(3600000, chart().getChart().getXYPlot().getDomainAxis().getRange().getLength(), 0);
		// A new preferences object rereads the file, so this shows the frame saved the new span.
		assertEquals(1800, new preferences().GetSecondsDuration());
	}

	/** Exit ends the process, so it runs in a JVM of its own: see main below. */
	@Test
	public void exitSavesTheWindowPlaceAndSizeAndEnds() throws Exception {
		savePrefs(server.getLocalPort(), "BHZ");
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// The child gets the same java binary and classpath and runs PlotFrameTest.main, and
		// user.home points it at this test's folder so both read and write one preferences file.
		Process program = new ProcessBuilder(java, "-Duser.home=" + home.getRoot().getPath(),
				"-cp", System.getProperty("java.class.path"), PlotFrameTest.class.getName())
				.redirectErrorStream(true).redirectOutput(new File(home.getRoot(), "exit.log")).start();
		assertTrue(program.waitFor(60, TimeUnit.SECONDS));
		// main ends with System.exit(3), so an exit value of 0 shows that the Exit item ended the
		// process first.
		assertEquals(0, program.exitValue());

		preferences saved = new preferences();
		assertEquals(60, saved.GetOriginX());
		assertEquals(70, saved.GetOriginY());
		assertEquals(640, saved.GetWidth());
		assertEquals(420, saved.GetHeight());
		assertEquals("BHZ", saved.GetChannel());
	}

	/** The program moved and resized by its user, then File > Exit. */
	public static void main(String[] args) throws Exception {
		// A one-element array lets the lambdas below set and read the frame.
		PlotFrame[] frame = new PlotFrame[1];
		EventQueue.invokeAndWait(() -> {
			frame[0] = new PlotFrame();
			frame[0].setVisible(true);
		});
		// the X server answers each show and move in its own time
		Thread.sleep(1000);
		// These bounds are the values the parent test expects to find saved.
		EventQueue.invokeAndWait(() -> frame[0].setBounds(60, 70, 640, 420));
		Thread.sleep(1000);
		EventQueue.invokeAndWait(() -> frame[0].getJMenuBar().getMenu(0).getItem(1).doClick());
		// Reached only if Exit did not end the process; status 3 then fails the parent's exit
		// value check.
		System.exit(3);
	}
}
