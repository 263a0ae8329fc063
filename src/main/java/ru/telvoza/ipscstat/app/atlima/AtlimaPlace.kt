/*
 * Wraps one optional title, which is null when omitted.
 */
package ru.telvoza.ipscstat.app.atlima

data class AtlimaPlace(
  val title: String? = null
)
