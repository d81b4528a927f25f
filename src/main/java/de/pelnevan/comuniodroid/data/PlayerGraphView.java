/*
 * Custom view that draws a player's history as one of three charts and switches between them on
 * each tap: a line chart of all values, a line chart of the last seven values, and a bar chart of
 * point scores. onDraw computes the plot rectangle once, draws the border and hands the rectangle
 * to drawValueChart or drawPointsChart according to viewMode. It then keeps invalidating itself
 * while animationProgress climbs from 0 to 20, which the chart methods turn into a growing
 * vertical scale. Values at or above limit are drawn green and those below it red; point bars are
 * green at zero or above and red below zero.
 */
package de.pelnevan.comuniodroid.data;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class PlayerGraphView extends View implements View.OnClickListener
{
    /**
     * Formats values with grouping separators, for example 1500000 as 1,500,000 in an English
     * locale.
     */
    private static final DecimalFormat valueFormat = new DecimalFormat(",##0");
    /**
     * Runs from 0 to 20. The chart methods map it to the factor sqrt(progress/20), so bars and
     * lines grow from the baseline to full height over 11 frames.
     */
    private float animationProgress = 0.0f;
    /**
     * Built on the first onDraw from the view size and reused afterwards. The 50 pixels left below
     * it hold the axis labels and the limit caption.
     */
    private RectF plotRect;
    private final Paint linePaint;
    private final Paint[] fillPaints;
    private GraphMode viewMode;
    /**
     * Threshold that sets each value's green or red colour; when positive it is also shown in the
     * caption under the plot.
     */
    private int limit = 1500000;
    private String dateLabel = "01.02.";
    private ArrayList<Integer> values = null;
    private ArrayList<String> labels = null;
    private ArrayList<Integer> pointValues = null;
    private ArrayList<Integer> pointLabels = null;

    enum GraphMode
    {
        showValueAll,
        showValue7Days,
        showPoints;
    }

    /**
     * Leaves viewMode and the data lists null, so onDraw paints only the background and border,
     * and onClick leaves a null mode unchanged.
     */
    public PlayerGraphView(final Context context)
    {
        super(context);

        setOnClickListener(this);
        setClickable(true);

        setMinimumHeight(200);

        fillPaints = new Paint[2];
        fillPaints[0] = new Paint();
        fillPaints[0].setAntiAlias(true);
        fillPaints[0].setStyle(Paint.Style.FILL);
        fillPaints[0].setColor(0xff46893c);
        fillPaints[1] = new Paint();
        fillPaints[1].setAntiAlias(true);
        fillPaints[1].setStyle(Paint.Style.FILL);
        fillPaints[1].setColor(0xffdd6262);
        plotRect = null;

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(0);
        linePaint.setTextSize(22);
    }

    /**
     * Keeps the given lists and starts in the all-values chart. labels must be at least as long as
     * values, because drawValueChart reads labels.get(i) for the same indexes it labels.
     */
    public PlayerGraphView(final Context context,
                           final ArrayList<Integer> values,
                           final ArrayList<String> labels,
                           final ArrayList<Integer> points,
                           final ArrayList<Integer> pointLabels,
                           final int limit,
                           final String dateLabel)
    {
        super(context);

        setOnClickListener(this);
        setClickable(true);

        setMinimumHeight(200);

        this.values = values;
        this.labels = labels;
        this.pointValues = points;
        this.pointLabels = pointLabels;
        this.limit = limit;
        this.dateLabel = dateLabel;

        viewMode = GraphMode.showValueAll;
        fillPaints = new Paint[2];
        fillPaints[0] = new Paint();
        fillPaints[0].setAntiAlias(true);
        fillPaints[0].setStyle(Paint.Style.FILL);
        fillPaints[0].setColor(0xff46893c);
        fillPaints[1] = new Paint();
        fillPaints[1].setAntiAlias(true);
        fillPaints[1].setStyle(Paint.Style.FILL);
        fillPaints[1].setColor(0xffdd6262);
        plotRect = null;

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(0);
        linePaint.setTextSize(22);
    }

    /**
     * Returns 0 (green) when outValue is at least inValue and 1 (red) otherwise; for example,
     * colorIndex(1500000, 1200000) is 1.
     */
    private int colorIndex(final int inValue, final int outValue)
    {
        if (outValue >= inValue)
            return 0;
        else
            return 1;
    }

    private void drawBorder(Canvas canvas, RectF targetRect)
    {
        canvas.drawRect(targetRect, linePaint);
    }

    /**
     * Draws one bar per point value from a zero line, writes each value above its bar (or just
     * above the zero line when the value is negative), and prints the point labels under the plot.
     */
    private void drawPointsChart(Canvas canvas, RectF targetRect)
    {
        int max = 0;
        int min = 100;

        for (int i = 0; i < this.pointValues.size(); i++)
        {
            if (this.pointValues.get(i) < min) min = this.pointValues.get(i);
            if (this.pointValues.get(i) > max) max = this.pointValues.get(i);
        }

        // Pads the top by 3 and forces min to at most max-4 and at most 0, so the range is never
        // below 4 and zero stays in view. For example, points 2, 8, 5 give max 11 and min 0, while
        // -3, 6 give max 9 and min -3.
        max += 3;
        min = (max - 4) < min ? max - 4 : min;

        min = min > 0 ? 0 : min;

        float width = targetRect.right - targetRect.left;
        float height = targetRect.bottom - targetRect.top;
        // Uses at least ten slots, so a few bars do not stretch across the whole width.
        float scaleX = width / Math.max(10, this.pointValues.size());
        float scaleY = height / (max - min);
        float offsetX = targetRect.left + scaleX / 2.0f;
        // Y position of the zero line: the bottom raised by -min units, so min -3 puts it three
        // units above the bottom.
        float offsetY = targetRect.bottom + (min * scaleY);

        float prog = 0.0f;
        // prog reaches scaleY when animationProgress is 20. Bar ends use bottom - (v - min) *
        // prog, which at full progress lands v units from the zero line.
        if (animationProgress > 0.0f)
            prog = (float)(scaleY * Math.sqrt((animationProgress / 20)));

        canvas.drawLine(targetRect.left, offsetY, targetRect.right, offsetY, linePaint);

        for (int i = 0; i < pointValues.size(); i++)
        {
            // For a negative value the zero line is the rectangle's top and the bar grows
            // downward; for other values it is the bottom.
            if (pointValues.get(i) < 0)
            {
                final float xpos = offsetX  + i * scaleX;
                canvas.drawRect(xpos -  4.0f,
                        offsetY,
                    xpos +  4.0f,
                    targetRect.bottom - (pointValues.get(i) * prog) + min * prog,
                    fillPaints[colorIndex(0, pointValues.get(i))]);
            }
            else
            {
                final float xpos = offsetX  + i * scaleX;
                canvas.drawRect(xpos - 4.0f,
                        targetRect.bottom - (pointValues.get(i) * prog) + min * prog,
                        xpos + 4.0f,
                        offsetY,
                        fillPaints[colorIndex(0, pointValues.get(i))]);
            }
        }


        for(int i  = 0; i<pointValues.size(); i++)
        {
            final String strVal = "" + String.valueOf(pointValues.get(i));
            // About five pixels per character, used to roughly centre the text on its bar.
            final int delta = strVal.length() * 5;

            if (pointValues.get(i) < 0)
            {
                canvas.drawText("" + String.valueOf(pointValues.get(i)),
                        offsetX - delta + (i * scaleX), offsetY - 10,
                        linePaint);
            }
            else
            {
                canvas.drawText("" + String.valueOf(pointValues.get(i)),
                        offsetX - delta + (i * scaleX), targetRect.bottom - (pointValues.get(i) * prog) + min * prog - 8,
                        linePaint);
            }
        }

        // With more than 20 labels only every second one is drawn, so neighbouring labels do not
        // overlap.
        if (pointLabels.size() > 20)
        {
            for (int i=0; i<pointLabels.size(); i+=2)
            {
                final String strVal = "" + String.valueOf(pointLabels.get(i));
                final int delta = strVal.length() * 4;

                canvas.drawText("" + String.valueOf(pointLabels.get(i)),
                        offsetX - delta + (i * scaleX), targetRect.bottom + 22,
                        linePaint);
            }
        }
        else
        {
            for (int i=0; i<pointLabels.size(); i++)
            {
                final String strVal = "" + String.valueOf(pointLabels.get(i));
                final int delta = strVal.length() * 4;

                canvas.drawText("" + String.valueOf(pointLabels.get(i)),
                        offsetX - delta + (i * scaleX), targetRect.bottom + 22,
                        linePaint);
            }
        }
    }

    /**
     * Draws the last axisLabelInterval values (or all of them when fewer exist) as a line with
     * dots, vertical value captions and date labels on selected indexes. onDraw passes 1000 for
     * all values and 7 for the last seven.
     */
    private void drawValueChart(Canvas canvas, RectF targetRect, final int axisLabelInterval)
    {
        final int numDrawValues = Math.min(values.size(), axisLabelInterval);
        // First index drawn; for example, 30 values with interval 7 start at index 23.
        final int startValues = Math.max(0, values.size()-axisLabelInterval);

        int yGridStep = 1;
        int xGridOffset = 0;
        int min = 90000000;
        int max = 0;
        // Only a window of exactly 365 values gets side padding.
        int xPadding = numDrawValues == 365 ? 20 : 0;

        // Picks which indexes get a dot, caption and label: every 30th from index 30 above 100
        // values, every 5th from index 5 above 20, every 2nd from index 2 above 10, otherwise each
        // index. Exactly 365 values start at 34 instead.
        if (numDrawValues > 100)
        {
            xGridOffset = 30;
            yGridStep = 30;
        }
        else if (numDrawValues > 20)
        {
            xGridOffset = 5;
            yGridStep = 5;
        }
        else if (numDrawValues > 10)
        {
            xGridOffset = 2;
            yGridStep = 2;
        }

        if (numDrawValues == 365)
        {
            xGridOffset = 34;
        }

        for (int i=startValues; i < (startValues + numDrawValues); i++)
        {
            if (values.get(i) < min) min = values.get(i);
            if (values.get(i) > max) max = values.get(i);
        }

        // A spread under 100000 is widened to a fixed 1000000 below max, which keeps scaleY finite
        // for flat data. For example, values all equal to 2000000 give min 1000000, and the line
        // sits at the top of the plot.
        if ((max-100000) < min)
        {
            min = max - 1000000;
        }

        final float width = (targetRect.right - targetRect.left) - (2 * xPadding);
        final float height = targetRect.bottom - targetRect.top;
        final float scaleY =  height / (float)(max - min);
        // Uses at least five slots, so fewer values keep the spacing of five.
        final float scaleX = width / Math.max(5, numDrawValues);
        float offsetX = targetRect.left + scaleX / 2.0f;
        final float offsetY = targetRect.bottom;
        float prog = 0.0f;
        if (animationProgress > 0.0f)
            prog = (float)(scaleY * Math.pow((animationProgress / 20), 0.5));


        for (int i=xGridOffset + startValues; i<(startValues + numDrawValues); i+=yGridStep)
        {
            canvas.drawCircle(offsetX + ((i-startValues) * scaleX), offsetY - (values.get(i) * prog) + (min * prog), 5, fillPaints[colorIndex(limit, values.get(i))]);
        }

        // Each segment takes the colour of its left endpoint.
        for (int i=startValues; i<(startValues + numDrawValues) - 1;i++)
        {
            canvas.drawLine(offsetX + ((i-startValues) * scaleX), offsetY - (values.get(i) * prog) + (min * prog), offsetX + (((i-startValues) + 1) * scaleX), offsetY - (values.get(i + 1) * prog) + (min * prog), fillPaints[colorIndex(limit, values.get(i))]);
        }


        for (int i=xGridOffset + startValues; i<(startValues + numDrawValues); i+=yGridStep)
        {
            final String value = "" + valueFormat.format(values.get(i));
            final int delta = value.length() * 12;
            final Path path = new Path();
            final float x = (i - startValues) * scaleX;

            // The path starts delta pixels below the point, capped 4 pixels above the plot bottom,
            // and runs straight up to the top. drawTextOnPath writes the value along it, offset 25
            // pixels from the path.
            path.moveTo(offsetX + x, Math.min(targetRect.bottom - 4, offsetY - (values.get(i) * prog) + (min * prog) + delta));
            path.lineTo(offsetX + x, targetRect.top);

            final String pathString = valueFormat.format(values.get(i));
            canvas.drawTextOnPath(pathString, path, 0.0f, 25.0f, linePaint);
        }

        for (int i=xGridOffset + startValues; i<(startValues + numDrawValues); i+=yGridStep)
        {
            final String strVal = "" + labels.get(i);
            final int delta = strVal.length() * 2;
            canvas.drawText("" + labels.get(i), offsetX - delta + ((i-startValues) * scaleX), targetRect.bottom + 22, linePaint);
        }

        // The caption sits 48 pixels below the plot, inside the space onDraw reserves.
        if (limit > 0)
        {
            canvas.drawText(dateLabel + ": " + valueFormat.format(limit), targetRect.left + 2.0f, targetRect.bottom + 48.0f, linePaint);
        }
    }

    /**
     * Cycles from all values to the last seven, then to points, then back to all values, and
     * restarts the growth animation from zero.
     */
    @Override
    public void onClick(View view)
    {
        animationProgress = 0.0f;

        if (viewMode == GraphMode.showValueAll)
        {
            viewMode = GraphMode.showValue7Days;
        }
        else if (viewMode == GraphMode.showValue7Days)
        {
            viewMode = GraphMode.showPoints;
        }
        else if (viewMode == GraphMode.showPoints)
        {
            viewMode = GraphMode.showValueAll;
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.drawColor(0xffe2f1e0);

        if (plotRect == null) plotRect = new RectF(5.0f, 5.0f, getWidth() - 10.0f, getHeight() - 50.0f);

        drawBorder(canvas, plotRect);

        // A null mode, which only the first constructor leaves, draws no chart.
        if (viewMode != null)
        switch (viewMode)
        {
            case showValueAll:
                drawValueChart(canvas, plotRect, 1000);
                break;

            case showValue7Days:
                drawValueChart(canvas, plotRect, 7);
                break;

            case showPoints:
                drawPointsChart(canvas, plotRect);
                break;
        }

        // Each frame adds 2 and requests another draw until progress passes 20; there it is
        // clamped and the requests stop.
        animationProgress += 2.0f;
        if (animationProgress > 20.0f)
            animationProgress = 20.0f;
        else
            invalidate();
    }
}
