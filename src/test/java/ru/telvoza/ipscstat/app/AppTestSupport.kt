package ru.telvoza.ipscstat.app

import androidx.compose.ui.test.junit4.AndroidComposeTestRule

/** Lets Room's and the network's background work land on the main thread before the next step. */
fun settle(rule: AndroidComposeTestRule<*, *>) {
    repeat(40) {
        rule.waitForIdle()
        Thread.sleep(50)
    }
}
