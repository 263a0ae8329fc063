/*
 * Shows a fixed four-page introduction one page at a time. A Next button advances the page index
 * until the last page, where a Start button calls onDone instead. Page content comes from the
 * private pages list, and the current index survives recreation through rememberSaveable.
 */
package ru.telvoza.ipscstat.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * One onboarding step: a heading, explanatory text and the icon shown above them.
 */
private data class OnboardingPage(val title: String, val detail: String, val icon: ImageVector)

/**
 * List order is display order; adding or removing entries changes the counter and which page shows
 * the Start button, with no other edits needed.
 */
private val pages = listOf(
    OnboardingPage(
        "Брифинг из Atlima",
        "Вставьте ссылку на брифинг или slug события — матч и его этапы загрузятся сами.",
        Icons.Filled.Add,
    ),
    OnboardingPage(
        "Журнал этапов",
        "Записывайте доборы, задержки, чок и заметки, прикладывайте фото и видео с камеры.",
        Icons.Filled.Edit,
    ),
    OnboardingPage(
        "Тренировки",
        "Начните тренировку и добавляйте подходы один за другим.",
        Icons.Filled.PlayArrow,
    ),
    OnboardingPage(
        "Экспорт",
        "Соберите ZIP с результатами, фото и видео и поделитесь им.",
        Icons.Filled.Share,
    ),
)

@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    /**
     * Starts at 0, the first page; rememberSaveable keeps the current page across configuration
     * changes and process restore.
     */
    var index by rememberSaveable { mutableIntStateOf(0) }
    val page = pages[index]
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        ) {
            Icon(page.icon, null, Modifier.size(96.dp), tint = MaterialTheme.colorScheme.primary)
            Text(page.title, style = MaterialTheme.typography.headlineSmall)
            Text(page.detail, textAlign = TextAlign.Center)
            // The counter is one-based, so index 2 of four pages shows "3 / 4".
            Text("${index + 1} / ${pages.size}", style = MaterialTheme.typography.labelMedium)
            // On the last index, here 3, Start replaces Next, so index never passes
            // pages.lastIndex and pages[index] stays in range.
            if (index < pages.lastIndex) {
                Button(onClick = { index++ }) { Text("Далее") }
            } else {
                Button(onClick = onDone) { Text("Начать") }
            }
        }
    }
}
