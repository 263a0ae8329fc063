package ru.telvoza.ipscstat.app.export

import com.squareup.moshi.Json

/**
 * Обёртка экспорта сессии в формате iOS: слаг события, время экспорта и список этапов.
 */
data class IOSSessionExport(
    @Json(name = "event_slug") val eventSlug: String,
    @Json(name = "exported_at") val exportedAt: String,
    val stages: List<IOSSessionStage>
)
