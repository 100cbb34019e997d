// Replacement for MPAndroidChart (stubs/, library not served): a View that draws its LineData
// with plain Canvas calls: each data set's line, circles and values, and the x axis labels
// under the plot. ComptabilitePageFragment uses it for the deliveries per month.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class LineChart extends View {

    private final XAxis xAxis = new XAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private Description description;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    /**
     * The description is only stored and never drawn in this stub, unlike MPAndroidChart, which
     * draws the description text in a corner of the chart by default.
     */
    public void setDescription(Description description) {
        this.description = description;
    }

    public Description getDescription() {
        return description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data, this stub draws nothing, where MPAndroidChart shows its no-data text in
        // the view.
        if (data == null) return;
        List<Entry> all = new ArrayList<>();
        for (LineDataSet set : data.getDataSets()) all.addAll(set.getEntries());
        if (all.isEmpty()) return;

        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = 0f, minY = 0f;
        for (Entry e : all) {
            minX = Math.min(minX, e.getX());
            maxX = Math.max(maxX, e.getX());
            minY = Math.min(minY, e.getY());
            maxY = Math.max(maxY, e.getY());
        }
        if (maxX == minX) { minX -= 0.5f; maxX += 0.5f; }
        if (maxY == minY) maxY = minY + 1f;

        float dp = getResources().getDisplayMetrics().density;
        float textSize = 10 * dp;
        // Plot area: room for the labels below and the values above the points.
        float left = getPaddingLeft() + 16 * dp;
        float right = getWidth() - getPaddingRight() - 16 * dp;
        float top = getPaddingTop() + textSize + 8 * dp;
        float bottom = getHeight() - getPaddingBottom() - textSize - 8 * dp;
        if (right <= left || bottom <= top) return;
        float sx = (right - left) / (maxX - minX);
        float sy = (bottom - top) / (maxY - minY);

        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);

        // x axis line and labels
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp);
        paint.setColor(0xFF888888);
        // Only an x axis is drawn here, along the bottom of the plot, whereas MPAndroidChart
        // places the x axis at the top by default and also draws y axes, grid lines and a legend,
        // none of which this stub draws.
        canvas.drawLine(left, bottom, right, bottom, paint);
        paint.setStyle(Paint.Style.FILL);
        for (float x : labelPositions(all, minX, maxX)) {
            IndexAxisValueFormatter formatter = xAxis.getValueFormatter();
            String label = formatter != null ? formatter.getFormattedValue(x) : number(x);
            canvas.drawText(label, left + (x - minX) * sx, bottom + textSize + 4 * dp, paint);
        }

        for (LineDataSet set : data.getDataSets()) {
            List<Entry> entries = new ArrayList<>(set.getEntries());
            entries.sort((a, b) -> Float.compare(a.getX(), b.getX()));
            Path path = new Path();
            for (int i = 0; i < entries.size(); i++) {
                float px = left + (entries.get(i).getX() - minX) * sx;
                float py = bottom - (entries.get(i).getY() - minY) * sy;
                if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.getLineWidth() * dp);
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);

            paint.setStyle(Paint.Style.FILL);
            for (Entry e : entries) {
                float px = left + (e.getX() - minX) * sx;
                float py = bottom - (e.getY() - minY) * sy;
                paint.setColor(set.getCircleColor());
                canvas.drawCircle(px, py, set.getCircleRadius() * dp, paint);
                paint.setColor(set.getValueTextColor());
                canvas.drawText(number(e.getY()), px, py - set.getCircleRadius() * dp - 4 * dp, paint);
            }
        }
    }

    /** Every granularity step from min to max when granularity is on, else the entries' x. */
    private List<Float> labelPositions(List<Entry> entries, float minX, float maxX) {
        List<Float> positions = new ArrayList<>();
        if (xAxis.isGranularityEnabled() && xAxis.getGranularity() > 0) {
            float step = xAxis.getGranularity();
            for (float x = (float) Math.ceil(minX / step) * step; x <= maxX; x += step) positions.add(x);
        } else {
            TreeSet<Float> xs = new TreeSet<>();
            for (Entry e : entries) xs.add(e.getX());
            positions.addAll(xs);
        }
        return positions;
    }

    private static String number(float value) {
        return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
    }
}
