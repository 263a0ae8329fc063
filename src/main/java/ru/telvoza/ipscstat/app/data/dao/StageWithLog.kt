/*
 * Holds a stage together with the log whose stageId equals the stage's id, or null when the stage
 * has none.
 */
package ru.telvoza.ipscstat.app.data.dao

import androidx.room.Embedded
import androidx.room.Relation
import ru.telvoza.ipscstat.app.data.entity.StageEntity
import ru.telvoza.ipscstat.app.data.entity.StageLogEntity

data class StageWithLog(
    @Embedded val stage: StageEntity,
    @Relation(parentColumn = "id", entityColumn = "stageId")
    val latestLog: StageLogEntity?
)
