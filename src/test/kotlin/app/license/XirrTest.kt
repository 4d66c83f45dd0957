package app.license

import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class XirrTest {
    @Test
    fun unsortedFlowsGiveTheAnnualRate() {
        // 1000 in, 1100 back one (non-leap) year later, listed out of order: 10 % a year.
        val flows = listOf(
            LocalDate(2022, 1, 1) to 1100.0,
            LocalDate(2021, 1, 1) to -1000.0,
        )
        assertEquals(0.10, Xirr.xirrWithDates(flows), 1e-3)
    }
}
