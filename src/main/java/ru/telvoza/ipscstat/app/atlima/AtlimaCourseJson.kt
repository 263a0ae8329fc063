/*
 * JSON shape of one course. Snake_case keys map to fields through @Json names, and every field
 * except id has a default.
 */
package ru.telvoza.ipscstat.app.atlima

import com.squareup.moshi.Json

/**
 * A payload without id cannot be decoded. The second stage-info and block lists, view_time and
 * removed have no matching field in AtlimaCourse.
 */
data class AtlimaCourseJson(
    val id: Int,
    val illustration: String? = null,
    @Json(name = "course_number") val courseNumber: String = "",
    val title: String? = null,
    @Json(name = "stage_info") val stageInfo: List<AtlimaInfoBlock>? = null,
    @Json(name = "highlighted_horizontal_blocks") val highlightedHorizontalBlocks: List<AtlimaInfoBlock>? = null,
    @Json(name = "stage_info2") val stageInfo2: List<AtlimaInfoBlock>? = null,
    @Json(name = "highlighted_horizontal_blocks2") val highlightedHorizontalBlocks2: List<AtlimaInfoBlock>? = null,
    val targets: List<AtlimaTarget>? = null,
    val descriptions: List<AtlimaInfoBlock>? = null,
    @Json(name = "view_time") val viewTime: Int? = null,
    val removed: Boolean? = null
)
