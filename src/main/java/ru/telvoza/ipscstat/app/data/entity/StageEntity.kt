/*
 * Stage row that belongs to a match through matchId. Deleting the match cascades to its stages,
 * and the matchId index serves the per-match queries.
 */
package ru.telvoza.ipscstat.app.data.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "stages",
    foreignKeys = [ForeignKey(
        entity = MatchEntity::class,
        parentColumns = ["id"],
        childColumns = ["matchId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("matchId")]
)
/**
 * stageNumber sets the order of stages within a match.
 */
data class StageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val matchId: Long,
    val stageNumber: Int,
    val courseNumber: String = "",
    val title: String = "",
    val briefingJSON: String = "",   // брифинг как JSON
    val illustrationURL: String = ""
)
