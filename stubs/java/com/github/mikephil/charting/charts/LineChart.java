// Part of the small stand-in for MPAndroidChart (not served from Maven Central): only the chart
// classes and members the app calls. LineChart draws its data sets as lines (filled down to the
// bottom where asked), a y axis on the left, x labels from the axis formatter, a legend under the
// chart, and the marker view at the entry nearest a touch. No zoom or drag.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import java.util.List;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private LineData data;
    private MarkerView marker;
    private Highlight highlight;
    private boolean touchEnabled = true;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;

    public LineChart(Context context) {
        super(context);
        dp = context.getResources().getDisplayMetrics().density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(1.5f * dp);
        fillPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(10f * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    /**
     * This stub never draws the right axis and only keeps its settings. MPAndroidChart draws it by
     * default.
     */
    public YAxis getAxisRight() { return axisRight; }

    public Legend getLegend() { return legend; }

    public Description getDescription() { return description; }

    public void setDescription(Description description) { this.description = description; }

    public LineData getData() { return data; }

    public void setData(LineData data) {
        this.data = data;
        highlight = null;
        notifyDataSetChanged();
    }

    public MarkerView getMarker() { return marker; }

    public void setMarker(MarkerView marker) { this.marker = marker; }

    public void setTouchEnabled(boolean enabled) { this.touchEnabled = enabled; }

    public void setScaleEnabled(boolean enabled) {
        scaleXEnabled = enabled;
        scaleYEnabled = enabled;
    }

    public boolean isScaleXEnabled() { return scaleXEnabled; }

    public void setScaleXEnabled(boolean enabled) { this.scaleXEnabled = enabled; }

    public boolean isScaleYEnabled() { return scaleYEnabled; }

    public void setScaleYEnabled(boolean enabled) { this.scaleYEnabled = enabled; }

    public MPPointF getCenter() { return MPPointF.getInstance(getWidth() / 2f, getHeight() / 2f); }

    /** The highlighted point, or null. */
    public Highlight getHighlighted() { return highlight; }

    public void clear() {
        data = null;
        highlight = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        if (data != null) data.notifyDataChanged();
        invalidate();
    }

    // The plot area: left, top, right, bottom.
    private float[] contentRect() {
        float pad = 8f * dp;
        float textHeight = textPaint.getFontSpacing();
        float left = pad;
        if (axisLeft.isEnabled() && data != null && !data.isEmpty()) {
            left += Math.max(textPaint.measureText(axisLeft.getFormattedLabel(data.getYMin())),
                    textPaint.measureText(axisLeft.getFormattedLabel(data.getYMax()))) + 4f * dp;
        }
        float bottom = getHeight() - pad;
        if (legend.isEnabled()) bottom -= textHeight + 4f * dp;
        if (xAxis.isEnabled() && xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) bottom -= textHeight + 2f * dp;
        float top = pad;
        if (xAxis.isEnabled() && xAxis.getPosition() == XAxis.XAxisPosition.TOP) top += textHeight + 2f * dp;
        return new float[] {left, top, getWidth() - pad, bottom};
    }

    private float xToPx(float x, float[] r) {
        float range = data.getXMax() - data.getXMin();
        return range == 0f ? (r[0] + r[2]) / 2f : r[0] + (x - data.getXMin()) / range * (r[2] - r[0]);
    }

    private float yToPx(float y, float[] r) {
        float range = data.getYMax() - data.getYMin();
        return range == 0f ? (r[1] + r[3]) / 2f : r[3] - (y - data.getYMin()) / range * (r[3] - r[1]);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.isEmpty()) {
            textPaint.setColor(0xFF888888);
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        float[] r = contentRect();
        float textHeight = textPaint.getFontSpacing();
        if (axisLeft.isEnabled()) {
            textPaint.setColor(axisLeft.getTextColor());
            textPaint.setTextAlign(Paint.Align.RIGHT);
            for (int i = 0; i <= 4; i++) {
                float value = data.getYMin() + (data.getYMax() - data.getYMin()) * i / 4f;
                canvas.drawText(axisLeft.getFormattedLabel(value), r[0] - 4f * dp, yToPx(value, r) + textHeight / 3f, textPaint);
                if (data.getYMax() == data.getYMin()) break;
            }
        }
        if (xAxis.isEnabled()) {
            textPaint.setColor(xAxis.getTextColor());
            textPaint.setTextAlign(Paint.Align.CENTER);
            float labelY = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? r[3] + textHeight : r[1] - 2f * dp;
            float range = data.getXMax() - data.getXMin();
            float step = Math.max(xAxis.getGranularity(), (float) Math.ceil(range / 4f));
            for (float x = data.getXMin(); x <= data.getXMax(); x += step) {
                canvas.drawText(xAxis.getFormattedLabel(x), xToPx(x, r), labelY, textPaint);
                if (step <= 0f) break;
            }
        }
        for (LineDataSet set : data.getDataSets()) {
            List<Entry> values = set.getValues();
            if (values.isEmpty()) continue;
            Path line = new Path();
            for (int i = 0; i < values.size(); i++) {
                float px = xToPx(values.get(i).getX(), r);
                float py = yToPx(values.get(i).getY(), r);
                if (i == 0) line.moveTo(px, py); else line.lineTo(px, py);
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(xToPx(values.get(values.size() - 1).getX(), r), r[3]);
                fill.lineTo(xToPx(values.get(0).getX(), r), r[3]);
                fill.close();
                // The fill uses the set's own line color at alpha 0x40. MPAndroidChart instead
                // uses the set's separate fill color and fill alpha.
                fillPaint.setColor((set.getColor() & 0x00FFFFFF) | 0x40000000);
                canvas.drawPath(fill, fillPaint);
            }
            linePaint.setColor(set.getColor());
            canvas.drawPath(line, linePaint);
            if (set.isDrawCirclesEnabled()) {
                fillPaint.setColor(set.getCircleColor());
                for (Entry e : values) canvas.drawCircle(xToPx(e.getX(), r), yToPx(e.getY(), r), 3f * dp, fillPaint);
            }
        }
        if (legend.isEnabled()) {
            textPaint.setColor(legend.getTextColor());
            textPaint.setTextAlign(Paint.Align.LEFT);
            float x = r[0];
            float y = getHeight() - 8f * dp;
            for (LineDataSet set : data.getDataSets()) {
                fillPaint.setColor(set.getColor());
                canvas.drawRect(x, y - 8f * dp, x + 8f * dp, y, fillPaint);
                x += 12f * dp;
                canvas.drawText(set.getLabel(), x, y, textPaint);
                x += textPaint.measureText(set.getLabel()) + 16f * dp;
            }
        }
        if (description != null && !description.getText().isEmpty()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), r[2], r[3] - 4f * dp, textPaint);
        }
        if (highlight != null && marker != null) {
            Entry e = nearestEntry(highlight.getX());
            if (e != null) {
                marker.refreshContent(e, highlight);
                marker.draw(canvas, xToPx(e.getX(), r), yToPx(e.getY(), r));
            }
        }
    }

    // The entry of the first data set whose x is nearest to x.
    private Entry nearestEntry(float x) {
        // Only the first data set is searched, by x distance alone. MPAndroidChart's highlighter
        // looks through every data set.
        if (data == null || data.getDataSetCount() == 0) return null;
        Entry nearest = null;
        for (Entry e : data.getDataSetByIndex(0).getValues()) {
            if (nearest == null || Math.abs(e.getX() - x) < Math.abs(nearest.getX() - x)) nearest = e;
        }
        return nearest;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch event, not just a tap, moves the highlight here. No drag or pinch ever changes
        // the view, so the stored scale flags have no effect. MPAndroidChart zooms when they are
        // on.
        if (!touchEnabled || data == null || data.isEmpty()) return false;
        float[] r = contentRect();
        float range = data.getXMax() - data.getXMin();
        float x = r[2] == r[0] ? data.getXMin() : data.getXMin() + (event.getX() - r[0]) / (r[2] - r[0]) * range;
        Entry e = nearestEntry(x);
        highlight = e == null ? null : new Highlight(e.getX(), e.getY(), 0);
        invalidate();
        return true;
    }
}
