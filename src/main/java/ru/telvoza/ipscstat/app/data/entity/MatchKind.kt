/*
 * Maps stored strings to session kinds. fromRaw falls back to ATLIMA for any unknown string.
 */
package ru.telvoza.ipscstat.app.data.entity

/** Вид сессии: соревнование или тренировка. */
enum class MatchKind(val raw: String) {
    ATLIMA("atlima"),
    TRAINING("training");

    companion object {
        fun fromRaw(raw: String) = entries.firstOrNull { it.raw == raw } ?: ATLIMA
    }
}
