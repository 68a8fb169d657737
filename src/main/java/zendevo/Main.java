package zendevo;

import java.awt.EventQueue;

import javax.swing.JFrame;

/**
 * Starts zendevo: opens the main PlotFrame on the event dispatch thread.
 */

public class Main {

	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				PlotFrame frame = new PlotFrame();
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.setVisible(true);
			}
		});
	}
}
