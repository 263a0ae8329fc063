/*
 * Form that imports a match from a briefing link or event slug. The text field reads and writes
 * the view model's url directly, and the button starts the import. The view model's loading and
 * error flows drive the spinner and the red message under it.
 */
package ru.telvoza.ipscstat.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun AddMatchScreen(viewModel: AddMatchViewModel, onBack: () -> Unit, onCreated: (Long) -> Unit) {
    val loading by viewModel.loading.collectAsState()
    val error by viewModel.error.collectAsState()
    Scaffold(topBar = { ScreenTopBar("Новый матч", onBack) }) { padding ->
        Column(
            Modifier.padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = viewModel.url,
                onValueChange = { viewModel.url = it },
                label = { Text("Ссылка на брифинг или slug события") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Disabled while loading, so a second import cannot start before the first one ends;
            // onCreated is passed to import untouched, and the screen never navigates by itself.
            Button(onClick = { viewModel.import(onCreated) }, enabled = !loading) { Text("Загрузить") }
            if (loading) CircularProgressIndicator()
            // A null error shows nothing.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
