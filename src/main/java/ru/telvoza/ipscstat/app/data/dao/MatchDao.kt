/*
 * Room DAO for matches, their stages and the result logs kept for each stage. Reads come in two
 * forms: observe methods return a Flow that emits again whenever the queried table changes, and
 * suspend getters return a single snapshot. Stages are linked to a match by matchId and ordered by
 * stageNumber. Logs are linked to a stage by stageId, and the one with the newest editedAt counts
 * as current. replaceLatestLog runs latestLog, insertLog and updateLog in one transaction, so an
 * existing current log is overwritten rather than joined by another row.
 */
package ru.telvoza.ipscstat.app.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import ru.telvoza.ipscstat.app.data.entity.MatchEntity
import ru.telvoza.ipscstat.app.data.entity.StageEntity
import ru.telvoza.ipscstat.app.data.entity.StageLogEntity

@Dao
interface MatchDao {
    // -- матчи -------------------------------------------------
    @Query("SELECT * FROM matches ORDER BY createdAt DESC")
    fun observeMatches(): Flow<List<MatchEntity>>

    /**
     * Emits null while no row has this id, for example after deleteMatch.
     */
    @Query("SELECT * FROM matches WHERE id = :id")
    fun observeMatch(id: Long): Flow<MatchEntity?>

    @Query("SELECT * FROM matches WHERE id = :id")
    suspend fun getMatch(id: Long): MatchEntity?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertMatch(match: MatchEntity): Long

    /**
     * Rows are matched by primary key, so a match that was never inserted changes nothing.
     */
    @Update
    suspend fun updateMatch(match: MatchEntity)

    /**
     * The CASCADE foreign key on StageEntity.matchId also removes this match's stages.
     */
    @Delete
    suspend fun deleteMatch(match: MatchEntity)

    // -- этапы -------------------------------------------------
    @Query("SELECT * FROM stages WHERE matchId = :matchId ORDER BY stageNumber")
    fun observeStages(matchId: Long): Flow<List<StageEntity>>

    @Query("SELECT * FROM stages WHERE id = :id")
    fun observeStage(id: Long): Flow<StageEntity?>

    @Query("SELECT * FROM stages WHERE id = :id")
    suspend fun getStage(id: Long): StageEntity?

    @Query("SELECT * FROM stages WHERE matchId = :matchId ORDER BY stageNumber")
    suspend fun getStages(matchId: Long): List<StageEntity>

    /**
     * REPLACE deletes and reinserts any stage whose id already exists. The returned row ids follow
     * the input order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStages(stages: List<StageEntity>): List<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStage(stage: StageEntity): Long

    // -- логи результатов -------------------------------------
    @Query("""
        SELECT * FROM stage_logs
        WHERE stageId = :stageId
        ORDER BY editedAt DESC LIMIT 1
    """)
    /**
     * When two logs share the same editedAt, the query does not fix which of them is returned.
     */
    suspend fun latestLog(stageId: Long): StageLogEntity?

    @Query("""
        SELECT * FROM stage_logs
        WHERE stageId = :stageId
        ORDER BY editedAt DESC LIMIT 1
    """)
    fun observeLatestLog(stageId: Long): Flow<StageLogEntity?>

    /**
     * Returns every log of the given stages, not only the latest one.
     */
    @Query("SELECT * FROM stage_logs WHERE stageId IN (:stageIds)")
    suspend fun logsForStages(stageIds: List<Long>): List<StageLogEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLog(log: StageLogEntity): Long

    @Update
    suspend fun updateLog(log: StageLogEntity)

    @Delete
    suspend fun deleteLog(log: StageLogEntity)

    /** Обновляет последний лог этапа или вставляет новый, если его нет; возвращает id лога. */
    @Transaction
    suspend fun replaceLatestLog(stageId: Long, log: StageLogEntity): Long {
        val existing = latestLog(stageId)
        return if (existing == null) {
            // copy forces stageId to the argument, so any stageId already set on log is ignored.
            insertLog(log.copy(stageId = stageId))
        } else {
            // Reusing existing.id overwrites that row in place. For example, with logs 3 (editedAt
            // 100) and 7 (editedAt 200), row 7 is rewritten and 7 is returned.
            updateLog(log.copy(id = existing.id, stageId = stageId))
            existing.id
        }
    }

    /**
     * MAX over no rows yields NULL, so this returns null for a match with no stages.
     */
    @Query("SELECT MAX(stageNumber) FROM stages WHERE matchId = :matchId")
    suspend fun maxStageNumber(matchId: Long): Int?

    // -- агрегаты ---------------------------------------------
    @Query("SELECT * FROM stages")
    fun observeAllStages(): Flow<List<StageEntity>>

    @Query("SELECT * FROM stage_logs")
    fun observeAllLogs(): Flow<List<StageLogEntity>>
}
