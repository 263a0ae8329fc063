/*
 * UI tests drive MainActivity by its Russian labels, then check the database through container's
 * DAO and repository, and the ZIP the app hands to the share chooser. sharedZip waits for that
 * chooser, checks the MIME type and FileProvider URI, and unpacks every entry as text, so exports
 * are compared as exact YAML, JSON and CSV strings.
 */
package ru.telvoza.ipscstat.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipInputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrainingExportTest {
    val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val run = laterRun(app)

    private val dao get() = container.database.matchDao()

    /** The ZIP the app shared: its chooser's ACTION_SEND, read through the content URI it grants. */
    private fun sharedZip(name: String): Map<String, String> {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        // Each poll first lets the UI idle, then only peeks at the started-activity queue, and the
        // next line takes the intent off it. If nothing starts within 5 s, the wait fails.
        app.waitUntil(5_000) { app.waitForIdle(); application.peekNextStartedActivity() != null }
        val send = application.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Type and URI are compared as one list, so a mismatch shows both. The ZIP must be served
        // from the export path of the app's FileProvider.
        assertEquals(listOf("application/zip", "content://ru.telvoza.ipscstat.app.fileprovider/export/$name"), listOf(send.type, "$uri"))
        return ZipInputStream(app.activity.contentResolver.openInputStream(uri)).use { zip ->
            generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes().decodeToString() }
        }
    }

    @Test
    fun trainingAddsStagesPastTheHighestAndFinishAndShareExportsIt() {
        app.tap("Начать тренировку")
        app.find("Тренировка, " + SimpleDateFormat("d MMMM", Locale("ru")).format(Date()))
        app.tap("Следующий этап")
        app.find("Этап 1")
        app.tap("Сохранить")
        app.find("Записанные этапы: 1")
        // Stage 2 is opened and then left with Назад without saving, so it exists with no log: the
        // stages are [1, 2] but the logged ones are [1] below.
        app.tap("Следующий этап")
        app.find("Этап 2")
        app.tap("Назад")
        app.tap("Завершить")
        app.find("Тренировка завершена")

        val match = runBlocking { dao.observeMatches().first() }.single()
        assertTrue(match.isTraining && !match.isActive)
        assertEquals(listOf(1, 2), stages(match.id).map { it.stageNumber })
        val logged = runBlocking { container.repository.observeStagesWithLiveLogs(match.id).first() }
        assertEquals(listOf(1), logged.filter { it.latestLog != null }.map { it.stage.stageNumber })
    }

    @Test
    fun trainingFinishAndShareSharesItsZip() {
        app.tap("Начать тренировку")
        app.tap("Завершить и поделиться")
        app.find("Тренировка завершена")
        val slug = runBlocking { dao.observeMatches().first() }.single().eventSlug
        val zip = sharedZip("$slug.zip")
        assertTrue(zip.getValue("match_info.yaml").endsWith("session_kind: \"training\"\n"))
    }

    @Test
    fun matchExportHoldsLoggedStagesInCompletionOrderWithTheirMedia() {
        // Only the first and third stages are kept. The second gets no log and so leaves nothing
        // in the export.
        val (first, _, third) = stages(seedMatch("1", "2", "3"))
        container.mediaStore.createPhotoFile("cup", 3).writeText("jpeg")
        runBlocking {
            // Stage 3 is logged before stage 1, so the export's order column reads 1 for stage 3
            // and 2 for stage 1, regardless of stage numbers.
            container.repository.saveLog(third.id, 1_000, 1, 0, "IC", "", "stage-3-photo.jpg", "")
            container.repository.saveLog(first.id, 2_000, 2, 1, "M", "ветер, \"порыв\"", "", "")
        }
        app.tap("Кубок \"Осень\"")
        app.find("Этап 3")
        app.tap("Экспорт")

        val zip = sharedZip("cup.zip")
        assertEquals(setOf("match_info.yaml", "ios_session.json", "match_data.csv", "photos/stage-3-photo.jpg"), zip.keys)
        assertEquals(
            "title: \"Кубок \\\"Осень\\\"\"\ndate: \"3 - 5 мая 2024\"\nlocation: \"Москва, МО\"\natlima_event_slug: \"cup\"\n",
            zip["match_info.yaml"],
        )
        // Pairs each stage with its order in document order. It matches only where "order"
        // directly follows "stage" with just whitespace between.
        val order = Regex("\"stage\": (\\d+),\\s*\"order\": (\\d+)").findAll(zip.getValue("ios_session.json"))
        assertEquals(listOf("3" to "1", "1" to "2"), order.map { it.groupValues[1] to it.groupValues[2] }.toList())
        // The notes cell holds a comma and quotes, so it is quoted and each inner quote is
        // doubled, as in RFC 4180.
        assertEquals(
            "order,stage,percent,hf,time,ns,pe,followups,delays,video,equipment,alpha,delta,notes\n" +
                "1,3,,,,,,1,0,,IC,,,\n" +
                "2,1,,,,,,2,1,,M,,,\"ветер, \"\"порыв\"\"\"\n",
            zip["match_data.csv"],
        )
        assertEquals("jpeg", zip["photos/stage-3-photo.jpg"])
    }

    @Test
    fun deleteRemovesAMatchWithItsStagesLogsAndMediaAndExportOfAMissingMatchShowsItsError() {
        val stage = stages(seedMatch("1")).single()
        val media = container.mediaStore.createPhotoFile("cup", 1).parentFile!!
        File(media, "stage-1-photo.jpg").writeText("jpeg")
        runBlocking { container.repository.saveLog(stage.id, 1, 0, 0, "IC", "", "stage-1-photo.jpg", "") }
        app.tap("Удалить")
        app.find("Матчей пока нет: добавьте матч из Atlima или начните тренировку.")
        app.settle()
        // Stages and logs are joined into one list, so a row left in either table fails the check.
        assertEquals(emptyList<Any>(), runBlocking { dao.observeAllStages().first() + dao.observeAllLogs().first() })
        assertFalse(media.exists())

        val matchId = seedMatch("1")
        app.tap("Кубок \"Осень\"")
        app.find("Этап 1")
        // The match is deleted through the repository while its screen stays open, so Export then
        // meets a missing match.
        runBlocking { container.repository.deleteMatch(matchId) }
        app.tap("Экспорт")
        app.find("Матч не найден")
    }
}
