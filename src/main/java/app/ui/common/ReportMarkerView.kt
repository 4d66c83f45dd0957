/*
 * Tap marker for the report chart that shows the date, investment and value at the highlighted x
 * index. It looks each one up in lists that share the chart's indexing, and it places itself
 * relative to the chart centre so it stays visible near the edges.
 */
package app.ui.common

import android.content.Context
import android.widget.TextView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import java.util.Locale
import `in`.synoren.myportfolio.R
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat
import app.format.formatFinite
import app.format.numberFormat

class ReportMarkerView(
    private val chart: LineChart,
    private val dates: List<LocalDate>,
    private val investments: List<Entry>,
    private val values: List<Entry>,
    context: Context,
    layout: Int
) : MarkerView(context, layout) {

    private val dateView = findViewById<TextView>(R.id.marker_date)!!
    private val investmentView = findViewById<TextView>(R.id.marker_investment)!!
    private val valueView = findViewById<TextView>(R.id.marker_value)!!

    /**
     * Both series are shown whichever line was tapped, rounded to whole numbers. Super is called
     * last so the marker is measured with the new text.
     */
    override fun refreshContent(e: Entry, highlight: Highlight) {
        val format = numberFormat(fractionDigits = 0)
        val dateFormat = DateTimeFormat.forPattern("MMM d, yyyy").withLocale(Locale.US)
        dateView.text = dateFormat.print(dates[e.x.toInt()])
        investmentView.text = investments[e.x.toInt()].y.formatFinite(format)
        valueView.text = values[e.x.toInt()].y.formatFinite(format)
        super.refreshContent(e, highlight)
    }

    // Keeps the marker inside the chart bounds depending on where the point lies
    override fun getOffsetForDrawingAtPoint(posX: Float, posY: Float): MPPointF = MPPointF.getInstance(
        when {
            // With a chart width of 800 the centre x is 400. A point at 150 is under 200, so the
            // marker starts at the point; a point at 650 passes 600, so the marker ends there; any
            // other point gets a centred marker.
            posX < chart.center.x / 2 -> 0F
            posX > chart.center.x * 1.5F -> -width.toFloat()
            else -> -width / 2F
        },
        when {
            posY > chart.center.y -> -height.toFloat()
            else -> 0F
        }
    )

    override fun getOffset(): MPPointF = MPPointF.getInstance(-width / 2F, -height.toFloat())
}
