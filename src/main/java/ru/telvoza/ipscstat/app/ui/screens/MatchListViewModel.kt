/*
 * Exposes the match list and the training, delete and export actions to a screen, each action
 * running in viewModelScope against the container's repository, with export failures reported
 * through errors.
 */
package ru.telvoza.ipscstat.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.telvoza.ipscstat.app.data.AppContainer
import ru.telvoza.ipscstat.app.data.MatchListItem

class MatchListViewModel(
    private val container: AppContainer,
) : ViewModel() {
    /**
     * Starts as an empty list; WhileSubscribed(5_000) keeps the repository flow collected for five
     * seconds after the last collector leaves, so a brief resubscription does not restart it.
     */
    val matches: StateFlow<List<MatchListItem>> =
        container.repository.observeMatches()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * There is no replay or buffer, so a message emitted while nothing collects is dropped.
     */
    private val _errors = MutableSharedFlow<String>()
    val errors: SharedFlow<String> = _errors.asSharedFlow()

    fun startTraining(onCreated: (Long) -> Unit) {
        viewModelScope.launch {
            val id = container.repository.createTraining()
            onCreated(id)
        }
    }

    fun delete(matchId: Long) {
        viewModelScope.launch { container.repository.deleteMatch(matchId) }
    }

    fun export(matchId: Long, onReady: (File) -> Unit) {
        viewModelScope.launch {
            try {
                val bundle = container.repository.exportBundle(matchId)
                onReady(container.exporter.exportZip(bundle, container.cacheDir))
            } catch (e: Exception) {
                _errors.emit(e.message ?: "Ошибка экспорта")
            }
        }
    }
}
