/*
 * Groups a match, a stage and a stage log for a stage-log screen; every field defaults to null.
 */
package ru.telvoza.ipscstat.app.ui.screens

import ru.telvoza.ipscstat.app.data.entity.MatchEntity
import ru.telvoza.ipscstat.app.data.entity.StageEntity
import ru.telvoza.ipscstat.app.data.entity.StageLogEntity

data class StageLogUiState(
    val match: MatchEntity? = null,
    val stage: StageEntity? = null,
    val log: StageLogEntity? = null,
)
