/*
 * Checks the list on a later run. Logging out returns to onboarding and clears the flag. The list
 * and the detail show logged counts, and stages appear sorted by number.
 */
package ru.telvoza.ipscstat.app

import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MatchListTest {
    val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val run = laterRun(app)

    @Test
    fun laterRunOpensTheListAndLogoutShowsOnboarding() {
        app.tap("Выйти")
        app.find("Брифинг из Atlima")
        assertFalse(onboardingDone())
    }

    @Test
    fun listCountsLoggedStagesAndDetailShowsStagesInNumberOrder() {
        // Courses are stored in the order 3, 1, 2, so the detail must sort them.
        val matchId = seedMatch("Stage 3", "1", "2")
        val stage2 = stages(matchId).single { it.stageNumber == 2 }
        runBlocking { container.repository.saveLog(stage2.id, 1L, 0, 0, "IC", "", "", "") }
        // The caption's three lines as one text: one of three stages logged.
        app.find("3 - 5 мая 2024\nМосква, МО\nЭтапы: 1 из 3")
        app.tap("Кубок \"Осень\"")
        // Each stage row must sit below the row with the lower number.
        val tops = (1..3).map { app.find("Этап $it").getUnclippedBoundsInRoot().top }
        assertEquals(tops.sorted(), tops)
        app.onNode(hasText("Этап 2") and hasText("Записан")).assertExists()
        app.onNode(hasText("Этап 1") and hasText("Не записан")).assertExists()
        app.onNode(hasText("Этап 3") and hasText("Не записан")).assertExists()
    }
}
