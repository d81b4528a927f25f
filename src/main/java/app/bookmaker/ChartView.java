/*
 * Draws a tappable chart of integer series on a canvas, in one of three modes that a click cycles
 * through: the last 1000 history values, the last 7 history values, or a bar chart of points.
 * onDraw computes the plot rectangle once, draws the frame and hands it to drawHistory or
 * drawPoints. Both use animProgress to scale values up from zero on successive frames. onDraw
 * keeps invalidating until the animation completes, and onClick resets it to zero.
 */
package app.bookmaker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ChartView extends View implements View.OnClickListener {
	
	/**
	 * Clicks move through the modes in declared order and wrap from showPoints back to
	 * showValueAll.
	 */
	enum ChartMode {
		showValueAll,
		showValue7Days,
		showPoints
	}
	
	public ChartView(Context context, ArrayList<Integer> value_data, 
			ArrayList<String> value_labels, ArrayList<Integer> points, ArrayList<String> point_labels,
			int threshold, String label) {
		super(context);
		setOnClickListener(this);
		setClickable(true);			
		setMinimumHeight(200);
		
		values = value_data;
		labels = value_labels;
		this.points = points;
		pointLabels = point_labels;
		this.threshold = threshold;	
		this.label = label;	
		
		displayMode = ChartMode.showValueAll;

		paints = new Paint[2];

		paints[0] = new Paint();
		paints[0].setAntiAlias(true);
		paints[0].setStyle(Paint.Style.FILL);
		paints[0].setColor(0xff46893c);

		paints[1] = new Paint();
		paints[1].setAntiAlias(true);
		paints[1].setStyle(Paint.Style.FILL);
		paints[1].setColor(0xffdd6262);

		plotArea = null;
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(0.f);
		linePaint.setTextSize(22.f);
	}

	/**
	 * Picks the paint index: 0 when value is at or above threshold, 1 when below. For example,
	 * threshold 100 and value 100 gives 0.
	 */
	private int colorIndex(int threshold, int value) {
		int colorIdx = 1; // 1 below
		if(value>=threshold) {
			colorIdx = 0; // 0 equal or above
		}
		return colorIdx;
	}
	
	private void drawFrame(Canvas canvas, RectF area) {
		canvas.drawRect(area, linePaint);		
	}
	
	/**
	 * Draws one bar per point from a shared baseline, writes each point's number above or below
	 * its bar, then writes the point labels under the plot.
	 */
	private void drawPoints(Canvas canvas, RectF area) {
		int minPoints = 100;
		int maxPoints = 0;
		
		for(int i=0; i<points.size(); i++) {
			if(points.get(i)<minPoints) {
				minPoints = points.get(i);
			}
			if(points.get(i)>maxPoints) {
				maxPoints = points.get(i);
			}
		}
		// Headroom of 3 is added above the largest point, and the range always includes zero and
		// at least one unit below the maximum. Example: points [3, -2, 5] give max 8 and min -2, a
		// range of 10.
		int max = maxPoints + 3;
		int min = minPoints;
		if(maxPoints - 1 < min) {
			min = maxPoints - 1;
		}
		if(min>0) {
			min = 0;
		}
				
		// At least 10 slots are laid out, so a few points do not stretch across the whole width.
		float numItems = Math.max(10, points.size());
		float width = area.right - area.left;
		float height = area.bottom - area.top;
		float barSpacing = width / numItems;		
		
		float valueScale = height / (max - min);
		
		float bx = area.left+barSpacing/2.f;
		// The baseline sits -min units above the bottom edge. With min -2 it lies 2*valueScale
		// above area.bottom.
		float by = (float)(area.bottom+min*valueScale);
		
		float scaleFactor = 0.f;
		// Scaling follows the square root of progress out of 20, so bars grow quickly at first and
		// reach full height when animProgress hits 20.
		if(animProgress>0.) {
			scaleFactor = (float)(valueScale*Math.sqrt(animProgress/20.f));
		}
		canvas.drawLine(area.left, by, area.right, by, linePaint);
		for(int i=0; i<points.size(); i++) {
			// Negative points hang from the baseline downwards in the second paint. Other points
			// rise from the baseline in the first paint.
			if(points.get(i)<0) {
				canvas.drawRect(bx+(i*barSpacing)-4.f, by, 
						bx+(i*barSpacing)+4.f, area.bottom-points.get(i)*scaleFactor+min*scaleFactor, paints[1]);
			}
			else {
				canvas.drawRect(bx+(i*barSpacing)-4.f, area.bottom-points.get(i)*scaleFactor+min*scaleFactor, 
						bx+(i*barSpacing)+4.f, by, paints[0]);
			}
		}
		for(int i=0; i<points.size(); i++) {
			// shift the text left by its approximate width
			int txtShift = 
					("" + (points.get(i))).length()*5;
			if(points.get(i)<0) {				
				canvas.drawText("" + points.get(i), 
						bx+(i*barSpacing)-txtShift, 
						by-10, linePaint);	
			}
			else {
				canvas.drawText("" + points.get(i), 
						bx+(i*barSpacing)-txtShift, 
						area.bottom-points.get(i)*scaleFactor+min*scaleFactor-8, linePaint);	
			}

		}
		// Past 20 labels only every second one is written, so neighbouring labels do not overlap.
		if(pointLabels.size()>20) {
			for(int i=0; i<pointLabels.size(); i+=2) {
				int txtShift = 
						("" + pointLabels.get(i)).length()*4;
				canvas.drawText("" + pointLabels.get(i), bx+(i*barSpacing)-txtShift, area.bottom+22.f, linePaint);
			}			
		}
		else {
			for(int i=0; i<pointLabels.size(); i++) {
				int txtShift = 
						("" + pointLabels.get(i)).length()*4;
				canvas.drawText("" + pointLabels.get(i),
						bx+(i*barSpacing)-txtShift, area.bottom+22.f, linePaint);			
			}
		}
	}
	
	/**
	 * Plots the last numItems values as a polyline with dots, vertical value texts and labels.
	 * numItems of 1000 covers the whole list for up to 1000 values.
	 */
	private void drawHistory(Canvas canvas, RectF area, int numItems) {
		int maxValue = 0;
		int offset = 20;
		int dayOffset = 0;			
		int i = 0;
		int historyItems = Math.min(values.size(), numItems);
		int historyStart = Math.max(0, values.size()-numItems);		
		
		int stepWidth = 0;
		// Longer ranges show a dot, value and label only every stepWidth items, starting at
		// dayOffset. Example: 50 items show items 5, 10, 15 and so on.
		if(historyItems>100) {
			stepWidth = 30;
			dayOffset = 30;
		}
		else if(historyItems>20) {
			stepWidth = 5;
			dayOffset = 5;					
		}
		else if(historyItems>10) {
			stepWidth = 2;
			dayOffset = 2;
		}
		else {
			stepWidth = 1;
			dayOffset = 0;
		}
		// Only exactly 365 items get a 20 px side margin and start at item 34. Every other count
		// uses no margin.
		if(historyItems == 365) {
			dayOffset = 34;
		}
		else {
			offset = 0;
		}
		int minValue = 90000000;
		for(i=historyStart; i<historyStart+historyItems; i++) {
			if(values.get(i)<minValue) {
				minValue = values.get(i);
			}
			if(values.get(i)>maxValue) {
				maxValue = values.get(i);
			}			
		}
		
		// widen the value range to 1 mio if the values lie close together
		if((maxValue-100000) < minValue) {
			// A narrow range is stretched. Values 500000 to 550000 meet the test (450000 <
			// 500000), so minValue becomes -500000 and the line sits high in the area.
			minValue = maxValue - 1000000;
		}
		
		float height = area.bottom - area.top;
		float valueScale = height / (maxValue-minValue);
		// At least 5 slots are used, so a 7-day view with 3 values still leaves gaps between
		// points.
		float numItemsFloat = Math.max(5, historyItems);
		float width = area.right - area.left - offset - offset;
		float barSpacing = width / numItemsFloat;
		float bx = area.left+barSpacing/2.f;
		float by = area.bottom;
		
		float scaleFactor = 0.f;
		if(animProgress>0.) {
			scaleFactor = (float)(valueScale*Math.pow(animProgress/20.f, 0.5));
		}		
		// Dots are coloured by their own value against threshold, with the same stride and start
		// as the labels.
		for(i=historyStart+dayOffset; i<historyStart+historyItems; i+=stepWidth) {
			int color = colorIndex(threshold, values.get(i));
			canvas.drawCircle(bx+((i-historyStart)*barSpacing), by-values.get(i)*scaleFactor+minValue*scaleFactor, 5.f, paints[color]);
		}
		
		// Each segment joins every pair of neighbouring values, stride or not, and takes the
		// colour of its left end.
		for(i=historyStart; i<historyStart+historyItems-1; i++) {
			int color = colorIndex(threshold, values.get(i));			
			canvas.drawLine(bx+((i-historyStart)*barSpacing), by-values.get(i)*scaleFactor+minValue*scaleFactor, 
							bx+((i-historyStart+1)*barSpacing), by-values.get(i+1)*scaleFactor+minValue*scaleFactor, paints[color]);
		}
		
		// display values rotated along a vertical path
		for(i=historyStart+dayOffset; i<historyStart+historyItems; i+=stepWidth) 
		{
			// The text start is pushed down by about its length (12 px per character) so the
			// rotated text ends near its dot. Min keeps it at least 4 px above the bottom.
			int txtShift = (numberFormat.format(values.get(i))).length()*12;
			Path path = new Path();
			float px = bx+((i-historyStart)*barSpacing);
			float py = (float)(Math.min(area.bottom-4.f,  by - values.get(i)*scaleFactor+(float)minValue*scaleFactor + (float)txtShift));

			path.moveTo(px, py);
			path.lineTo(px, area.top);
			// The path runs upward from the dot, so the number is drawn rotated along it, with a
			// 25 px vertical offset from the path.
			canvas.drawTextOnPath(numberFormat.format(values.get(i)), path, 0, 25, linePaint);
		}		
		
		for(i=historyStart+dayOffset; i<historyStart+historyItems; i+=stepWidth) {
			int txtShift = 
					("" + labels.get(i)).length()*2;
			canvas.drawText("" + labels.get(i), bx+((i-historyStart)*barSpacing)-txtShift, by+22.f, linePaint);	
		}			
		// A caption with the threshold appears under the labels only for a positive threshold.
		if(threshold>0) {
			canvas.drawText(label + ": " + numberFormat.format(threshold), area.left+2, by+48.f, linePaint);	
		}
	}
	
	@Override
	public void onClick(View v) {
		// Resetting progress restarts the grow-in animation for the new mode.
		animProgress = 0f;		
		if(displayMode == ChartMode.showValueAll) {
			displayMode = ChartMode.showValue7Days;
		}
		else if(displayMode == ChartMode.showValue7Days) {
			displayMode = ChartMode.showPoints;
		}
		else if(displayMode == ChartMode.showPoints) {
			displayMode = ChartMode.showValueAll;
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xffe2f1e0);
		
		// The plot rectangle comes from the view size at the first draw and is reused afterwards.
		// It leaves 50 px at the bottom for labels and captions.
		if(plotArea == null) {
			plotArea = new RectF(5.f, 5.f, getWidth() - 10.f, getHeight() - 50.f);	
		}		
		drawFrame(canvas, plotArea);
		switch(displayMode) {
			case showValueAll:
				drawHistory(canvas, plotArea, 1000);
				break;
			case showValue7Days:
				drawHistory(canvas, plotArea, 7);
				break;
			case showPoints:
				drawPoints(canvas, plotArea);
				break;
		}
		
		// Each frame adds 2. The frames drawn at 0, 2 … 20 call invalidate, so 11 frames run, and
		// the 22 is then clamped back to 20 without redrawing.
		animProgress += 2;
		if(animProgress > 20) {
			animProgress = 20;
		}
		else {
			invalidate();
		}
	}
	
	private static final DecimalFormat numberFormat = new DecimalFormat(",##0");
	
	private final Paint[] paints;
	private final Paint linePaint;
	private RectF plotArea;
	private ChartMode displayMode;
	private int threshold;
	private String label;
	
	/**
	 * Runs from 0 to 20. Both draw methods turn it into the current value scale.
	 */
	private float animProgress = 0.f;
	private ArrayList<Integer> values = null;
	private ArrayList<String> labels = null;
	private ArrayList<Integer> points = null;
	private ArrayList<String> pointLabels = null;
}
