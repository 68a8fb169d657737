/*
 * Feeds TimeChartPlotter arrays of constant samples with set start times and reads back the series
 * of its chart. The checks cover how many samples go into a point, when a gap adds an empty point,
 * and what the lowpass option does to a steady input.
 */
package zendevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.jfree.chart.ChartPanel;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.Test;

public class TimeChartPlotterTest {

	private TimeSeries series;

	private TimeChartPlotter plotter(int timeSpanSeconds, boolean useLowpass) {
		TimeChartPlotter plotter = new TimeChartPlotter(5, timeSpanSeconds, "", "", "BHZ", "00", useLowpass);
		ChartPanel panel = (ChartPanel) plotter.createTimePanel();
		series = ((TimeSeriesCollection) panel.getChart().getXYPlot().getDataset()).getSeries(0);
		return plotter;
	}

	/**
	 * A GMT calendar the given number of seconds after a fixed base time.
	 */
	private static GregorianCalendar at(int second) {
		GregorianCalendar time = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		time.setTimeInMillis(1797422400000L + second * 1000L);
		return time;
	}

	private static int[] samples(int count, int value) {
		int[] data = new int[count];
		Arrays.fill(data, value);
		return data;
	}

	@Test
	public void pointAveragesRateTimesSpanHoursSamples() {
		// 5400 s rounds up to 2 hours: 40 sps gives 80 samples a point
		plotter(5400, false).AddNewData(samples(800, 7), 40.0, at(0));
		// 800 samples at 80 a point give 10 points, and the average of a constant 7 is 7.0.
		assertEquals(10, series.getItemCount());
		assertEquals(7.0, series.getValue(0).doubleValue(), 0.0);
	}

	@Test
	public void gapOverTenSecondsBreaksTheLine() {
		TimeChartPlotter plotter = plotter(3600, false);
		plotter.AddNewData(samples(5, 1), 1.0, at(0));
		plotter.AddNewData(samples(5, 1), 1.0, at(15));
		// At 1 sample a second the first block covers seconds 0 to 4, so the block at 15 starts 10
		// seconds after the first would end; no break is added, and the count is 5 plus 5.
		assertEquals(10, series.getItemCount());

		plotter.AddNewData(samples(5, 1), 1.0, at(31));
		// The third block starts 11 seconds after the second would end, at 20, so one null point
		// is added: 10 plus 1 plus 5 gives 16, with the null at index 10.
		assertEquals(16, series.getItemCount());
		assertNull(series.getValue(10));
	}

	@Test
	public void lowpassRemovesTheOffset() {
		TimeChartPlotter plain = plotter(3600, false);
		plain.AddNewData(samples(2, 1000), 1.0, at(0));
		// Without lowpass the value passes through unchanged.
		assertEquals(1000.0, series.getValue(1).doubleValue(), 0.0);

		TimeChartPlotter lowpass = plotter(3600, true);
		lowpass.AddNewData(samples(2000, 1000), 1.0, at(0));
		assertEquals(998.0, series.getValue(0).doubleValue(), 1e-9);
		// With lowpass a steady 1000 gives 998 for the first value and 1000 times 0.998 to the
		// power 2000, about 18, for the last, so the output falls toward zero.
		assertEquals(1000.0 * Math.pow(0.998, 2000), series.getValue(1999).doubleValue(), 1e-6);
	}
}
