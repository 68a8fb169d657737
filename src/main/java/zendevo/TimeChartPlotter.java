package zendevo;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;

/**
 * <code>
 * TimeChartPlotter.java: class plots time series data of an N row chart.
 * Calls to AddNewData add the next array of data to the first series starting
 * at the record start time and move the time axis to the newest sample.
 * </code>
 */

public class TimeChartPlotter extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * <code>
	 * TimeChartPlotter: constructor. parameters for time series chart.
	 * </code>
	 * 
	 * @param rowCount           - number of series in the chart
	 * @param timeSpanSeconds    - number of seconds displayed, rounded up to whole hours
	 * @param newStation         - string station name
	 * @param newNetwork         - string network that station resides
	 * @param newChannel         - string channel code
	 * @param newLocation        - string location code
	 * @param newUseLowpass      - boolean New data is low passed filter if true
	 */

	public TimeChartPlotter(int rowCount, int timeSpanSeconds, String newStation, String newNetwork, String newChannel, String newLocation, boolean newUseLowpass) {
		iRowCount = rowCount;
		// Rounds up to whole hours: 5400 s gives 2, 3600 s gives 1 and 0 gives 0.
		iTimeSpanHours = (timeSpanSeconds + 3599) / 3600;

		station = newStation;
		network = newNetwork;
		channel = newChannel;
		location = newLocation;
		useLowpass = newUseLowpass;
		
		//***************** variable per-pixel display test **********************
		iSum = 0;
		iSumCount = 0;
		tLastSum = null;
		//***************** variable per-pixel display test **********************

		// all times are handled in GMT
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Creates the dataset with one empty series per row.
	 * 
	 * @return The dataset.
	 */
	private XYDataset createDataset() 
	{
		// These start and end times are replaced by createChartTime, which createTimePanel runs
		// next.
		Calendar cal = Calendar.getInstance(timeZone);
		
		cal.add(Calendar.HOUR, -iTimeSpanHours+1);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		tPlotStartHour = cal.getTime();
		
		cal.add(Calendar.HOUR, iTimeSpanHours);
		tPlotEndHour = cal.getTime();
		
		SeriesID = 0;
		dataset = new TimeSeriesCollection(timeZone);
			
		seriesMap = new HashMap<Integer, TimeSeries>();

		// Creates one empty series per row, keyed 0 to rowCount-1. SeriesID ends equal to the row
		// count and sets how many series createChartTime styles.
		for (int i = 1; i <= iRowCount; i++) 
		{
			TimeSeries series = new TimeSeries("Row" + i, Millisecond.class);
			dataset.addSeries(series);
			seriesMap.put(SeriesID++, series);
		}
		return dataset;
	}

	/**
	 * Creates current time coordinate chart for the time panel 
	 * 
	 * @param dataset The dataset.
	 * 
	 * @return The chart.
	 */
	private JFreeChart createChartTime(XYDataset dataset) {

		chart = ChartFactory.createTimeSeriesChart(
				station + " " + network + " " + location + "/" + channel,
				"UTC Time", 
				"Response", 
				dataset, 
				false, 
				true,
				false 
		);

		chart.setBackgroundPaint(Color.white);

		XYPlot plot = chart.getXYPlot();
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
		for (int i = 0; i < SeriesID; i++) {
			renderer.setSeriesLinesVisible(i, true);
			renderer.setSeriesShapesVisible(i, false);
		}

		plot.setRenderer(renderer);

		NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
		rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

		date_axis = (DateAxis) plot.getDomainAxis();
		date_axis.setDateFormatOverride(new SimpleDateFormat("HHmm"));

		Calendar cal = Calendar.getInstance(timeZone); // GMT time
		
		// The start is now minus the span, moved on to the next 10-minute mark. At 14:37 with 2
		// hours the axis runs from 12:40 to 14:40.
		cal.add(Calendar.HOUR, -iTimeSpanHours);
		// move the minutes on to the next 10 minute mark
		cal.set(Calendar.MINUTE, (cal.get(Calendar.MINUTE) / 10) * 10);
		cal.add(Calendar.MINUTE, 10);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		tPlotStartHour = cal.getTime();

		cal.add(Calendar.HOUR, iTimeSpanHours);
		tPlotEndHour = cal.getTime();

		System.err.println("Start Date " + tPlotStartHour + ", End Date " + tPlotEndHour);
	
		date_axis.setRange(tPlotStartHour, tPlotEndHour);

		//***************** variable per-pixel display test **********************
		iSum = 0;
		iSumCount = 0;
		tLastSum = null;
		//***************** variable per-pixel display test **********************
		
		return chart;

	}

	/**
	 * Creates a panel for time changing values.
	 * 
	 * @return The panel.
	 */
	public JPanel createTimePanel() {
		JFreeChart chart = createChartTime(createDataset());
		return new EHChartPanel(chart);
	}

	/**
	 * Creates a panel for time changing values with existing data.
	 * 
	 * @return The panel.
	 */
	public JPanel recreateTimePanel() {
		// Keeps the existing dataset, so plotted points survive, but the averaging state is reset.
		JFreeChart chart = createChartTime(dataset);
		return new EHChartPanel(chart);
	}

	/**
	 * Updates the class variables for new station,network,channel and location
	 * and udates the chart accordingly.
	 */
	public void SetTitle(String newStation,
			String newNetwork,
			String newChannel,
			String newLocation) {
		station = newStation;
		network = newNetwork;
		channel = newChannel;
		location = newLocation;

		// chart is set by createTimePanel, which must have run first.
		chart.setTitle(station + " " + network + " " + location + "/" + channel);

	}

	public void SetUseLowpass(boolean newUseLowpass) {
		useLowpass = newUseLowpass;
	}

	public void SetTimeSpanHours(int newTimeSpanHours) {
		// Takes effect on the next AddNewData, which derives the points per block and the window
		// length from it.
		iTimeSpanHours = newTimeSpanHours;
	}

	/**
	 * Appends to series 0 only. The caller's tStartTime is changed: its zone is set to GMT and it
	 * is advanced one sample period per sample.
	 */
	public void AddNewData(
			int[] newData,
			double dRate,
			GregorianCalendar tStartTime ) 
	{

		TimeSeries series = dataset.getSeries(0);
		
		tStartTime.setTimeZone(timeZone);

		if (newData.length > 0) 
		{
			System.err.println("Time " + tStartTime.getTime()
					+ "; Start " + tPlotStartHour
					+ "; Data " + newData[0]
							+ "; Count "  + series.getItemCount()
					);			
		}
		
		//***************** variable per-pixel display test **********************
		
		if (tLastSum == null)
		{
			// A block left unfinished at the end of an array carries over into the next call. The
			// sums are reset only before the first array.
			iSum = 0;
			iSumCount = 0;
		}
		else if (tStartTime.getTimeInMillis() - tLastSum.getTimeInMillis() > 10000) 
		{
			/* longer than 10 seconds since last sum added: break the line with a null point */
			double gap = (tStartTime.getTimeInMillis() - tLastSum.getTimeInMillis())/1000;
			System.err.println("DEBUG gap " + gap + " sec in data starting at: " + tLastSum.getTime());
			
			// A null value breaks the line across the gap. It is placed where the next sample of
			// the previous array would have fallen.
			series.addOrUpdate(new Millisecond(tLastSum.getTime(), timeZone), null);
			
		}

		/* point tLastSum at start of this data array */

		tLastSum = new GregorianCalendar( tStartTime.get(Calendar.YEAR), 
				tStartTime.get(Calendar.MONTH),
				tStartTime.get(Calendar.DATE),
				tStartTime.get(Calendar.HOUR_OF_DAY),
				tStartTime.get(Calendar.MINUTE)		);
	
		// Together with the field constructor above, this copies tStartTime to the millisecond.
		// That constructor uses the default zone, which this class's constructor sets to GMT.
		tLastSum.add(Calendar.MILLISECOND, tStartTime.get(Calendar.SECOND)*1000 + tStartTime.get(Calendar.MILLISECOND));
		
		// This is the number of samples averaged into one plotted point. Rate times hours keeps
		// about 3600 points per span: 40 sps over 2 hours gives 80 samples per point, or 7200
		// seconds times 40 divided by 80. A product below 1 is raised to 1.
		iCountsPer = (int)(dRate * iTimeSpanHours);
		if (iCountsPer < 1) 
			iCountsPer = 1;

		// Caps the series at 5400 points, which is 1.5 spans at 3600 points per span, after which
		// the oldest points are dropped. A cap already set to 200 is left alone.
		if (series.getMaximumItemCount() != 200)
			series.setMaximumItemCount(5400);

		for (int i = 0; i < newData.length; i++) 
		{
			// The sample period is truncated to whole milliseconds: 40 sps gives 25 ms and 3 sps
			// gives 333 ms. dRate must be above zero.
			tStartTime.add(Calendar.MILLISECOND,  (int)(1000/dRate));
			
			iSumCount += 1;
			iSum += newData[i];
			if (iSumCount >= iCountsPer) 
			{
				// The integrator follows the block values, moving by filter/dRate of the
				// difference per point (0.00005 at 40 sps). Subtracting it removes the slow
				// offset. Without lowpass the integrator stays 0 and values are plotted as they
				// are.
				if (useLowpass) integrator += ((double) iSum / iSumCount - integrator) * filter/dRate;
				else integrator = 0; 

				// Each point is stamped with the time of newData[i], the last sample in its block.
				// bSubSample, which this class never changes from true, plots that sample instead
				// of the block mean.
				if (bSubSample)
					series.addOrUpdate(new Millisecond(tLastSum.getTime(), timeZone), newData[i] - integrator);
				else
					series.addOrUpdate(new Millisecond(tLastSum.getTime(), timeZone), (double) iSum / iSumCount - integrator);

				iSumCount = 0;
				iSum = 0;
			}

			tLastSum.add(Calendar.MILLISECOND,  (int)(1000/dRate));
		}

		/**************************************************************
		 * Update the plot display with latest end time
		 */

		tPlotEndHour = tStartTime.getTime();

		// The visible window ends one sample period after the last sample and reaches back
		// iTimeSpanHours.
		GregorianCalendar cal = new GregorianCalendar( tStartTime.get(Calendar.YEAR), 
												tStartTime.get(Calendar.MONTH),
												tStartTime.get(Calendar.DATE),
												tStartTime.get(Calendar.HOUR_OF_DAY),
												tStartTime.get(Calendar.MINUTE)		);
		
		cal.add(Calendar.MILLISECOND, tStartTime.get(Calendar.SECOND)*1000+tStartTime.get(Calendar.MILLISECOND));

		cal.add(Calendar.HOUR, -iTimeSpanHours);
		tPlotStartHour = cal.getTime();

		date_axis.setRange(tPlotStartHour, tPlotEndHour);
		chart.setTitle(station + " " + network + " " + location + "/" + channel + "  " + tPlotEndHour.toString());

		if (series.getItemCount() > 0)
		{
			System.err.println("Oldest:" + series.getTimePeriod(0).getStart() + " .. newest [" + series.getItemCount() + "]: " + series.getTimePeriod(series.getItemCount()-1).getStart());
		}		
	}

	/************************************ Variables ********************/

	private boolean bSubSample = true;
	
	private Integer SeriesID = 0;
	private TimeSeriesCollection dataset;
	private HashMap<Integer, TimeSeries> seriesMap; 

	private JFreeChart chart;

	private String station;
	private String network;
	private String channel;
	private String location;
	private boolean useLowpass;

	private TimeZone timeZone = TimeZone.getTimeZone("GMT");
	private DateAxis date_axis;
	
	private int iRowCount;
	private int iTimeSpanHours;

	private Date tPlotStartHour;
	private Date tPlotEndHour;
	
	private double filter = 0.002;
	private double integrator = 0; 

	private int iSum = 0;
	private int iSumCount = 0;
	private int iCountsPer;
	private GregorianCalendar tLastSum;
}
