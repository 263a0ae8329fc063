/*
 * Tests the briefing import end to end against a MockWebServer shared by the whole class. The
 * import screen is driven by its text, and the stored match and stages are read back. Each failure
 * must show its message and store nothing. AtlimaService is also called directly to check date
 * text and stage numbers.
 */
package ru.telvoza.ipscstat.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.telvoza.ipscstat.app.atlima.AtlimaException
import ru.telvoza.ipscstat.app.atlima.AtlimaService
import ru.telvoza.ipscstat.app.atlima.AtlimaStageNumberParser

@RunWith(RobolectricTestRunner::class)
class AtlimaImportTest {
    companion object {
        /**
         * Serves the stand-in's sample events from stubs/atlima/data; a slug "START_END" is an event
         * with those dates and the sample briefing.
         */
        @BeforeClass
        @JvmStatic
        fun serveAtlima() {
            val server = MockWebServer()
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // A path ending "briefings/ipsc-cup-2024" gives kind "briefings" and slug
                    // "ipsc-cup-2024".
                    val (kind, slug) = request.path!!.split('/').takeLast(2)
                    val data = File("stubs/atlima/data/$slug")
                    // Only a slug with exactly one underscore counts as start and end dates.
                    val dates = slug.split('_').takeIf { it.size == 2 }
                    // Order matters. A slug with a data directory wins, other slugs without dates
                    // get 404, and date slugs get the ipsc-cup-2024 briefing or an event with
                    // those dates.
                    return when {
                        // "sports-events" maps to event.json and "briefings" maps to
                        // briefing.json.
                        data.isDirectory -> MockResponse().setBody(File(data, "${kind.replace("sports-events", "event").removeSuffix("s")}.json").readText())
                        dates == null -> MockResponse().setResponseCode(404)
                        kind == "briefings" -> MockResponse().setBody(File("stubs/atlima/data/ipsc-cup-2024/briefing.json").readText())
                        else -> MockResponse().setBody("""{"id": 1, "title": "T", "start_event_date": "${dates[0]}", "end_event_date": "${dates[1]}"}""")
                    }
                }
            }
            // Points atlima.baseUrl at the server's /api root.
            System.setProperty("atlima.baseUrl", server.url("/api").toString())
        }
    }

    /**
     * Not annotated as a rule; laterRun wraps it, so onboarding is done before launch.
     */
    val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val run = laterRun(app)

    private fun storedMatches() = runBlocking { container.database.matchDao().observeMatches().first() }

    @Test
    fun importsTheBriefingBySlugAndOpensTheMatch() {
        app.tap("Добавить матч")
        app.type("Ссылка на брифинг или slug события", "ipsc-cup-2024")
        app.tap("Загрузить")
        // The stage title appearing shows that the import finished and the match opened.
        app.find("Этап 3. Коридор")
        val match = storedMatches().single()
        assertEquals(
            listOf("ipsc-cup-2024", "Кубок клуба IPSC 2024", "3 - 5 мая 2024", "Москва, Московская область"),
            listOf(match.eventSlug, match.title, match.dateText, match.location),
        )
        val stages = stages(match.id)
        assertEquals(listOf(1 to "Разминка", 2 to "Без номера", 3 to "Коридор"), stages.map { it.stageNumber to it.title })
        // The third stage keeps its briefing as JSON text that contains these phrases.
        assertTrue(stages[2].briefingJSON.contains("8 бумажных") && stages[2].briefingJSON.contains("Руки на маркерах"))
    }

    @Test
    fun badInputShowsItsMessageAndStoresNothing() {
        app.tap("Добавить матч")
        mapOf(
            "" to AtlimaException.InvalidSlug().message,
            "events/ipsc-cup-2024" to AtlimaException.InvalidUrl().message,
            "unknown-event" to "Ошибка Atlima API 404",
            "draft-match" to AtlimaException.EmptyBriefing().message,
        ).forEach { (input, message) ->
            app.type("Ссылка на брифинг или slug события", input)
            app.tap("Загрузить")
            // Exception messages are nullable, hence the !!. Each input overwrites the previous
            // one on the same screen.
            app.find(message!!)
        }
        // None of the four failures may leave a match behind.
        assertEquals(emptyList<Any>(), storedMatches())
    }

    @Test
    fun eventDatesAndStageNumbersFollowTheirRules() {
        // The slugs here have the form START_END, and the server answers them with an event
        // carrying those dates.
        val service = AtlimaService()
        fun dateText(start: String, end: String) = runBlocking {
            service.fetchBriefing("${start}_$end").event.dateText
        }
        // Same day gives one date, same month a hyphen range, and two months an en dash range.
        // Another year or an unreadable end keeps only the start, and an unreadable start gives
        // nothing. Z and fractional seconds both parse.
        assertEquals("3 мая 2024", dateText("2024-05-03T12:00:00", "2024-05-03T13:00:00"))
        assertEquals("3 - 5 мая 2024", dateText("2024-05-03T12:00:00Z", "2024-05-05T12:00:00.000Z"))
        assertEquals("30 апреля – 2 мая 2024", dateText("2024-04-30T12:00:00", "2024-05-02T12:00:00"))
        assertEquals("30 декабря 2024", dateText("2024-12-30T12:00:00", "2025-01-02T12:00:00"))
        assertEquals("30 декабря 2024", dateText("2024-12-30T12:00:00", "later"))
        assertEquals("", dateText("soon", "2024-05-02T12:00:00"))

        // Digits are taken from the course number and leading zeros drop; text without digits
        // falls back to the second argument.
        assertEquals(12, AtlimaStageNumberParser.parse("Stage 12", 1))
        assertEquals(7, AtlimaStageNumberParser.parse("07", 1))
        assertEquals(4, AtlimaStageNumberParser.parse("Финал", 4))
    }
}
