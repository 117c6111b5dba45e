/*
 * Unit tests for SchengenCalculator covering days counted in the window, remaining days, status
 * thresholds, the next reset and planned-day violations. Each test checks a set of days built
 * relative to one fixed reference day.
 */
package com.lanmevan.driverdayplanner

import com.lanmevan.driverdayplanner.data.Driver
import com.lanmevan.driverdayplanner.data.SchengenStatus
import com.lanmevan.driverdayplanner.logic.SchengenCalculator
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The 90/180 rules the app rests on, at their edges. */
class CalculatorTest {
    private val today = LocalDate.of(2026, 6, 30)

    @Test fun windowCountsTheLast180DaysUpToTheReferenceDayOnly() {
        val days = setOf(today.minusDays(180), today.minusDays(179), today, today.plusDays(1))
        // Of the four days, the one 180 days back and the one after the reference day fall outside
        // the window, which leaves the day 179 back and the reference day itself, so 2.
        assertEquals(2, SchengenCalculator.calculateDaysUsed(days, today))
    }

    @Test fun daysRemainingStopAtZero() {
        // 95 consecutive days ending on the reference day is 5 over 90, and the remaining count is
        // expected to be clamped to 0 rather than -5.
        val overstay = Driver(name = "Over", schengenDays = (0L until 95L).map { today.minusDays(it) }.toSet())
        assertEquals(0, SchengenCalculator.calculateDaysRemaining(overstay, today))
    }

    @Test fun statusThresholdsAre30And10() {
        assertEquals(
            listOf(SchengenStatus.SAFE, SchengenStatus.WARNING, SchengenStatus.WARNING, SchengenStatus.CRITICAL),
            listOf(31, 30, 10, 9).map { SchengenCalculator.getStatus(it) }
        )
    }

    @Test fun nextResetFreesTheOldestBlockOnly() {
        val days = setOf(today.minusDays(179), today.minusDays(178), today.minusDays(177), today.minusDays(100))
        // The day 179 back leaves the window tomorrow, and the expected 3 freed days show that the
        // adjacent days 178 and 177 back count as one block with it, while the day 100 back does
        // not.
        val reset = SchengenCalculator.calculateNextReset(days, today)!!
        assertEquals(1, reset.daysUntil)
        assertEquals(3, reset.daysFreed)
        assertEquals(today.plusDays(1), reset.nextFreeDate)
        // A set with nothing inside the window up to the reference day gives null, whether a day
        // is too old or still in the future.
        assertNull(SchengenCalculator.calculateNextReset(setOf(today.minusDays(180), today.plusDays(3)), today))
    }

    @Test fun futureViolationsNameEachPlannedDayOverTheLimit() {
        // 88 days up to the reference day plus 4 planned days: the planned days reach 89, 90, 91
        // and 92 days in their windows, so only the third and fourth are over, by 1 and 2.
        val days = (0L until 88L).map { today.minusDays(it) }.toSet() + (1L..4L).map { today.plusDays(it) }
        val violations = SchengenCalculator.checkFutureViolations(days, today)
        assertEquals(listOf(today.plusDays(3), today.plusDays(4)), violations.map { it.date })
        assertEquals(listOf(1, 2), violations.map { it.overBy })
        assertTrue(SchengenCalculator.checkFutureViolations(days.filter { !it.isAfter(today) }.toSet(), today).isEmpty())
    }
}
