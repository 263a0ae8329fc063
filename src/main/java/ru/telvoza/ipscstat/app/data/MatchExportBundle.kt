/*
 * Groups a match with its stages and a map from each StageEntity to its log, whose values may be
 * null.
 */
package ru.telvoza.ipscstat.app.data

import ru.telvoza.ipscstat.app.data.entity.MatchEntity
import ru.telvoza.ipscstat.app.data.entity.StageEntity
import ru.telvoza.ipscstat.app.data.entity.StageLogEntity

data class MatchExportBundle(
    val match: MatchEntity,
    val stages: List<StageEntity>,
    val logs: Map<StageEntity, StageLogEntity?>,
)
