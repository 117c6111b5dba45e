package com.lanmevan.driverdayplanner.logic

import com.lanmevan.driverdayplanner.data.Driver
import com.lanmevan.driverdayplanner.data.SchengenStatus
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Motor de cálculo Schengen 90/180 días.
 *
 * El driver tiene un campo `schengenDays: Set<LocalDate>` con las fechas
 * en las que se encuentra dentro del Área Schengen.
 *
 * La regla Schengen establece un máximo de 90 días cualesquiera
 * en cualquier ventana de 180 días consecutivos.
 */
object SchengenCalculator {

    const val MAX_DAYS = 90
    const val WINDOW_DAYS = 180L

    /**
     * Calcula los días Schengen USADOS dentro de la ventana de 180 días
     * que termina en la fecha de referencia.
     *
     * @param schengenDays  Conjunto de días Schengen registrados
     * @param referenceDate Fecha de referencia (por defecto hoy)
     */
    fun calculateDaysUsed(schengenDays: Set<LocalDate>, referenceDate: LocalDate = LocalDate.now()): Int {
        // The window includes both ends and spans 180 days. For a reference day R, it runs from
        // R-179 to R. Dates after R, such as planned days, are not counted.
        val windowStart = referenceDate.minusDays(WINDOW_DAYS - 1)
        return schengenDays.count { date ->
            !date.isBefore(windowStart) && !date.isAfter(referenceDate)
        }
    }

    /**
     * Días que quedan disponibles en la ventana actual.
     */
    fun calculateDaysRemaining(driver: Driver, referenceDate: LocalDate = LocalDate.now()): Int {
        val used = calculateDaysUsed(driver.schengenDays, referenceDate)
        // The result is clamped so that an overstay of, say, 95 used days reports 0 rather than
        // -5.
        return (MAX_DAYS - used).coerceAtLeast(0)
    }

    /**
     * Estado Schengen según los días restantes.
     */
    fun getStatus(daysRemaining: Int): SchengenStatus {
        // A value of 31 or more is SAFE, 10 to 30 is WARNING, and below 10 is CRITICAL. A value of
        // exactly 30 is therefore WARNING.
        return when {
            daysRemaining > 30   -> SchengenStatus.SAFE
            daysRemaining >= 10  -> SchengenStatus.WARNING
            else                 -> SchengenStatus.CRITICAL
        }
    }

    /**
     * Comprueba si un conjunto de días provocaría superar el límite Schengen
     * en CUALQUIER día del futuro (posterior a hoy).
     *
     * @param schengenDays  Conjunto de días Schengen proyectados.
     */
    fun checkFutureViolations(schengenDays: Set<LocalDate>, today: LocalDate = LocalDate.now()): List<Violation> {
        // Only dates after today are checked as window ends. Each window still counts every day in
        // the set, including past ones.
        val futureDays = schengenDays.filter { it.isAfter(today) }.sorted()
        if (futureDays.isEmpty()) return emptyList()

        val violations = mutableListOf<Violation>()

        for (futureDate in futureDays) {
            // Ventana de 180 días que termina en futureDate
            val windowStart = futureDate.minusDays(WINDOW_DAYS - 1)
            // The count is rebuilt for each future date, so the cost grows with future days times
            // total days. One Violation is recorded per future day over 90, not once per trip.
            val usedInWindow = schengenDays.count { date ->
                !date.isBefore(windowStart) && !date.isAfter(futureDate)
            }
            if (usedInWindow > MAX_DAYS) {
                violations.add(
                    Violation(
                        date = futureDate,
                        used = usedInWindow,
                        overBy = usedInWindow - MAX_DAYS
                    )
                )
            }
        }

        return violations
    }

    data class Violation(
        val date: LocalDate,
        val used: Int,
        val overBy: Int
    )

    /**
     * Deduplica un conjunto de fechas, devolviendo solo fechas únicas
     * ordenadas de menor a mayor.
     */
    fun deduplicateDays(days: Set<LocalDate>): Set<LocalDate> {
        /**
         * The input is already a Set, so nothing is removed. This only returns the dates in
         * ascending order.
         */
        return days.toSortedSet()
    }

    data class ResetInfo(
        val daysUntil: Int,
        val daysFreed: Int,
        val nextFreeDate: LocalDate
    )

    /**
     * Calcula cuántos días faltan hasta el próximo reset y cuántos recuperará.
     *
     * Cuando expira el día más antiguo, cae fuera de la ventana
     * de 180 días y se libera su día correspondiente. Los días contiguos caen
     * en el mismo instante, formando un bloque.
     */
    fun calculateNextReset(
        schengenDays: Set<LocalDate>,
        referenceDate: LocalDate = LocalDate.now()
    ): ResetInfo? {
        if (schengenDays.isEmpty()) return null

        val windowStart = referenceDate.minusDays(WINDOW_DAYS - 1)
        val activeDays = schengenDays
            .filter { date -> !date.isBefore(windowStart) && !date.isAfter(referenceDate) }
            .sorted()

        if (activeDays.isEmpty()) return null

        val oldestDay = activeDays.first()
        /**
         * This is the number of days until the oldest active day leaves the window. A day at R-179
         * gives 180-179 = 1, so it drops out tomorrow. A day at R gives 180.
         */
        val daysUntil = (WINDOW_DAYS - ChronoUnit.DAYS.between(oldestDay, referenceDate)).toInt()

        if (daysUntil < 0) return null

        var daysFreed = 1
        var current = oldestDay
        /**
         * Only the run of consecutive days starting at the oldest day is counted. For example,
         * oldest days followed by R-100 give daysFreed = 3. Later runs are
         * ignored.
         */
        for (i in 1 until activeDays.size) {
            val next = activeDays[i]
            if (ChronoUnit.DAYS.between(current, next).toInt() == 1) {
                daysFreed++
                current = next
            } else {
                break
            }
        }

        val nextFreeDate = referenceDate.plusDays(daysUntil.toLong())
        return ResetInfo(daysUntil, daysFreed, nextFreeDate)
    }
}
