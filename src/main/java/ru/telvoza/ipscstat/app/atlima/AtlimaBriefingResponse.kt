/*
 * Top-level briefing JSON: a course list that is empty by default, and a nullable
 * publish_briefings flag.
 */
package ru.telvoza.ipscstat.app.atlima

import com.squareup.moshi.Json

data class AtlimaBriefingResponse(
    val courses: List<AtlimaCourseJson> = emptyList(),
    @Json(name = "publish_briefings") val publishBriefings: Boolean? = null
)
