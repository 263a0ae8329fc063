/*
 * Moshi maps each event from JSON, and the @Json names bind the snake_case date keys; only id and
 * title are required, everything else defaults to null.
 */
package ru.telvoza.ipscstat.app.atlima

import com.squareup.moshi.Json

data class AtlimaEvent(
  val id: Int,
  val title: String,
  @Json(name = "start_event_date") val startEventDate: String? = null,
  @Json(name = "end_event_date") val endEventDate: String? = null,
  val city: AtlimaPlace? = null,
  val region: AtlimaPlace? = null
)
