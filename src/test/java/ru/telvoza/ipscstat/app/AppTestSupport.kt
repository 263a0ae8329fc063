/*
 * Helpers for Robolectric Compose tests that drive MainActivity as a user would. They find, tap
 * and type by visible text, wait for background work, preset or read the onboarding flag, answer
 * camera requests, and seed matches through the app's own repository.
 */
package ru.telvoza.ipscstat.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import ru.telvoza.ipscstat.app.atlima.AtlimaBriefingData
import ru.telvoza.ipscstat.app.atlima.AtlimaCourse
import ru.telvoza.ipscstat.app.atlima.AtlimaEventInfo
import ru.telvoza.ipscstat.app.data.AppContainer
import ru.telvoza.ipscstat.app.data.entity.StageEntity

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The container IPSCStatApp made for this run. */
val container: AppContainer get() = ApplicationProvider.getApplicationContext<IPSCStatApp>().container

/** Lets Room's and the network's background work land on the main thread before the next step. */
fun AppRule.settle() {
    // A fixed pause rather than a condition: 40 rounds of idling and 50 ms sleeps, so each call
    // takes at least two seconds.
    repeat(40) {
        waitForIdle()
        Thread.sleep(50)
    }
}

fun AppRule.find(text: String): SemanticsNodeInteraction {
    // Matches text or an icon's content description and waits up to 10 seconds for it; the first
    // match in the tree is returned.
    waitUntil(10_000) { onAllNodes(hasText(text) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty() }
    waitForIdle()
    return onAllNodes(hasText(text) or hasContentDescription(text)).onFirst()
}

/** Taps the view with that text or icon description, scrolled into sight as a user would. */
fun AppRule.tap(text: String) {
    // performScrollTo fails outside a scrollable container; runCatching ignores that failure, so
    // the click still happens.
    find(text).apply { runCatching { performScrollTo() } }.performClick()
}

fun AppRule.type(label: String, text: String) {
    // The field is found by its label text; its whole content is then replaced rather than
    // appended to.
    val field = hasSetTextAction() and hasText(label)
    waitUntil(10_000) { onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(field).onFirst().performTextReplacement(text)
}

fun onboardingDone(): Boolean =
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("ipsc_stat", Context.MODE_PRIVATE)
        .getBoolean("onboarding_done", false)

/** A later run of the app: onboarding was done before it starts. */
fun laterRun(app: AppRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    // As the outer rule, this runs before the compose rule launches MainActivity.
    override fun before() {
        // FileProvider keeps the roots it found in a static map, but each test has its own data dirs.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // commit writes before it returns, so the flag is already set when the activity starts.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("ipsc_stat", Context.MODE_PRIVATE)
            .edit().putBoolean("onboarding_done", true).commit()
    }
}).around(app)

/** Answers the last camera request as the camera app would: writes its output, then RESULT_OK. */
fun AppRule.answerCamera() {
    // Waits until an activity has been started for a result, then takes that request off the
    // queue.
    waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
    val request = shadowOf(activity).nextStartedActivityForResult
    // The camera contracts put the output URI in EXTRA_OUTPUT. 1024 zero bytes are written there,
    // and the tests check that length.
    val output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
    activity.contentResolver.openOutputStream(output)!!.use { it.write(ByteArray(1024)) }
    // The contracts read RESULT_OK as a successful capture.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent())
    waitForIdle()
}

/** Stores an Atlima match "cup" with a stage for each course number, as an import does. */
fun seedMatch(vararg courseNumbers: String): Long = runBlocking {
    // Returns the id from createAtlimaMatch. For example, seedMatch("Stage 3", "1", "2") stores
    // three courses at indices 0 to 2 under slug "cup".
    container.repository.createAtlimaMatch(
        AtlimaBriefingData(
            AtlimaEventInfo("cup", "Кубок \"Осень\"", "3 - 5 мая 2024", "Москва, МО"),
            courseNumbers.mapIndexed { i, number ->
                AtlimaCourse(i, null, number, null, emptyList(), emptyList(), emptyList(), emptyList(), "{}")
            },
        )
    )
}

fun stages(matchId: Long): List<StageEntity> = runBlocking { container.repository.getStages(matchId) }
