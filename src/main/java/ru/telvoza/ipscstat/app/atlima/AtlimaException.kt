/*
 * A sealed set of errors with Russian messages, so a when over AtlimaException can cover every
 * case without an else branch.
 */
package ru.telvoza.ipscstat.app.atlima

sealed class AtlimaException(message: String) : Exception(message) {
  class InvalidUrl : AtlimaException(
    "Неверный URL. Ожидается ссылка на брифинг Atlima или slug события."
  )
  class InvalidSlug : AtlimaException("Не удалось определить slug события.")
  /**
   * This is the only variant whose message is supplied by the caller.
   */
  class Network(message: String) : AtlimaException(message)
  class EmptyBriefing : AtlimaException("Брифинг пуст или ещё не опубликован.")
}
