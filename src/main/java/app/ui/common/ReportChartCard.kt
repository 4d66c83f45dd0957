/*
 * Shows a portfolio timeline as a two-line MPAndroidChart chart inside a card, hosting the Android
 * view through AndroidView. The chart is built once and styled from the current content color.
 * Each update rebuilds two entry lists from the timeline, using each entry's iteration index as
 * its x value, and also builds a parallel list of dates. The axis formatter and the tap marker
 * both use these lists, so index i in every list refers to the same timeline entry.
 */
package app.ui.common

import android.content.Context
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.components.XAxis.XAxisPosition
import com.github.mikephil.charting.formatter.ValueFormatter
import `in`.synoren.myportfolio.R
import app.finance.TimelineBuilder

@Composable
fun ReportChartCard(timeline: Set<TimelineBuilder.TimelineEntry>) = MpCard {
    val labelColor = LocalContentColor.current.toArgb()
    val investmentColor = MaterialTheme.colorScheme.primary.toArgb()
    val valueColor = MaterialTheme.colorScheme.secondary.toArgb()

    // The factory and update lambdas are remembered on their inputs, so a new lambda instance is
    // created only when those inputs change.
    AndroidView(
        modifier = Modifier
            .padding(start = 8.dp, end = 8.dp, bottom = 8.dp)
            .aspectRatio(1.78F)
            .fillMaxWidth(),
        factory = remember(labelColor) { { context: Context -> createChart(labelColor, context) } },
        update = remember(timeline, investmentColor, valueColor) { { chart: LineChart -> updateChart(timeline, investmentColor, valueColor, chart) } }
    )
}

/**
 * Only horizontal zoom is allowed, and the right axis is hidden, so values are read from the left
 * axis.
 */
private fun createChart(labelColor: Int, context: Context) = LineChart(context).also {
    it.description = null
    it.setTouchEnabled(true)
    it.setScaleEnabled(false)
    it.isScaleYEnabled = false
    it.isScaleXEnabled = true
    it.axisRight.isEnabled = false
    it.axisLeft.setDrawGridLines(false)
    it.axisLeft.textColor = labelColor
    it.xAxis.textColor = labelColor
    it.xAxis.setDrawGridLines(false)
    it.xAxis.position = XAxisPosition.BOTTOM
    it.legend.isEnabled = true
    it.legend.textColor = labelColor
    it.legend.setDrawInside(false)
}

private fun updateChart(
    timeline: Set<TimelineBuilder.TimelineEntry>,
    investmentColor: Int,
    valueColor: Int,
    chart: LineChart
) {
    val investments = ArrayList<Entry>(timeline.size)
    // The investment series takes each entry's value field and the value series takes its interest
    // field, both at the same index.
    timeline.forEachIndexed { index, entry -> investments += Entry(index.toFloat(), entry.value.toFloat()) }
    val values = ArrayList<Entry>(timeline.size)
    timeline.forEachIndexed { index, entry -> values += Entry(index.toFloat(), entry.interest.toFloat()) }
    val dates = timeline.map { it.date }

    // The marker and the axis formatter are replaced on every update because they hold the current
    // dates and entries.
    chart.clear()
    chart.marker = ReportMarkerView(
        chart = chart,
        dates = dates,
        investments = investments,
        values = values,
        context = chart.context,
        layout = R.layout.report_chart_marker
    )
    chart.xAxis.valueFormatter = DateAxisFormatter(dates)

    // Existing data sets are expected at index 0 for investment and index 1 for value, the order
    // the else branch creates them in. Both notify calls make the chart recompute its ranges.
    if (chart.data != null && chart.data.dataSetCount > 0) {
        (chart.data.getDataSetByIndex(0) as LineDataSet).values = investments
        (chart.data.getDataSetByIndex(1) as LineDataSet).values = values
        chart.data.notifyDataChanged()
        chart.notifyDataSetChanged()

    } else {
        val investmentDataSet = LineDataSet(investments, "Investment").apply {
            color = investmentColor
            setDrawCircles(false)
            setDrawCircleHole(false)
            setDrawFilled(true)
            setDrawValues(false)
            circleColor = investmentColor
        }
        val valueDataSet = LineDataSet(values, "Value").apply {
            color = valueColor
            setDrawCircles(false)
            setDrawCircleHole(false)
            setDrawValues(false)
            setDrawFilled(true)
            circleColor = valueColor
        }
        chart.data = LineData(investmentDataSet, valueDataSet).apply {
            setValueFormatter(object : ValueFormatter() {})
        }
    }

    chart.xAxis.granularity = when {
        timeline.size > 366 -> 366F
        timeline.size > 31 -> 31F
        else -> 1F
    }
    chart.invalidate()
}
