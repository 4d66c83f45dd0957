/*
 * Maps chart x values to date labels by indexing the given dates, using month and two-digit year
 * past 31 dates and day and month otherwise.
 */
package app.ui.common

import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.components.AxisBase
import java.util.Locale
import org.joda.time.LocalDate
import org.joda.time.format.DateTimeFormat

class DateAxisFormatter(private val dates: List<LocalDate>) : ValueFormatter() {
    /**
     * A value of 2.7 truncates to dates[2], and any value outside the list gets an empty label.
     */
    override fun getAxisLabel(value: Float, axis: AxisBase): String = if (value >= 0 && value < dates.size) {
        if (dates.size > 31)
            DateTimeFormat.forPattern("MMM''yy").withLocale(Locale.US).print(dates[value.toInt()])
        else
            DateTimeFormat.forPattern("dd MMM").withLocale(Locale.US).print(dates[value.toInt()])
    } else {
        ""
    }
}
