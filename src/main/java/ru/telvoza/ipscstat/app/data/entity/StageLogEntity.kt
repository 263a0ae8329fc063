package ru.telvoza.ipscstat.app.data.entity

/**
 * Сохранённый результат прохождения этапа.
 *
 * Фото и видео хранятся как имена файлов.
 */
data class StageLogEntity(
    val id: Long = 0,
    val stageId: Long,
    val completedAt: Long = System.currentTimeMillis(),
    val followups: Int = 0,
    val delays: Int = 0,
    val choke: String = "IC",
    val notes: String = "",
    val photoFileName: String = "",
    val videoFileName: String = ""
)
