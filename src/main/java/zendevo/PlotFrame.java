/*
 * Shows a window that plots live seismic samples received over a LISS connection, using sizes,
 * host and channel settings loaded from saved preferences. The constructor builds the menu, the
 * chart panel and a status line, then starts a SwingWorker that runs Transfer on a background
 * thread. Transfer opens a LISSsocket, polls its queue of raw records and parses each as MiniSeed.
 * It passes records whose channel and location match to the event dispatch thread, which adds them
 * to the TimeChartPlotter. The Setup menu writes new values into the text fields and sets volatile
 * flags that the worker loop checks to reconnect, while Exit saves preferences and ends the
 * process.
 */
package zendevo;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import seed.IllegalSeednameException;
import seed.MiniSeed;
import seed.SteimException;

/**
 * Main JFrame for the zendevo application that graphs ms data points received
 * over a LISS connection.
 * 
 *         current feature set:
 *         5 row time chart display
 *         Setup dialog for parameters
 *         Preference file for persistent setup
 */

class PlotFrame extends JFrame implements ActionListener, FocusListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Width in pixels of the empty border on every side of the graph panel.
	 */
	final static int GAP = 10;

	/**
	 * Preferences are loaded first because the window size, the text fields and the plotter are
	 * all built from them, and the worker is started last.
	 */
	public PlotFrame() {

		/************************************
		 * network connection parameters
		 */

		prefs = new preferences();

		// Set window title and size
		setTitle("Station Seismic Data LISS plotter");
		this.setPreferredSize(new Dimension(prefs.GetWidth(), prefs.GetHeight()));
		setBounds(prefs.GetOriginX(), prefs.GetOriginY(), prefs.GetWidth(), prefs.GetHeight());

		/*************************************
		 * Dialog box to find seedfile
		 */

		localSeedFileFrame = new JFileChooser();
		// Only the chooser's current directory is used; SavePrefs and the setup handler write it
		// back to the preferences.
		localSeedFileFrame.setCurrentDirectory(new File(prefs.GetLocalDir()));

		hostField = new JFormattedTextField();
		hostField.setValue(prefs.GetHostname());

		channelField = new JFormattedTextField();
		channelField.setValue(prefs.GetChannel());

		locationField = new JFormattedTextField();
		locationField.setValue(prefs.GetLocation());

		portField = new JFormattedTextField();
		// The port is kept as text and parsed with Integer.parseInt in Transfer, so non-numeric
		// text throws there.
		portField.setValue(Integer.toString(prefs.GetPort()));

		secondsDuration = prefs.GetSecondsDuration();

		useLowpass = prefs.GetUseLowpass();

		/**********************************
		 * Add main menu 
		 * 
		 *      File
		 *       - Setup
		 *       - Exit
		 */

		Container contentPane = getContentPane();
		// BoxLayout stacks the children top to bottom in the order they are added and ignores the
		// BorderLayout constraints, so the graph sits above the status field.
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS)); // Y_AXIS

		mainMenuBar = new JMenuBar();
		fileJMenu = new JMenu();
		exitJMenu = new JMenuItem();
		setupJMenu = new JMenuItem();

		mainMenuBar.setPreferredSize(new Dimension(166, 21));
		fileJMenu.setText(" File  ");
		setupJMenu.setText("Setup");
		// Both menu items report to actionPerformed, which tells them apart by event source.
		setupJMenu.addActionListener(this);
		fileJMenu.add(setupJMenu);
		exitJMenu.setText("Exit");
		exitJMenu.addActionListener(this);
		fileJMenu.add(exitJMenu);

		mainMenuBar.add(fileJMenu);
		setJMenuBar(mainMenuBar);

		/**************************************
		 * Panel for drawing LISS
		 */

		timeChartPlot = new TimeChartPlotter(5, secondsDuration, station, network, channelField.getText(), locationField.getText(), useLowpass); 

		// Station and network are still empty here; Transfer fills them in from the first matching
		// record.
		graphViewJPanel = timeChartPlot.createTimePanel();
		graphViewJPanel.setMinimumSize(new Dimension(600, 300));
		graphViewJPanel.setPreferredSize(new Dimension(prefs.GetWidth(), prefs.GetHeight()));
		graphViewJPanel.setBorder(new EmptyBorder(GAP, GAP, GAP, GAP));
		this.add(graphViewJPanel, BorderLayout.CENTER);

		/**************************************
		 * Add status text field at the bottom of the frame
		 */
		statusField = new JTextField();
		// Read-only, and both the worker thread and the event thread write status messages into
		// it.
		statusField.setEditable(false);
		statusField.setText("Initializing...");
		this.add(statusField, BorderLayout.SOUTH);

		// last statement - start execution
		transferTask = new TransferTask();
		// Must come last, because Transfer starts reading the text fields, the status field and
		// timeChartPlot as soon as the worker runs.
		transferTask.execute();

	}

	/***************************************
	 * Runs the LISS transfer loop off the event dispatch thread.
	 */

	class TransferTask extends SwingWorker<Object, Object> {

		/**
		 * Blocks for the whole life of the transfer loop and returns only when Transfer returns.
		 */
		public Object doInBackground() {
			Transfer();
			return null;
		}

		/**
		 * Runs on the event thread after Transfer has returned; resets the cursor and beeps to
		 * mark that plotting has stopped.
		 */
		public void done() {
			setCursor(null);
			Toolkit.getDefaultToolkit().beep();
		}
	}

	/* Connects to the LISS host and plots the matching records until cancelled.
		 * var input field	source
			host			from hostField.getText()
			port			from portField.getText()
			channel		    from channelField.getText()
			location		from locationField.getText()
			
			station			taken from the first matching seed record
			network			taken from the first matching seed record

	 */

	public void Transfer() {

		String hostname;
		int port;
		String channel;
		String location; 
		String id;

		hostname = hostField.getText();
		port = Integer.parseInt(portField.getText());
		channel = channelField.getText();
		location = locationField.getText();

		int iCount = 0;
		int iMatchCount = 0;

		OutputStream outfile = null;

		// A location of two spaces counts as blank, so the id is just the channel; for example,
		// location "00" with channel "BHZ" gives "00-BHZ".
		if (location.compareTo("  ") == 0)
			id = channel;
		else
			id = location + '-' + channel;

		// Each pass of this loop opens a new LISSsocket, so a dropped or reset connection is
		// retried until bCancel is set.
		while (!bCancel) {

			// Set by actionPerformed after a network change in Setup; the fields are read again
			// and the flag is cleared before reconnecting.
			if (bResetConnection) {
				hostname = hostField.getText();
				port = Integer.parseInt(portField.getText());
				channel = channelField.getText();
				location = locationField.getText();

				iMatchCount = 0;

				if (location.compareTo("  ") == 0)
					id = channel;
				else
					id = location + '-' + channel;

				bResetConnection = false;
			}

			statusField.setText("Connecting to host " + hostname + ":" + port + "\n");
			LISSsocket getSeedThread = new LISSsocket(hostname, port, id, outfile);
			// Counted per connection, so the status line shows matches for the current socket
			// only.
			iMatchCount = 0;
			getSeedThread.start();

			// give the socket a chance to start...
			try {
				// A fixed two-second wait stands in for a handshake before IsConnected is checked.
				Thread.sleep(2000);
			} catch (InterruptedException e2) {
				statusField.setText("Error Transfer(): Sleep failed waiting for connection");
				return;
			}

			// read and process data
			if (getSeedThread.IsConnected()) {
				statusField.setText("Connected to host " + hostname + ":" + port + "\n");

				// Pads or cuts the channel to 3 characters and the location to 2, e.g. "BHZ" and
				// "00" give "BHZ00", and "BH" with "" gives "BH" followed by three spaces.
				wantCCCLL = String.format("%-3.3s%-2.2s", channelField.getText(), locationField.getText());

				SeedRawRecord head;

				// The socket thread fills this queue, and this loop is its only consumer.
				BlockingQueue<SeedRawRecord> queue = getSeedThread.GetQueue();

				// Runs until the socket thread reports it is done or dies, so a cancel request
				// only ends the loop once that thread finishes.
				while (!getSeedThread.Done() && getSeedThread.isAlive()) {
					// The GetCancel check asks the socket to stop once rather than on every pass
					// while it shuts down.
					if (bCancel || bResetConnection) {
						if (!getSeedThread.GetCancel()) {
							statusField.setText("Closing network connection");
							getSeedThread.SetCancel(true);
						}

					} else {
						/* read with a one second timeout */
						try {
							// The one-second timeout makes the loop re-check the flags at least
							// once a second even when no data arrives.
							head = queue.poll(1000, TimeUnit.MILLISECONDS);
						} catch (InterruptedException e1) {
							statusField.setText("Error removing record from read queue");
							e1.printStackTrace();
							continue;
						}

						if (head == null) continue;

						// The flags are checked again because they may have changed during the
						// poll; in that case the record is dropped.
						if (bCancel || bResetConnection) {
							if (!getSeedThread.GetCancel()) {
								statusField.setText("Closing network connection");
								getSeedThread.SetCancel(true);
							}

						} else {
							iCount++;
							int iSeedCount = getSeedThread.GetRecordCount();

							try {
								// Stored in a field rather than a local so the Runnable below can
								// read it; invokeAndWait keeps the next record from overwriting it
								// before it is plotted.
								seedRecord = new MiniSeed(head.GetRecord());
							} catch (IllegalSeednameException e) {
								statusField.setText("Error in seed record, skipping");
								continue;
							}

							// Characters from index 7 of the seed name are compared
							// case-insensitively with wantCCCLL, and records with no samples are
							// skipped.
							String newCCCLL = seedRecord.getSeedName().substring(7);
							if (wantCCCLL.compareToIgnoreCase(newCCCLL) == 0 &&
									seedRecord.getNsamp() > 0) {
								iMatchCount++;

								/********************
								 * Hand the record to the AWT event thread
								 ********************/

								try {
									// Chart updates run on the event dispatch thread, and the
									// worker waits for each one, so records are plotted in arrival
									// order.
									EventQueue.invokeAndWait(new Runnable() {
										public void run() {
											int[] newData;

											/* get data as decompressed data array */

											try {
												// A Steim decompression failure ends the whole
												// program rather than skipping the record.
												newData = seedRecord.decomp();
											} catch (SteimException e) {
												newData = null;
												statusField.setText("Steim Exception raised, aborting");
												System.err.println("Steim Exception raised.");
												e.printStackTrace();
												System.exit(1);
											}

											// Empty at start and after a Setup display or network
											// change; the network comes from the first 2
											// characters of the seed name and the station from the
											// next 5, trimmed.
											if (station.length() == 0 || network.length() == 0) {
												network = seedRecord.getSeedName().substring(0, 2);
												station = seedRecord.getSeedName().substring(2, 7).trim();
												timeChartPlot.SetTitle(station, network, channelField.getText(), locationField.getText());
											}

											timeChartPlot.AddNewData(newData,
													seedRecord.getRate(),
													seedRecord.getGregorianCalendar()
											);
										}
									});

								} catch (InterruptedException e) {
									e.printStackTrace();
									System.exit(1);

								} catch (InvocationTargetException e) {
									e.printStackTrace();
									System.exit(1);
								}
							}
							// Shows matched records against the socket's total record count.
							if (iSeedCount > 0) statusField.setText("Records " + iMatchCount + "/" + iSeedCount);

						}
					}

				}

				// Pauses five seconds before the outer loop opens a new connection.
				statusField.setText("Disconnected after " + getSeedThread.GetRecordCount() + " records");
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e2) {
					statusField.setText("Error Transfer(): Sleep failed waiting for SeedThread\n");
					return;
				}

			} else {

				// For an unknown host, nothing is retried until Setup sets bResetConnection; the
				// five-second sleep below still follows.
				if (getSeedThread.IsBadHost()) {

					statusField.setText( "Unknown host " + hostname + ":" + port + "\n");

					// wait for reset
					while (!bResetConnection) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e2) {
							statusField.setText("Error Transfer(): Sleep failed waiting for connection");
							break;
						}
					}

				} else {
					statusField.setText("Failed connection " + hostname + ":" + port + "\n");
				}

				try {
					Thread.sleep(5000);
				} catch (InterruptedException e2) {
					statusField.setText("Error Transfer(): Sleep failed waiting for connection");
					// Leaving the outer loop ends Transfer, after which done() runs.
					break;
				}

			}

		} // while !bCancel

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The command string is used only when the source is neither menu item.
		String command = e.getActionCommand();
		Object source = e.getSource();

		if (source == exitJMenu) {
			SavePrefs();

		} else if (source == setupJMenu) {
			// The dialog is seeded from the saved preferences, not from the current field values.
			setup dialog = new setup(this, prefs.GetHostname(), prefs.GetPort(), prefs.GetChannel(), prefs.GetLocation(), prefs.GetSecondsDuration(), prefs.GetUseLowpass());

			dialog.setVisible(true);

			// Putting the new host and port into the fields and raising the flag makes Transfer
			// close the current socket and reconnect with them.
			if (dialog.GetNetChange()) {
				hostField.setValue(dialog.GetHostname());
				portField.setValue(Integer.toString(dialog.GetPort()));

				bResetConnection = true;
			}

			// Any change is written to the preferences file at once, not only on exit.
			if (dialog.GetDisplayChange() || dialog.GetSmallChange() || dialog.GetNetChange()) {
				channelField.setValue(dialog.GetChannel());
				locationField.setValue(dialog.GetLocation());
				secondsDuration = dialog.GetSecondsDuration();
				useLowpass = dialog.GetUseLowpass();

				prefs.SetUseLowpass(useLowpass);
				prefs.SetLocalDir(localSeedFileFrame.getCurrentDirectory().getAbsolutePath());
				prefs.SetHostname(hostField.getText());
				prefs.SetPort(Integer.valueOf(portField.getText()));
				prefs.SetChannel(channelField.getText());
				prefs.SetLocation(locationField.getText());
				prefs.SetSecondsDuration(secondsDuration);
				prefs.SavePreferences();

				// Rebuilding the plotter discards all plotted data; clearing station and network
				// lets Transfer set them from the next matching record, and wantCCCLL is refreshed
				// so filtering switches at once.
				if (dialog.GetDisplayChange() || dialog.GetNetChange()) {
					station = "";
					network = "";
					wantCCCLL = String.format("%-3.3s%-2.2s", channelField.getText(), locationField.getText());

					// The current size is reused so rebuilding the panel does not snap the window
					// back to its saved size.
					Dimension rememberSize = this.getSize();

					remove(graphViewJPanel);

					timeChartPlot = new TimeChartPlotter(5, secondsDuration, station, network, channelField.getText(), locationField.getText(), useLowpass); 

					graphViewJPanel = timeChartPlot.createTimePanel();
					graphViewJPanel.setMinimumSize(new Dimension(600, 300));
					graphViewJPanel.setPreferredSize(rememberSize);
					graphViewJPanel.setBorder(new EmptyBorder(GAP, GAP, GAP, GAP));

					/* move statusField out of the way*/
					this.remove(statusField);

					// add the graph view in the center of the window
					this.add(graphViewJPanel, BorderLayout.CENTER);

					// shove the statusField back down to the bottom but don't affect the graph size
					this.add(statusField, BorderLayout.SOUTH);

					setPreferredSize(rememberSize);
					// pack lays out the new panel at the remembered preferred size.
					pack();

					this.repaint();
				}

				if (dialog.GetSmallChange()) {
					// The lowpass flag and time span are applied to the existing plotter so its
					// data is kept; for example, 5400 seconds gives (5400+3599)/3600 = 2 hours.
					timeChartPlot.SetUseLowpass(useLowpass);
					// Rounds up to whole hours, as the plotter constructor does.
					timeChartPlot.SetTimeSpanHours((secondsDuration + 3599) / 3600);
				}

			}

		} else if (command.compareTo("Exit") == 0) {
			SavePrefs();

		} else {
			System.err.println("Unmanaged actionPerformed " + command);
		}

	}

	@Override
	public void focusGained(FocusEvent e) {
	}

	@Override
	public void focusLost(FocusEvent e) {
	}

	/**
	 * Saves the text fields, settings and window position and size, sets bCancel, then ends the
	 * process with System.exit, so it never returns.
	 */
	public void SavePrefs() {

		System.err.println("DEBUG SavePrefs entered, window: " + getX() + "," + getY() + "; " + getWidth() + "," + getHeight());

		prefs.SetUseLowpass(useLowpass);
		prefs.SetLocalDir(localSeedFileFrame.getCurrentDirectory().getAbsolutePath());
		prefs.SetHostname(hostField.getText());
		// Integer.valueOf throws if the port field holds non-numeric text.
		prefs.SetPort(Integer.valueOf(portField.getText()));
		prefs.SetChannel(channelField.getText());
		prefs.SetLocation(locationField.getText());
		prefs.SetSecondsDuration(secondsDuration);
		prefs.SetOriginX(getX());
		prefs.SetOriginY(getY());
		prefs.SetHeight(getHeight());
		prefs.SetWidth(getWidth());
		prefs.SavePreferences();

		bCancel = true;
		System.exit(0);
	}

	/**
	 * Written on the event thread inside the plotting Runnable and read there as well.
	 */
	private String station = "";
	private String network = "";

	private preferences prefs;

	private boolean useLowpass;

	private int secondsDuration;

	private JFormattedTextField channelField;
	private JFormattedTextField locationField;
	private JFormattedTextField hostField;
	private JFormattedTextField portField;

	private JFileChooser localSeedFileFrame;

	private JMenuBar mainMenuBar;
	private JMenu fileJMenu;
	private JMenuItem exitJMenu;
	private JMenuItem setupJMenu;

	private JPanel graphViewJPanel;
	private TimeChartPlotter timeChartPlot;

	private JTextField statusField;

	/**
	 * Volatile because the event thread rewrites it in actionPerformed while the worker thread
	 * also sets it.
	 */
	private volatile String wantCCCLL;

	/**
	 * Both flags are set on the event thread and polled by the worker loop, so they are volatile.
	 */
	private volatile boolean bCancel = false;
	private volatile boolean bResetConnection = false;

	private TransferTask transferTask;

	/**
	 * Shared between the worker thread, which parses into it, and the event-thread Runnable, which
	 * decompresses and plots it.
	 */
	private MiniSeed seedRecord;

}
