/*
 * Defines the navigation route patterns, which use {placeholders}, and helpers that fill each
 * placeholder with an id.
 */
package ru.telvoza.ipscstat.app.ui.navigation

object Routes {
    const val MATCH_LIST = "matches"
    const val ADD_MATCH = "add_match"
    const val MATCH = "match/{matchId}"
    const val TRAINING = "training/{matchId}"
    const val STAGE = "stage/{stageId}"
    const val ONBOARDING = "onboarding"

    /**
     * For example, match(7) gives "match/7", which fits the MATCH pattern.
     */
    fun match(id: Long) = "match/$id"
    fun training(id: Long) = "training/$id"
    fun stage(id: Long) = "stage/$id"
}
