/*
 * On a first run, without laterRun, onboarding shows. Three Next taps and Start open the empty
 * list and set the flag. Back then finishes the activity.
 */
package ru.telvoza.ipscstat.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstRunShowsOnboardingWhoseDoneOpensTheListThatBackLeaves() {
        app.find("Брифинг из Atlima")
        repeat(3) { app.tap("Далее") }
        app.tap("Начать")
        app.find("Матчей пока нет: добавьте матч из Atlima или начните тренировку.")
        assertTrue(onboardingDone())
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(app.activity.isFinishing)
    }
}
