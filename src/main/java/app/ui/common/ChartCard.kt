/*
 * Draws a line chart with rows of filter chips for its type, period and add-ons, and stores the
 * chosen settings in shared preferences. showChartCard never changes the data itself. Each chip
 * builds a changed copy of the current Config and passes it to onConfigChange, and the caller
 * supplies the new chartData. LineChart scales every series to one shared vertical range.
 * readChartConfig and writeChartConfig use the same three keys and enum names, so a written Config
 * reads back unchanged.
 */
package app.ui.common

import android.content.SharedPreferences
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import java.util.EnumSet

/**
 * A line chart of [chartData] with the choices that shape it: the chart type (when more than one
 * is offered), the period and the add-ons. A change of choice goes to [onConfigChange]; the caller
 * loads the data for it.
 */
@Composable
fun showChartCard(
    chartData: ChartData?,
    onConfigChange: (ChartData.Config) -> Unit,
    types: List<ChartData.ChartType>,
    addOns: EnumSet<ChartData.ChartAddOn>,
) {
    MpCard(modifier = Modifier.fillMaxWidth()) {
        // Without chartData there is no config, so no chips are shown at all, only the no-data
        // text.
        val config = chartData?.config
        // When only one type is offered, no type chip row is shown.
        if (config != null && types.size > 1) {
            ChipRow(types, { it == config.type }, { stringResource(it.labelRes) }) { onConfigChange(config.copy(type = it)) }
        }
        if (chartData == null || chartData.valueList.isEmpty()) {
            Text(stringResource(app.resources.Strings.noChartData), modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.bodyMedium)
        } else {
            LineChart(chartData)
        }
        if (config != null) {
            ChipRow(ChartData.TimePeriod.entries, { it == config.period }, { stringResource(it.labelRes) }) {
                onConfigChange(config.copy(period = it))
            }
            // The add-on chip row is hidden for the trailing-returns type.
            if (config.type != ChartData.ChartType.TrailingReturns) {
                ChipRow(addOns.toList(), { it in config.addOns }, { stringResource(it.labelRes) }) {
                    // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so an
                    // empty set is swapped for an empty EnumSet. Copying leaves the current
                    // config's set untouched.
                    val chosen = EnumSet.copyOf(config.addOns.ifEmpty { EnumSet.noneOf(ChartData.ChartAddOn::class.java) })
                    // A toggle: remove returns false when the add-on was absent, and in that case
                    // it is added.
                    if (!chosen.remove(it)) chosen.add(it)
                    onConfigChange(config.copy(addOns = chosen))
                }
            }
        }
    }
}

@Composable
private fun <T> ChipRow(items: List<T>, isSelected: (T) -> Boolean, label: @Composable (T) -> String, onClick: (T) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        for (item in items) {
            FilterChip(selected = isSelected(item), onClick = { onClick(item) }, label = { Text(label(item)) })
        }
    }
}

@Composable
private fun LineChart(data: ChartData) {
    val lineColor = MaterialTheme.colorScheme.primary
    val minMaxColor = ChartData.ChartAddOn.MinMax.color
    val addOns = data.config.addOns
    Canvas(modifier = Modifier.fillMaxWidth().height(200.dp).padding(8.dp)) {
        // Every non-empty SMA list joins the vertical range, whether or not its add-on is on.
        val series = listOf(data.valueList) +
            listOf(data.sma20List, data.sma50List, data.sma200List).filter { it.isNotEmpty() }
        // NaN and infinite values are left out of the range; if no finite value remains, the
        // canvas stays blank.
        val all = series.flatten().filter { it.isFinite() }
        if (all.isEmpty()) return@Canvas
        val low = all.min()
        val high = all.max()
        // A flat series would give a span of zero, so 1.0 is used instead. Every point then lies
        // on the bottom edge, because value - low is 0.
        val span = if (high > low) high - low else 1.0
        val count = data.valueList.size
        // x spreads the indices of valueList over the width, and y maps low to the bottom and high
        // to the top. For example, with 5 values on a 400px width, index 2 lands at x 200; with
        // low 100 and high 200, a value of 150 lands at half the height. A single value sits at x
        // 0. The SMA lists share this x scale, index by index.
        fun point(index: Int, value: Double) = Offset(
            if (count > 1) size.width * index / (count - 1) else 0f,
            (size.height * (1 - (value - low) / span)).toFloat(),
        )
        fun draw(values: List<Double>, color: Color) {
            val path = Path()
            // Index 0 starts the path, and each later value draws a segment to it.
            values.forEachIndexed { i, v -> if (i == 0) path.moveTo(point(i, v).x, point(i, v).y) else path.lineTo(point(i, v).x, point(i, v).y) }
            drawPath(path, color, style = Stroke(width = 2f))
        }
        draw(data.valueList, lineColor)
        if (ChartData.ChartAddOn.SMA20 in addOns) draw(data.sma20List, ChartData.ChartAddOn.SMA20.color)
        if (ChartData.ChartAddOn.SMA50 in addOns) draw(data.sma50List, ChartData.ChartAddOn.SMA50.color)
        if (ChartData.ChartAddOn.SMA200 in addOns) draw(data.sma200List, ChartData.ChartAddOn.SMA200.color)
        if (ChartData.ChartAddOn.MinMax in addOns) {
            // Indices outside valueList, such as -1, are skipped.
            for (i in listOf(data.minEntryIndex, data.maxEntryIndex).filter { it in 0 until count }) {
                drawCircle(minMaxColor, radius = 6f, center = point(i, data.valueList[i]))
            }
        }
        if (ChartData.ChartAddOn.Events in addOns) {
            data.eventsList.forEachIndexed { i, event ->
                if (event != null && i < count) drawCircle(ChartData.ChartAddOn.Events.color, radius = 4f, center = point(i, data.valueList[i]))
            }
        }
    }
}

/**
 * The chart choices last made, kept in the preferences; a missing or unknown value gives the
 * price chart over one year with no add-ons.
 */
fun readChartConfig(prefs: SharedPreferences): ChartData.Config {
    // A missing key reads as an empty string, so valueOf throws and runCatching falls back to the
    // price chart. An unknown stored name falls back the same way.
    val type = runCatching { ChartData.ChartType.valueOf(prefs.getString("pref_chart_type", "")!!) }.getOrDefault(ChartData.ChartType.Price)
    val period = runCatching { ChartData.TimePeriod.valueOf(prefs.getString("pref_chart_period", "")!!) }.getOrDefault(ChartData.TimePeriod.OneYear)
    val addOns = EnumSet.noneOf(ChartData.ChartAddOn::class.java)
    // Names are checked one at a time, so an unknown name is dropped while the known ones are
    // kept.
    prefs.getStringSet("pref_chart_add_ons", emptySet())!!.forEach { name ->
        runCatching { ChartData.ChartAddOn.valueOf(name) }.onSuccess { addOns.add(it) }
    }
    return ChartData.Config(type, period, addOns)
}

fun writeChartConfig(prefs: SharedPreferences, config: ChartData.Config) {
    // Enum names are stored so that readChartConfig can turn them back with valueOf. edit with its
    // default arguments applies the changes asynchronously.
    prefs.edit {
        putString("pref_chart_type", config.type.name)
        putString("pref_chart_period", config.period.name)
        putStringSet("pref_chart_add_ons", config.addOns.map { it.name }.toSet())
    }
}
