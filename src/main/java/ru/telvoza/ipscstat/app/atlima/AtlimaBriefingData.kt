/*
 * Pairs one event's info with its list of parsed courses.
 */
package ru.telvoza.ipscstat.app.atlima

data class AtlimaBriefingData(
    val event: AtlimaEventInfo,
    val courses: List<AtlimaCourse>
)
