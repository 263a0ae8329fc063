/*
 * Screen for a running training session. The match title heads the bar, and while the session is
 * active the screen offers the next stage and two ways to finish. Below, the view model's
 * loggedStages are listed with their latest log's counts, choke and notes; tapping one reopens
 * that stage through onStage. Finishing with sharing hands onExport to the view model, and the
 * plain finish passes a no-op.
 */
package ru.telvoza.ipscstat.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun TrainingScreen(
    viewModel: TrainingViewModel,
    onBack: () -> Unit,
    onStage: (Long) -> Unit,
    onExport: () -> Unit,
) {
    val match by viewModel.match.collectAsState()
    val stages by viewModel.loggedStages.collectAsState()
    val messages = rememberMessages(viewModel.errors)
    Scaffold(
        topBar = {
            ScreenTopBar(match?.title ?: "Тренировка", onBack) {
                IconButton(onClick = onExport) { Icon(Icons.Filled.Share, "Экспорт") }
            }
        },
        snackbarHost = { SnackbarHost(messages) },
    ) { padding ->
        Column(Modifier.padding(padding).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // A null match, before loading, is treated as active, so the buttons show at once.
            if (match?.isActive == false) {
                Text("Тренировка завершена", style = MaterialTheme.typography.titleMedium)
            } else {
                // addNext gets onStage as its callback, so the view model decides when the new
                // stage opens.
                Button(onClick = { viewModel.addNext(onStage) }) { Text("Следующий этап") }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { viewModel.finish(false) {} }) { Text("Завершить") }
                    OutlinedButton(onClick = { viewModel.finish(true, onExport) }) { Text("Завершить и поделиться") }
                }
            }
            // The count covers every item in loggedStages, while the rows below skip items whose
            // latestLog is null.
            Text("Записанные этапы: ${stages.size}", style = MaterialTheme.typography.titleSmall)
            LazyColumn {
                items(stages, key = { it.stage.id }) { item ->
                    val log = item.latestLog ?: return@items
                    // Caption example: 2 follow-ups, 1 delay, choke "M" and blank notes give the
                    // single line "Доборы: 2, задержки: 1, чок: M". Non-blank notes add a second
                    // line.
                    ListItem(
                        headlineContent = { Text(stageLabel(item.stage)) },
                        supportingContent = {
                            Text(
                                listOf("Доборы: ${log.followups}, задержки: ${log.delays}, чок: ${log.choke}", log.notes)
                                    .filter(String::isNotBlank).joinToString("\n")
                            )
                        },
                        modifier = Modifier.clickable { onStage(item.stage.id) },
                    )
                    HorizontalDivider()
                }
            }
        }
    }
}
