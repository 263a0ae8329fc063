/*
 * A title and content pair, both defaulting to empty strings rather than null.
 */
package ru.telvoza.ipscstat.app.atlima

data class AtlimaInfoBlock(
  val title: String = "",
  val content: String = ""
)
