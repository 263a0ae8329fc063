/*
 * Turns an Atlima course label into a stage number: "Stage 4" gives 4, "C-07" gives 7, and no
 * positive digits gives fallbackIndex.
 */
package ru.telvoza.ipscstat.app.atlima

object AtlimaStageNumberParser {
    private val stageRegex = Regex("(?i)stage\\s*(\\d+)")

    fun parse(courseNumber: String, fallbackIndex: Int): Int {
        stageRegex.find(courseNumber)?.groupValues?.getOrNull(1)?.toIntOrNull()?.let { return it }
        val digits = courseNumber.filter(Char::isDigit).toIntOrNull()
        return digits?.takeIf { it > 0 } ?: fallbackIndex
    }
}
