/*
 * Course model whose block and target lists are non-null, unlike in AtlimaCourseJson, plus a
 * rawJson string.
 */
package ru.telvoza.ipscstat.app.atlima

data class AtlimaCourse(
    val id: Int,
    val illustration: String?,
    val courseNumber: String,
    val title: String?,
    val stageInfo: List<AtlimaInfoBlock>,
    val highlightedHorizontalBlocks: List<AtlimaInfoBlock>,
    val targets: List<AtlimaTarget>,
    val descriptions: List<AtlimaInfoBlock>,
    val rawJson: String
)
