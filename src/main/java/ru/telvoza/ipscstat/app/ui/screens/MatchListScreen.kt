/*
 * Home list of matches, each a MatchListItem carrying the match with its completed and total stage
 * counts. The top bar starts a training or logs out, and the floating button adds a match. Every
 * navigation goes through the callbacks; only deletion is done here, straight on the view model.
 * An empty list shows a hint instead of the LazyColumn, and view model errors surface as
 * snackbars.
 */
package ru.telvoza.ipscstat.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.telvoza.ipscstat.app.data.MatchListItem

@Composable
fun MatchListScreen(
    viewModel: MatchListViewModel,
    onOpenMatch: (MatchListItem) -> Unit,
    onAddMatch: () -> Unit,
    onStartTraining: () -> Unit,
    onExport: (Long) -> Unit,
    onLogout: () -> Unit,
) {
    val matches by viewModel.matches.collectAsState()
    val messages = rememberMessages(viewModel.errors)
    Scaffold(
        topBar = {
            ScreenTopBar("Матчи") {
                IconButton(onClick = onStartTraining) { Icon(Icons.Filled.PlayArrow, "Начать тренировку") }
                IconButton(onClick = onLogout) { Icon(Icons.AutoMirrored.Filled.ExitToApp, "Выйти") }
            }
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onAddMatch) { Icon(Icons.Filled.Add, "Добавить матч") }
        },
        snackbarHost = { SnackbarHost(messages) },
    ) { padding ->
        if (matches.isEmpty()) {
            // The empty-state text also takes the scaffold padding, so it stays clear of the top
            // bar.
            Box(Modifier.fillMaxSize().padding(padding).padding(16.dp), contentAlignment = Alignment.Center) {
                Text("Матчей пока нет: добавьте матч из Atlima или начните тренировку.")
            }
        } else LazyColumn(Modifier.padding(padding)) {
            // Rows are keyed by match id, so a row keeps its identity when another one is deleted.
            items(matches, key = { it.match.id }) { item ->
                val match = item.match
                // The caption joins the non-blank date and place with the stage count, one per
                // line. For example, date "3 - 5 мая 2024", place "Москва, МО" and 1 of 3 stages
                // give three lines; a blank place gives two.
                ListItem(
                    headlineContent = { Text(match.title) },
                    supportingContent = {
                        Text(
                            listOf(match.dateText, match.location).filter(String::isNotBlank)
                                .plus("Этапы: ${item.completedCount} из ${item.stageCount}")
                                .joinToString("\n")
                        )
                    },
                    trailingContent = {
                        Row {
                            // Only the match id goes out; the caller decides how to export.
                            IconButton(onClick = { onExport(match.id) }) { Icon(Icons.Filled.Share, "Экспорт") }
                            // Deletes at once by id, with no confirmation step on this screen.
                            IconButton(onClick = { viewModel.delete(match.id) }) { Icon(Icons.Filled.Delete, "Удалить") }
                        }
                    },
                    modifier = Modifier.clickable { onOpenMatch(item) },
                )
                HorizontalDivider()
            }
        }
    }
}
