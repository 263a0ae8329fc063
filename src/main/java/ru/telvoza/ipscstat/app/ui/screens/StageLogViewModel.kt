/*
 * Backs the stage log screen by exposing one state flow built from the stage, its match and the
 * stage's latest log, and by passing save and delete requests for that log to the repository.
 * Writes run in viewModelScope and report completion through callbacks that fire only after the
 * repository call returns. The file helpers delegate to the container's media store, keyed by
 * event slug and either stage number or file name.
 */
package ru.telvoza.ipscstat.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.telvoza.ipscstat.app.data.AppContainer

class StageLogViewModel(
    private val container: AppContainer,
    val stageId: Long,
) : ViewModel() {
    /**
     * Each time the stage emits, flatMapLatest drops the previous match and log subscription and
     * subscribes again using the stage's current matchId; stateIn keeps this chain alive for 5
     * seconds after the last collector leaves.
     */
    val state = container.repository.observeStage(stageId)
        .flatMapLatest { stage ->
            if (stage == null) {
                // A null stage yields the default empty state, so match and log values from an
                // earlier stage are not kept.
                flowOf(StageLogUiState())
            } else {
                // Emits only after both the match and the latest log have produced a value, then
                // rebuilds the state whenever either one changes.
                combine(
                    container.repository.observeMatch(stage.matchId),
                    container.repository.observeLatestLog(stageId),
                ) { match, log ->
                    StageLogUiState(match = match, stage = stage, log = log)
                }
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), StageLogUiState())

    private val _messages = MutableSharedFlow<String>()
    val messages = _messages.asSharedFlow()

    fun save(
        followups: Int,
        delays: Int,
        choke: String,
        notes: String,
        photoFileName: String,
        videoFileName: String,
        onSaved: () -> Unit,
    ) {
        // The timestamp is read when the coroutine runs, and onSaved is skipped if the scope is
        // cancelled before saveLog returns.
        viewModelScope.launch {
            container.repository.saveLog(
                stageId,
                System.currentTimeMillis(),
                followups,
                delays,
                choke,
                notes,
                photoFileName,
                videoFileName,
            )
            onSaved()
        }
    }

    fun delete(onDeleted: () -> Unit) {
        viewModelScope.launch {
            container.repository.deleteLog(stageId)
            onDeleted()
        }
    }

    fun createPhotoFile(eventSlug: String, stageNumber: Int): File {
        return container.mediaStore.createPhotoFile(eventSlug, stageNumber)
    }

    fun createVideoFile(eventSlug: String, stageNumber: Int): File {
        return container.mediaStore.createVideoFile(eventSlug, stageNumber)
    }

    fun photoPath(eventSlug: String, fileName: String): File? {
        // A blank name returns null without consulting the media store.
        if (fileName.isBlank()) return null
        return container.mediaStore.photoFile(eventSlug, fileName)
    }

    fun videoPath(eventSlug: String, fileName: String): File? {
        if (fileName.isBlank()) return null
        return container.mediaStore.videoFile(eventSlug, fileName)
    }
}
