/*
 * Shows one match: a header with title, date and place, then a row per stage from the view model's
 * stage list. A row counts as logged exactly when its latestLog is not null, and that choice picks
 * its caption, icon and tint. Tapping a row passes the stage id to onStage, the share icon calls
 * onExport, and messages from viewModel.errors appear as snackbars.
 */
package ru.telvoza.ipscstat.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun MatchDetailScreen(
    viewModel: MatchDetailViewModel,
    onBack: () -> Unit,
    onStage: (Long) -> Unit,
    onExport: () -> Unit,
) {
    val match by viewModel.match.collectAsState()
    val stages by viewModel.stages.collectAsState()
    val messages = rememberMessages(viewModel.errors)
    Scaffold(
        topBar = {
            ScreenTopBar("Матч", onBack) {
                IconButton(onClick = onExport) { Icon(Icons.Filled.Share, "Экспорт") }
            }
        },
        snackbarHost = { SnackbarHost(messages) },
    ) { padding ->
        LazyColumn(Modifier.padding(padding)) {
            // The header is the first lazy item, so it scrolls away with the stages; before the
            // match loads it is null and the title is empty.
            item {
                Column(Modifier.padding(16.dp)) {
                    Text(match?.title.orEmpty(), style = MaterialTheme.typography.titleLarge)
                    // A blank date or place is left out rather than shown as an empty line.
                    match?.dateText?.takeIf(String::isNotBlank)?.let { Text(it) }
                    match?.location?.takeIf(String::isNotBlank)?.let { Text(it) }
                }
            }
            // Keying rows by stage id keeps each row's identity when the stage list is emitted
            // again.
            items(stages, key = { it.stage.id }) { item ->
                val logged = item.latestLog != null
                // Logged rows get a check icon in the primary colour, and unlogged ones an edit
                // icon in the outline colour.
                ListItem(
                    headlineContent = { Text(stageLabel(item.stage)) },
                    supportingContent = { Text(if (logged) "Записан" else "Не записан") },
                    leadingContent = {
                        Icon(
                            if (logged) Icons.Filled.CheckCircle else Icons.Filled.Edit,
                            null,
                            tint = if (logged) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline,
                        )
                    },
                    modifier = Modifier.clickable { onStage(item.stage.id) },
                )
                HorizontalDivider()
            }
        }
    }
}
