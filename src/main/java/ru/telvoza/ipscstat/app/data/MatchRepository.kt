/*
 * Serves matches, their stages and the stage logs to the app, built on the DAO and a media store
 * for photo and video files. The list flows combine whole tables from the DAO and regroup them in
 * memory, so a change in any of those tables re-emits the full derived list. Creating a match
 * inserts it first and uses the returned id for its stages. Deleting a log or a match removes its
 * media files, looked up by the match's eventSlug, before the database rows. Log reads, saves and
 * deletes all go through the stage's latest log.
 */
package ru.telvoza.ipscstat.app.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

import ru.telvoza.ipscstat.app.atlima.AtlimaBriefingData
import ru.telvoza.ipscstat.app.atlima.AtlimaStageNumberParser
import ru.telvoza.ipscstat.app.data.dao.MatchDao
import ru.telvoza.ipscstat.app.data.dao.StageWithLog
import ru.telvoza.ipscstat.app.data.entity.MatchEntity
import ru.telvoza.ipscstat.app.data.entity.MatchKind
import ru.telvoza.ipscstat.app.data.entity.StageEntity
import ru.telvoza.ipscstat.app.data.entity.StageLogEntity

class MatchRepository(
    private val dao: MatchDao,
    private val mediaStore: MatchMediaStore
) {
    fun observeMatches(): Flow<List<MatchListItem>> = combine(
        dao.observeMatches(),
        dao.observeAllStages(),
        dao.observeAllLogs()
    ) { matches, stages, logs ->
        val stagesByMatch = stages.groupBy(StageEntity::matchId)
        val logsByStage = logs.groupBy(StageLogEntity::stageId)
        // Each match yields one item, and completedCount counts stages with at least one log. For
        // example, 5 stages with logs on stages 2 and 4 give 2 of 5.
        matches.map { match ->
            val matchStages = stagesByMatch[match.id].orEmpty()
            MatchListItem(
                match = match,
                stageCount = matchStages.size,
                completedCount = matchStages.count { stage ->
                    logsByStage[stage.id].orEmpty().isNotEmpty()
                }
            )
        }
    }

    fun observeStagesWithLiveLogs(matchId: Long): Flow<List<StageWithLog>> = combine(
        dao.observeStages(matchId),
        dao.observeAllLogs()
    ) { stages, logs ->
        val logsByStage = logs.groupBy(StageLogEntity::stageId)
        // A stage's latestLog is its log with the greatest completedAt, or null when it has none.
        // On a tie, maxByOrNull keeps the first such log in the DAO's order.
        stages.map { stage ->
            StageWithLog(
                stage = stage,
                latestLog = logsByStage[stage.id]
                    .orEmpty()
                    .maxByOrNull(StageLogEntity::completedAt)
            )
        }
    }

    fun observeMatch(matchId: Long): Flow<MatchEntity?> = dao.observeMatch(matchId)
    fun observeStage(stageId: Long): Flow<StageEntity?> = dao.observeStage(stageId)
    fun observeLatestLog(stageId: Long): Flow<StageLogEntity?> = dao.observeLatestLog(stageId)

    suspend fun getMatch(matchId: Long): MatchEntity? = dao.getMatch(matchId)
    suspend fun getStage(stageId: Long): StageEntity? = dao.getStage(stageId)
    suspend fun getStages(matchId: Long): List<StageEntity> = dao.getStages(matchId)
    suspend fun latestLog(stageId: Long): StageLogEntity? = dao.latestLog(stageId)

    suspend fun createTraining(): Long {
        val locale = Locale("ru")
        // The title and dateText use Russian month names, for example "5 марта".
        val dateLabel = SimpleDateFormat("d MMMM", locale).format(Date())
        // The slug is today's date plus the first 8 characters of a random UUID, so two trainings
        // made on the same day are unlikely to share a slug. This matters because media files are
        // grouped by slug.
        val slug = "training-${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())}-${UUID.randomUUID().toString().take(8)}"
        return dao.insertMatch(
                MatchEntity(
                    eventSlug = slug,
                    title = "Тренировка, $dateLabel",
                    dateText = dateLabel,
                    kindRaw = MatchKind.TRAINING.raw
                )
            )
    }

    suspend fun createAtlimaMatch(data: AtlimaBriefingData): Long {
        val matchId = dao.insertMatch(
                MatchEntity(
                    eventSlug = data.event.slug,
                    title = data.event.title,
                    dateText = data.event.dateText,
                    location = data.event.location,
                    createdAt = System.currentTimeMillis(),
                    kindRaw = MatchKind.ATLIMA.raw
                )
            )
        // Each stage number comes from the course number, or from the course's 1-based position if
        // parsing falls back. The stages are then sorted by that number, so insertion follows
        // stage numbers rather than briefing order.
        val stages = data.courses.mapIndexed { index, course ->
            StageEntity(
                matchId = matchId,
                stageNumber = AtlimaStageNumberParser.parse(
                    courseNumber = course.courseNumber,
                    fallbackIndex = index + 1
                ),
                courseNumber = course.courseNumber,
                title = course.title.orEmpty(),
                briefingJSON = course.rawJson,
                illustrationURL = course.illustration.orEmpty()
            )
        }.sortedBy(StageEntity::stageNumber)
        dao.insertStages(stages)
        return matchId
    }

    suspend fun addNextTrainingStage(matchId: Long): Long {
        // The new stage is numbered one past the highest number already stored for this match, or 1
        // when it has none.
        val nextStageNumber = (dao.maxStageNumber(matchId) ?: 0) + 1
        return dao.insertStage(
            StageEntity(
                matchId = matchId,
                stageNumber = nextStageNumber
            )
        )
    }

    suspend fun finishTraining(matchId: Long) {
        // A missing match is ignored without error. Otherwise the match is copied with only
        // isActive changed.
        val match = dao.getMatch(matchId) ?: return
        dao.updateMatch(match.copy(isActive = false))
    }

    suspend fun saveLog(
        stageId: Long,
        completedAt: Long,
        followups: Int,
        delays: Int,
        choke: String,
        notes: String,
        photoFileName: String,
        videoFileName: String
    ) {
        // The caller supplies completedAt. Because observeStagesWithLiveLogs picks the greatest
        // completedAt, this value decides which log shows as latest there.
        dao.replaceLatestLog(
            stageId = stageId,
            log = StageLogEntity(
            stageId = stageId,
            completedAt = completedAt,
            followups = followups,
            delays = delays,
            choke = choke,
            notes = notes,
            photoFileName = photoFileName,
            videoFileName = videoFileName
            )
        )
    }

    suspend fun deleteLog(stageId: Long) {
        val stage = dao.getStage(stageId) ?: return
        val match = dao.getMatch(stage.matchId) ?: return
        // If the stage, its match or its latest log is missing, the method stops before deleting
        // anything. Both media files are removed under the match's slug before the log row.
        val log = dao.latestLog(stageId) ?: return
        mediaStore.deleteFile(match.eventSlug, log.photoFileName)
        mediaStore.deleteFile(match.eventSlug, log.videoFileName)
        dao.deleteLog(log)
    }

    suspend fun deleteMatch(matchId: Long) {
        val match = dao.getMatch(matchId) ?: return
        // All media stored under the match's slug is removed before the match row is deleted.
        mediaStore.deleteAll(match.eventSlug)
        dao.deleteMatch(match)
    }

    suspend fun exportBundle(matchId: Long): MatchExportBundle {
        // A missing match throws IllegalStateException here, unlike the delete methods, which
        // return silently.
        val match = dao.getMatch(matchId) ?: error("Матч не найден")
        val stages = dao.getStages(matchId)
        // Each stage maps to its latest log, or to null when it has none. This takes one DAO query
        // per stage.
        val logs = stages.associateWith { stage -> dao.latestLog(stage.id) }
        return MatchExportBundle(match = match, stages = stages, logs = logs)
    }
}
