/*
 * Renders a live three-series line chart on a transparent background: a gridded plot area, a time
 * axis strip along the bottom and a value axis strip on the right. Callers fill or replace the x,
 * y and z value lists through the getters and setters, and onDraw reads them on every redraw, with
 * index 0 drawn at the right edge and later indexes stepping leftwards. onMeasure records the view
 * size and derives the horizontal spacing between points from the first measured width, so it must
 * run before any drawing. The value range set through setRange fixes both the vertical scale of
 * the curves and the labels on the right.
 */
package com.dranotia.fentevio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.dranotia.fentevio.R;

import java.util.LinkedList;

public class ChartView extends View {

    private final Paint labelPaint;
    private final Paint smallLabelPaint;
    private Paint xAxisPaint;
    private Paint yAxisPaint;
    private Paint zAxisPaint;
    private final Paint axisPaint;
    private final Paint gridPaint;
    private LinkedList<Float> xAxisValues;
    private LinkedList<Float> yAxisValues;
    private LinkedList<Float> zAxisValues;
    private Context context;
    private float valueRange;

    /**
     * Full measured view size; the plot area is this minus valuesWidth on the right and
     * timelineHeight at the bottom.
     */
    private int width, height;
    /**
     * Size from the first usable measure pass; only the width feeds pointSpacing.
     */
    private int initialWidth, initialHeight;
    private boolean sizeInitialized;
    private int timelineHeight;
    private int timelineLineSize;
    private String secondUnit;
    private String ms2Unit;
    /**
     * Value shown at the leftmost time tick; each of the six tick intervals adds labelCount / 6.
     */
    private int labelCount;
    /**
     * At most this many samples per series are plotted, spread across the plot width.
     */
    private int maxPoints;
    private int valuesWidth;

    /**
     * Horizontal pixels between consecutive samples, set in onMeasure.
     */
    private double pointSpacing;
    /**
     * Visibility of the x, y and z series in that order; onDraw reads indexes 0 to 2.
     */
    private boolean[] axisVisibility;

    /**
     * Returns the live list, not a copy, so values added to it show up on the next redraw.
     */
    public LinkedList<Float> getxAxisValues() {
        return xAxisValues;
    }

    public LinkedList<Float> getyAxisValues() {
        return yAxisValues;
    }

    public LinkedList<Float> getzAxisValues() {
        return zAxisValues;
    }

    /**
     * Stores the caller's list itself; this setter, the other series setters and setAxisToDraw
     * request no redraw.
     */
    public void setxAxisValues(LinkedList<Float> xAxisValues) {
        this.xAxisValues = xAxisValues;
    }

    public void setyAxisValues(LinkedList<Float> yAxisValues) {
        this.yAxisValues = yAxisValues;
    }

    public void setzAxisValues(LinkedList<Float> zAxisValues) {
        this.zAxisValues = zAxisValues;
    }

    public void setAxisToDraw(boolean[] axisVisibility) {
        this.axisVisibility = axisVisibility;
    }

    /**
     * Values beyond plus or minus this range are pinned to the plot edges, and the right-hand
     * labels run from +range to -range.
     */
    public void setRange(float valueRange) {
        this.valueRange = valueRange;
        invalidate();
    }

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.d("Vibrameter", "ChartView");

        this.context = context;

        setBackgroundColor(Color.TRANSPARENT);

        // Series lines are 1 dp wide so they scale with screen density, while the frame and grid
        // below use a fixed 1 px.
        xAxisPaint = new Paint();
        xAxisPaint.setDither(true);
        xAxisPaint.setStyle(Paint.Style.STROKE);
        xAxisPaint.setColor(getResources().getColor(R.color.colorXAxis));
        xAxisPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));

        yAxisPaint = new Paint();
        yAxisPaint.setDither(true);
        yAxisPaint.setStyle(Paint.Style.STROKE);
        yAxisPaint.setColor(getResources().getColor(R.color.colorYAxis));
        yAxisPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));

        zAxisPaint = new Paint();
        zAxisPaint.setDither(true);
        zAxisPaint.setStyle(Paint.Style.STROKE);
        zAxisPaint.setColor(getResources().getColor(R.color.colorZAxis));
        zAxisPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));

        axisPaint = new Paint();
        axisPaint.setDither(true);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setColor(Color.BLACK);
        axisPaint.setStrokeWidth(1);

        gridPaint = new Paint();
        gridPaint.setDither(true);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setStrokeWidth(1);

        labelPaint = new Paint();
        labelPaint.setDither(true);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.timeline_text_size));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(Color.BLACK);

        smallLabelPaint = new Paint();
        smallLabelPaint.setDither(true);
        smallLabelPaint.setAntiAlias(true);
        smallLabelPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.timeline_text_size_small));
        smallLabelPaint.setTextAlign(Paint.Align.CENTER);
        smallLabelPaint.setColor(Color.BLACK);

        timelineHeight = context.getResources().getDimensionPixelSize(R.dimen.timeline_height);
        timelineLineSize = context.getResources().getDimensionPixelSize(R.dimen.timeline_line_size);
        valuesWidth = context.getResources().getDimensionPixelSize(R.dimen.values_width);

        ms2Unit = context.getString(R.string.chart_ms2);
        secondUnit = context.getResources().getString(R.string.chart_s);

        labelCount = 15;
        maxPoints = 150;

        // All three series are shown by default; any replacement array needs at least three
        // entries for onDraw.
        axisVisibility = new boolean[]{true, true, true};

        xAxisValues = new LinkedList<>();
        yAxisValues = new LinkedList<>();
        zAxisValues = new LinkedList<>();

        valueRange = 12.0f;

        // Clears the will-not-draw flag so the framework calls onDraw.
        setWillNotDraw(false);
    }

    /**
     * Draws the horizontal grid lines and the chart frame
     *
     * @param canvas canvas to draw
     */
    private void drawGrid(Canvas canvas) {

        // These locals shadow the fields and hold the plot area size.
        int height = this.height - timelineHeight;
        int width = this.width - valuesWidth;

        float chartHeight = height / 10f;

        // Ten equal bands: lines at 0, h/10, 2h/10 and so on down to the bottom of the plot.
        for (float y = 0; y <= height; y += chartHeight) {
            canvas.drawLine(0, y, width, y, gridPaint);
        }

        // The frame has left, bottom and right edges; the top is covered by the first grid line.
        // The right edge sits at width - 1 so it falls inside the plot.
        canvas.drawLine(0, 0, 0, this.height - timelineHeight, axisPaint);
        canvas.drawLine(0, this.height - timelineHeight, width - 1, this.height - timelineHeight, axisPaint);
        canvas.drawLine(width - 1, this.height - timelineHeight, width - 1, 0, axisPaint);
    }


    private void drawUnitLabels(Canvas canvas) {
        int width = this.width - valuesWidth;
        int height = this.height - timelineHeight;

        Rect box = new Rect();
        labelPaint.getTextBounds(secondUnit, 0, secondUnit.length(), box);

        Rect box1 = new Rect();
        Rect box2 = new Rect();
        Rect box3 = new Rect();

        labelPaint.getTextBounds("[m/s", 0, 4, box1);
        smallLabelPaint.getTextBounds("2", 0, 1, box2);
        labelPaint.getTextBounds("]", 0, 1, box3);

        // labelPaint centres text, so x is the label's midpoint; adding half the text width to two
        // tick lengths puts the left edge of the text at that offset.
        canvas.drawText(secondUnit, timelineLineSize * 2 + box.width() / 2, height - timelineLineSize - box.height() / 2, labelPaint);

        // "[m/s" + superscript "2" + "]", right aligned at the top of the chart
        canvas.drawText("[m/s", width - timelineLineSize - box1.width() / 2 - box2.width() - box3.width(), timelineLineSize * 2 + box1.height() / 2, labelPaint);
        // Each x subtracts the widths of the pieces to its right plus half its own width, so the
        // three centred pieces abut and end timelineLineSize short of the plot edge.
        canvas.drawText("2", width - timelineLineSize - box2.width() / 2 - box3.width(), timelineLineSize * 2 + box2.height() / 2, smallLabelPaint);
        canvas.drawText("]", width - timelineLineSize - box3.width() / 2, timelineLineSize * 2 + box3.height() / 2, labelPaint);
    }


    /**
     * Draws time line values in seconds
     *
     * @param canvas canvas to draw
     */
    private void drawTimeTicks(Canvas canvas) {

        float dl = 0;

        // With labelCount 15, the seven ticks read 0, 2.5, 5, 7.5, 10, 12.5, 15 from right to
        // left.
        float chartTimeDelta = labelCount / 6f;

        double xStep = (width - valuesWidth) / 6.0;

        // Walks from the plot's right edge to its left edge in six steps; the -1 bound keeps the
        // tick at x = 0 when double steps land slightly below it.
        for (double i = width - valuesWidth; i >= -1; i -= xStep) {

            float xPos = (float) i;
            // The right-edge tick moves one pixel left onto the frame line drawn at width - 1.
            if (i == width - valuesWidth) xPos--;

            canvas.drawLine(xPos, (float) (this.height - timelineHeight), xPos, (this.height - timelineHeight + timelineLineSize), axisPaint);

            Rect box = new Rect();

            String display;
            // Whole numbers print without decimals, others with one decimal in the default
            // locale's format.
            if ((float) Math.ceil(dl) == dl) {
                display = "" + (int) dl;
            } else {
                display = String.format("%.1f", dl);
            }

            labelPaint.getTextBounds(display, 0, display.length(), box);

            float xPosText;
            // End labels shift by half their width so the centred text stays inside the plot: the
            // rightmost ends at the edge, the leftmost starts at x = 0.
            if (i == width - valuesWidth) {
                xPosText = (float) i - box.width() / 2;
            } else {
                xPosText = (float) i;
                if (i - xStep < -1) {
                    xPosText += box.width() / 2;
                }
            }

            // The baseline sits one more tick length plus the text height below the tick.
            canvas.drawText(display, xPosText, this.height - timelineHeight + timelineLineSize * 2 + box.height(), labelPaint);
            dl += chartTimeDelta;
        }
    }


    /**
     * Draws units values to values axis
     *
     * @param canvas canvas to draw
     */
    private void drawValueLabels(Canvas canvas) {

        float dl = valueRange;

        // Labels step by range / 5 per grid line, so the eleven lines read from +range down to
        // -range; with range 12 they round to 12, 10, 7, 5, 2, 0, -2, -5, -7, -10, -12.
        float yPxStep = valueRange / 5f;
        double yStep = (height - timelineHeight) / 10.0;

        int axisYPosMax = height - timelineHeight;
        int axisXPosMax = width - valuesWidth;

        // The + 1 bound keeps the bottom line despite accumulated double error.
        for (double i = 0; i < axisYPosMax + 1; i += yStep) {
            float xPos = axisXPosMax + timelineLineSize;

            canvas.drawLine(axisXPosMax, (float) i, xPos, (float) i, axisPaint);

            Rect box = new Rect();

            labelPaint.getTextBounds(Math.round(dl) + "", 0, (Math.round(dl) + "").length(), box);

            // The top label's baseline drops by its full height so the text stays in view; the
            // bottom label keeps its baseline on the line so it sits above it; the rest are
            // centred on their line.
            if (i == 0) {
                canvas.drawText(Math.round(dl) + "", axisXPosMax + timelineLineSize * 2 + (box.width() / 2), (float) (i + box.height()), labelPaint);
            } else if (i + yStep > axisYPosMax + 1) {
                canvas.drawText(Math.round(dl) + "", axisXPosMax + timelineLineSize * 2 + (box.width() / 2), (float) i, labelPaint);
            } else {
                canvas.drawText(Math.round(dl) + "", axisXPosMax + timelineLineSize * 2 + (box.width() / 2), (float) (i + (box.height() / 2)), labelPaint);
            }
            dl -= yPxStep;
        }
    }


    /**
     * Builds the x axis path from the right edge leftwards, values clamped to the range
     */
    private void buildXPath(Canvas canvas, Path path) {

        // A null list leaves the path empty.
        if (xAxisValues == null) return;

        int height = this.height - timelineHeight;
        int width = this.width - valuesWidth;
        float center = height / 2f;

        // The curve starts on the zero line at the right edge before the first sample.
        path.moveTo(width, center);

        // Only the first maxPoints entries are plotted; index i lands at width - pointSpacing * (i
        // + 1), so with 150 points the last one reaches x = 0 while the plot width equals the
        // initial one.
        for (int i = 0; i < ((xAxisValues.size() > maxPoints) ? maxPoints : xAxisValues.size()); i++) {
            float yPos;
            if (xAxisValues.get(i) > valueRange) {
                yPos = 0;
            } else if (xAxisValues.get(i) < -valueRange) {
                yPos = center * 2;
            } else {
                // Linear map: with range 12 and a 400 px plot (center 200), value 6 gives 200 -
                // 0.5 * 200 = 100; values past the range are clamped above to y = 0 or to the
                // bottom.
                yPos = center - (xAxisValues.get(i) / valueRange) * center;
            }
            path.lineTo((float) (width - pointSpacing * (i + 1)), yPos);
        }
    }


    /**
     * Same mapping as buildXPath, applied to the y series.
     */
    private void buildYPath(Canvas canvas, Path path) {

        if (yAxisValues == null) return;

        int height = this.height - timelineHeight;
        int width = this.width - valuesWidth;
        float center = height / 2f;

        path.moveTo(width, center);

        for (int i = 0; i < ((yAxisValues.size() > maxPoints) ? maxPoints : yAxisValues.size()); i++) {
            float yPos;
            if (yAxisValues.get(i) > valueRange) {
                yPos = 0;
            } else if (yAxisValues.get(i) < -valueRange) {
                yPos = center * 2;
            } else {
                yPos = center - (yAxisValues.get(i) / valueRange) * center;
            }
            path.lineTo((float) (width - pointSpacing * (i + 1)), yPos);
        }
    }


    /**
     * Same mapping as buildXPath, applied to the z series.
     */
    private void buildZPath(Canvas canvas, Path path) {

        if (zAxisValues == null) return;

        int height = this.height - timelineHeight;
        int width = this.width - valuesWidth;
        float center = height / 2f;

        path.moveTo(width, center);

        for (int i = 0; i < ((zAxisValues.size() > maxPoints) ? maxPoints : zAxisValues.size()); i++) {

            float yPos;
            if (zAxisValues.get(i) > valueRange) {
                yPos = 0;
            } else if (zAxisValues.get(i) < -valueRange) {
                yPos = center * 2;
            } else {
                yPos = center - (zAxisValues.get(i) / valueRange) * center;
            }
            path.lineTo((float) (width - pointSpacing * (i + 1)), yPos);
        }
    }

    /**
     * Clears the three lists only when all are set, so a single null list leaves the others
     * untouched; the lists are shared with whoever supplied them, and no redraw is requested.
     */
    public void clearValues() {
        try {
            if (xAxisValues != null && yAxisValues != null && zAxisValues != null) {
                xAxisValues.clear();
                yAxisValues.clear();
                zAxisValues.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            Path xAxisPath = new Path();
            Path yAxisPath = new Path();
            Path zAxisPath = new Path();

            // Background layers first, then the curves, then the unit labels so they paint over
            // the curves.
            drawGrid(canvas);
            drawTimeTicks(canvas);
            drawValueLabels(canvas);

            // Paths are built only for visible series; a hidden series keeps an empty path and is
            // not drawn.
            if (axisVisibility[0]) buildXPath(canvas, xAxisPath);
            if (axisVisibility[1]) buildYPath(canvas, yAxisPath);
            if (axisVisibility[2]) buildZPath(canvas, zAxisPath);


            if (axisVisibility[0]) canvas.drawPath(xAxisPath, xAxisPaint);
            if (axisVisibility[1]) canvas.drawPath(yAxisPath, yAxisPaint);
            if (axisVisibility[2]) canvas.drawPath(zAxisPath, zAxisPaint);

            drawUnitLabels(canvas);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured size, since getWidth and getHeight still report the last laid-out size.
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        // Captures the first measured size, and takes it again while the stored width is still 0
        // so that a zero-width first pass is not kept.
        if (!sizeInitialized || initialWidth == 0) {
            initialWidth = width;
            initialHeight = height;
            if (!sizeInitialized) {
                sizeInitialized = true;
            }
        }

        if (maxPoints != 0) {
            // Spacing comes from the initial plot width, so later resizes do not rescale the time
            // axis. A 1500 px plot width gives 10 px per point.
            pointSpacing = (double) (initialWidth - valuesWidth) / maxPoints;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

}
