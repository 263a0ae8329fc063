package ru.telvoza.ipscstat.app.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Соревнование (или тренировочная сессия).
 */
@Entity(tableName = "matches")
data class MatchEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    /** Идентификатор (slug) события. */
    val eventSlug: String,
    val title: String = "",
    val dateText: String = "",
    val location: String = "",
    val briefingFetchedAt: Long? = null,
    val isActive: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    /** MatchKind.raw; ATLIMA по умолчанию. */
    val kindRaw: String = MatchKind.ATLIMA.raw
) {
    /**
     * Any stored kindRaw that matches no MatchKind reads as ATLIMA, so such rows still load.
     */
    val kind: MatchKind get() = MatchKind.fromRaw(kindRaw)
    val isTraining: Boolean get() = kind == MatchKind.TRAINING
    /** Slug соревнования, очищенный для имени папки экспорта. */
    val exportFolderName: String
        get() = eventSlug.replace("/", "-").trim().ifEmpty { "match" }
}
