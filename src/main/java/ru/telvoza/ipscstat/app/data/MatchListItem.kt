/*
 * Pairs a match with its stage total and completed-stage count for listing.
 */
package ru.telvoza.ipscstat.app.data

import ru.telvoza.ipscstat.app.data.entity.MatchEntity

data class MatchListItem(
    val match: MatchEntity,
    val stageCount: Int,
    val completedCount: Int,
)
