/*
 * Plain event record whose four fields are all required, non-null strings.
 */
package ru.telvoza.ipscstat.app.atlima

data class AtlimaEventInfo(
  val slug: String,
  val title: String,
  val dateText: String,
  val location: String
)
