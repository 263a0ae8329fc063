/*
 * Tests logging a stage through the UI with faked camera results, then the DAO's replace and
 * newest-log rules directly. The UI test saves, reopens and edits, then deletes, checking the
 * database and media files after each step.
 */
package ru.telvoza.ipscstat.app

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.telvoza.ipscstat.app.data.entity.StageLogEntity

@RunWith(RobolectricTestRunner::class)
class StageLogTest {
    val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val run = laterRun(app)

    private val dao get() = container.database.matchDao()

    @Test
    fun logsAStageWithPhotoAndVideoThenReplacesAndDeletesIt() {
        val stage = stages(seedMatch("1")).single()
        app.tap("Кубок \"Осень\"")
        app.tap("Этап 1")
        app.type("Доборы", "2")
        app.type("Задержки", "1")
        app.tap("M")
        app.type("Заметки", "ранний старт")
        app.tap("Снять фото")
        app.answerCamera()
        app.tap("Снять видео")
        app.answerCamera()
        app.tap("Сохранить")
        app.find("Записан")
        val log = runBlocking { dao.latestLog(stage.id) }!!
        // Media names follow the stage number, so stage 1 gives "stage-1-photo.jpg".
        assertEquals(
            listOf(2, 1, "M", "ранний старт", "stage-1-photo.jpg", "stage-1-video.mp4"),
            listOf(log.followups, log.delays, log.choke, log.notes, log.photoFileName, log.videoFileName),
        )
        val photo = container.mediaStore.photoFile("cup", log.photoFileName)
        val video = container.mediaStore.videoFile("cup", log.videoFileName)
        // Both files hold the 1024 bytes that answerCamera wrote.
        assertEquals(listOf(1024L, 1024L), listOf(photo.length(), video.length()))

        app.tap("Этап 1")
        app.find("Видео: stage-1-video.mp4")
        // Reopening the stage pre-fills the fields from the saved log.
        app.onNode(hasSetTextAction() and hasText("Доборы")).assert(hasText("2"))
        app.type("Доборы", "3")
        app.tap("Сохранить")
        app.find("Записан")
        app.settle()
        // A single log with 3 shows that the second save replaced the first instead of adding one.
        assertEquals(listOf(3), runBlocking { dao.logsForStages(listOf(stage.id)) }.map { it.followups })

        app.tap("Этап 1")
        app.tap("Удалить запись")
        app.find("Не записан")
        app.settle()
        assertNull(runBlocking { dao.latestLog(stage.id) })
        // Deleting the log also removes its photo and video files.
        assertFalse(photo.exists() || video.exists())
    }

    @Test
    fun replaceLatestLogInsertsForAStageWithoutOneElseUpdatesTheNewest() = runBlocking {
        val (first, second) = stages(seedMatch("1", "2"))
        // With no log yet it inserts, and the stored row takes the stage id passed in, not the
        // entity's 0.
        val inserted = dao.replaceLatestLog(first.id, StageLogEntity(stageId = 0, followups = 1))
        assertEquals(first.id, dao.latestLog(first.id)!!.stageId)

        val older = dao.insertLog(StageLogEntity(stageId = second.id, followups = 1, editedAt = 1))
        val newest = dao.insertLog(StageLogEntity(stageId = second.id, followups = 2, editedAt = 2))
        // With logs present, the one with the highest editedAt is updated in place and its id is
        // returned; the older log stays at 1.
        assertEquals(newest, dao.replaceLatestLog(second.id, StageLogEntity(stageId = second.id, followups = 9)))
        assertEquals(
            mapOf(inserted to 1, older to 1, newest to 9),
            dao.logsForStages(listOf(first.id, second.id)).associate { it.id to it.followups },
        )
    }

    @Test
    fun eachStagePairsWithItsNewestLogOrNull() = runBlocking {
        val (first, second) = stages(seedMatch("1", "2"))
        // The newer log is inserted first, so the pairing must follow completedAt, not insertion
        // order. A stage with no logs pairs with null.
        dao.insertLog(StageLogEntity(stageId = first.id, completedAt = 20, notes = "new"))
        dao.insertLog(StageLogEntity(stageId = first.id, completedAt = 10, notes = "old"))
        val pairs = container.repository.observeStagesWithLiveLogs(first.matchId).first()
        assertEquals(listOf(first.id to "new", second.id to null), pairs.map { it.stage.id to it.latestLog?.notes })
    }
}
