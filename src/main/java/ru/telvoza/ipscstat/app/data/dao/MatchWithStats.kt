/*
 * Pairs a match's columns, flattened by @Embedded, with two count columns from a query.
 */
package ru.telvoza.ipscstat.app.data.dao

import androidx.room.Embedded
import ru.telvoza.ipscstat.app.data.entity.MatchEntity

data class MatchWithStats(
    @Embedded val match: MatchEntity,
    val stageCount: Int,
    val completedCount: Int
)
