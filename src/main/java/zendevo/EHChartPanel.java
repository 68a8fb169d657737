package zendevo;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

/**
 * The panel that shows a TimeChartPlotter chart.
 */

public class EHChartPanel extends ChartPanel {

	private static final long serialVersionUID = 1L;

	public EHChartPanel(JFreeChart chart) {
		super(chart);
	}
}
