package ru.telvoza.ipscstat.app.data.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Сохранённый результат прохождения этапа.
 *
 * Фото и видео хранятся как имена файлов.
 */
@Entity(
    tableName = "stage_logs",
    foreignKeys = [ForeignKey(
        entity = StageEntity::class,
        parentColumns = ["id"],
        childColumns = ["stageId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("stageId")]
)
data class StageLogEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val stageId: Long,
    val completedAt: Long = System.currentTimeMillis(),
    val followups: Int = 0,
    val delays: Int = 0,
    val choke: String = "IC",
    val notes: String = "",
    val photoFileName: String = "",
    val videoFileName: String = "",
    /** Время записи лога; последний лог этапа — с наибольшим editedAt. */
    val editedAt: Long = System.currentTimeMillis()
)
