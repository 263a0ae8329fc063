/*
 * Loads an event and its briefing from the Atlima REST API by slug and builds AtlimaBriefingData
 * from them. fetchBriefing parses the input into a slug and runs fetchEvent and
 * fetchBriefingCourses at the same time on the IO dispatcher. Both go through fetchJson, which
 * uses the shared OkHttp client and Moshi instance. It drops removed courses, then formats the
 * event's date and location text. HTTP errors, missing bodies and unparsable JSON become
 * AtlimaException.Network, and a briefing left with no courses becomes
 * AtlimaException.EmptyBriefing.
 */
package ru.telvoza.ipscstat.app.atlima

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class AtlimaService(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
) {
    private val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * Read once per instance, so changing the atlima.baseUrl property later does not affect an
     * existing service.
     */
    private val baseUrl = System.getProperty("atlima.baseUrl", "https://atlima.com/api")

    suspend fun fetchBriefing(input: String): AtlimaBriefingData = withContext(Dispatchers.IO) {
        val slug = AtlimaURLParser.parseSlug(input)

        // If either request throws, the scope cancels the other one and rethrows that failure from
        // fetchBriefing.
        coroutineScope {
            val eventDeferred = async { fetchEvent(slug) }
            val briefingDeferred = async { fetchBriefingCourses(slug) }
            val event = eventDeferred.await()
            // Only courses whose removed flag is exactly true are dropped; null and false are
            // kept.
            val courses = briefingDeferred.await().filter { it.removed != true }
            if (courses.isEmpty()) throw AtlimaException.EmptyBriefing()

            // The second stage-info and highlighted-block lists are appended after the first, with
            // null lists treated as empty. rawJson re-serializes the parsed course, so fields the
            // model does not declare are not kept.
            AtlimaBriefingData(
                event = AtlimaEventInfo(
                    slug = slug,
                    title = event.title,
                    dateText = formatEventDate(event.startEventDate, event.endEventDate),
                    location = formatLocation(event.city?.title, event.region?.title),
                ),
                courses = courses.map { course ->
                    AtlimaCourse(
                        id = course.id,
                        illustration = course.illustration,
                        courseNumber = course.courseNumber,
                        title = course.title,
                        stageInfo = course.stageInfo.orEmpty() + course.stageInfo2.orEmpty(),
                        highlightedHorizontalBlocks = course.highlightedHorizontalBlocks.orEmpty() + course.highlightedHorizontalBlocks2.orEmpty(),
                        targets = course.targets.orEmpty(),
                        descriptions = course.descriptions.orEmpty(),
                        rawJson = moshi.adapter(AtlimaCourseJson::class.java).toJson(course),
                    )
                },
            )
        }
    }

    private fun fetchEvent(slug: String): AtlimaEvent =
        fetchJson("$baseUrl/sports-events/$slug", AtlimaEvent::class.java)

    private fun fetchBriefingCourses(slug: String): List<AtlimaCourseJson> =
        fetchJson("$baseUrl/briefings/$slug", AtlimaBriefingResponse::class.java).courses

    /**
     * Blocking call, safe here only because callers run inside withContext(Dispatchers.IO); use
     * closes the response on every path.
     */
    private fun <T> fetchJson(url: String, type: Class<T>): T {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "ipsc-stat-app/1.1-android")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw AtlimaException.Network("Ошибка Atlima API ${response.code}")
            val body = response.body?.string() ?: throw AtlimaException.Network("Нет ответа от сервера")
            return moshi.adapter(type).fromJson(body)
                ?: throw AtlimaException.Network("Не удалось разобрать ответ Atlima")
        }
    }

    /**
     * Blank or null parts are skipped, so city " Kazan " with no region gives "Kazan".
     */
    private fun formatLocation(city: String?, region: String?): String =
        listOfNotNull(city?.trim()?.takeIf { it.isNotEmpty() }, region?.trim()?.takeIf { it.isNotEmpty() })
            .joinToString(", ")

    /**
     * Start 2024-05-03 with end 2024-05-05 gives "3 - 5 мая 2024", and with end 2024-06-02 gives
     * "3 мая – 2 июня 2024". With no end, or an end in a different year, only the start date is
     * shown. An unparsable start gives an empty string.
     */
    private fun formatEventDate(start: String?, end: String?): String {
        val months = mapOf(
            1 to "января", 2 to "февраля", 3 to "марта", 4 to "апреля",
            5 to "мая", 6 to "июня", 7 to "июля", 8 to "августа",
            9 to "сентября", 10 to "октября", 11 to "ноября", 12 to "декабря",
        )
        val s = parseDay(start) ?: return ""
        val e = parseDay(end)
        return when {
            e != null && e == s -> "${s.first} ${months[s.second] ?: ""} ${s.third}"
            e != null && s.third == e.third && s.second == e.second -> "${s.first} - ${e.first} ${months[s.second] ?: ""} ${s.third}"
            e != null && s.third == e.third -> "${s.first} ${months[s.second] ?: ""} – ${e.first} ${months[e.second] ?: ""} ${s.third}"
            else -> "${s.first} ${months[s.second] ?: ""} ${s.third}"
        }
    }

    /**
     * Returns day, month and year, in that order, for the device's local date.
     */
    private fun parseDay(value: String?): Triple<Int, Int, Int>? {
        if (value.isNullOrBlank()) return null
        return try {
            val normalized = value.trim().replace(' ', 'T')
            val instant = runCatching { Instant.parse(normalized) }.getOrElse {
                // Retry without fractional seconds, assuming UTC when no offset is present
                val base = normalized.substringBefore('.')
                // For example, "2024-05-03 22:00:00" fails the first parse, gets "Z" appended, and
                // is read as 22:00 UTC.
                Instant.parse(if (base.endsWith("Z") || base.contains('+')) base else "${base}Z")
            }
            // The date is converted to the device time zone, so in UTC+3 the example above falls
            // on 4 May.
            val local = instant.atZone(ZoneId.systemDefault()).toLocalDate()
            Triple(local.dayOfMonth, local.monthValue, local.year)
        } catch (e: Exception) {
            null
        }
    }
}
