/*
 * Editor for the latest log of one stage. The view model's state supplies the match, stage and
 * log. The fields live in local Compose state seeded from that log and reach the view model only
 * when Save is pressed. Photo and video are taken by the system camera into files the view model
 * provides, and the log keeps only their names. The delete action appears only once a log exists,
 * and both save and delete receive onBack as their callback.
 */
package ru.telvoza.ipscstat.app.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import ru.telvoza.ipscstat.app.ui.ChokeOptions

@Composable
fun StageLogScreen(viewModel: StageLogViewModel, onBack: () -> Unit) {
    val state by viewModel.state.collectAsState()
    val messages = rememberMessages(viewModel.messages)
    val match = state.match
    val stage = state.stage
    val log = state.log
    // The fields start from the stage's latest log, or from defaults for a new one.
    var followups by remember(log) { mutableStateOf(log?.followups?.toString() ?: "0") }
    // Every field is keyed on log, so a new log object from state resets all of them and drops
    // unsaved typing.
    var delays by remember(log) { mutableStateOf(log?.delays?.toString() ?: "0") }
    // Without a log, the choke chip starts at ChokeOptions.DEFAULT.
    var choke by remember(log) { mutableStateOf(log?.choke ?: ChokeOptions.DEFAULT) }
    var notes by remember(log) { mutableStateOf(log?.notes.orEmpty()) }
    // The names stay empty until a capture succeeds or a log brings them.
    var photoFileName by remember(log) { mutableStateOf(log?.photoFileName.orEmpty()) }
    var videoFileName by remember(log) { mutableStateOf(log?.videoFileName.orEmpty()) }
    // The file the camera is writing, kept across the camera's activity.
    var pendingFile by rememberSaveable { mutableStateOf("") }
    // Only a successful capture replaces the name; a cancelled one keeps the previous name.
    // pendingFile tells which file was just written.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        if (taken) photoFileName = File(pendingFile).name
    }
    val takeVideo = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { taken ->
        if (taken) videoFileName = File(pendingFile).name
    }
    val context = LocalContext.current
    // Builds the content URI the camera writes to, through a FileProvider whose authority is
    // packageName plus ".fileprovider". It records the file's path in pendingFile before the
    // launch, so the result callback can name the file.
    fun contentUri(file: File) = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        .also { pendingFile = file.path }

    Scaffold(
        topBar = {
            ScreenTopBar(stage?.let(::stageLabel) ?: "Этап", onBack) {
                if (log != null) {
                    // viewModel.delete gets onBack as its callback.
                    IconButton(onClick = { viewModel.delete(onBack) }) { Icon(Icons.Filled.Delete, "Удалить запись") }
                }
            }
        },
        snackbarHost = { SnackbarHost(messages) },
    ) { padding ->
        if (match == null || stage == null) return@Scaffold
        // The form is skipped until both match and stage have loaded, because the camera buttons
        // need the event slug and the stage number.
        Column(
            Modifier.padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Non-digits are dropped as they are typed, so "1a2" becomes "12"; an empty field is
            // allowed.
            OutlinedTextField(
                value = followups,
                onValueChange = { followups = it.filter(Char::isDigit) },
                label = { Text("Доборы") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            OutlinedTextField(
                value = delays,
                onValueChange = { delays = it.filter(Char::isDigit) },
                label = { Text("Задержки") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            Text("Чок")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per choke option; the selected chip is the one equal to the current
                // choke value.
                ChokeOptions.all.forEach { option ->
                    FilterChip(selected = choke == option, onClick = { choke = option }, label = { Text(option) })
                }
            }
            OutlinedTextField(
                value = notes,
                onValueChange = { notes = it },
                label = { Text("Заметки") },
                modifier = Modifier.fillMaxWidth(),
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The target file comes from viewModel.createPhotoFile, using the event slug and
                // the stage number.
                OutlinedButton(onClick = {
                    takePhoto.launch(contentUri(viewModel.createPhotoFile(match.eventSlug, stage.stageNumber)))
                }) { Text("Снять фото") }
                OutlinedButton(onClick = {
                    takeVideo.launch(contentUri(viewModel.createVideoFile(match.eventSlug, stage.stageNumber)))
                }) { Text("Снять видео") }
            }
            // Shows the file's name only when photoPath returns a file for the current name.
            viewModel.photoPath(match.eventSlug, photoFileName)?.let { Text("Фото: ${it.name}") }
            viewModel.videoPath(match.eventSlug, videoFileName)?.let { Text("Видео: ${it.name}") }
            // Counts are parsed here. Empty text, or digits too large for an Int such as
            // "99999999999", become 0.
            Button(onClick = {
                viewModel.save(
                    followups = followups.toIntOrNull() ?: 0,
                    delays = delays.toIntOrNull() ?: 0,
                    choke = choke,
                    notes = notes,
                    photoFileName = photoFileName,
                    videoFileName = videoFileName,
                    onSaved = onBack,
                )
            }) { Text("Сохранить") }
        }
    }
}
