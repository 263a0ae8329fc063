package ru.telvoza.ipscstat.app.export

import com.squareup.moshi.Json

/**
 * Запись одного этапа в экспорте для iOS. Поле `video` необязательно.
 */
data class IOSSessionStage(
    val stage: Int,
    val order: Int,
    @Json(name = "completed_at") val completedAt: String,
    val followups: Int,
    val delays: Int,
    val choke: String,
    val notes: String,
    @Json(name = "video") val video: String = ""
)
