/*
 * Gives a detail screen one match and its stages as state flows, and builds a ZIP export of the
 * match on request. Both flows share repository observations in viewModelScope and keep the source
 * running for five seconds after the last subscriber leaves. They start with null and an empty
 * list. Export failures are sent as text on errors.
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
import ru.telvoza.ipscstat.app.data.dao.StageWithLog
import ru.telvoza.ipscstat.app.data.entity.MatchEntity

class MatchDetailViewModel(private val container: AppContainer, private val matchId: Long) : ViewModel() {

    val match: StateFlow<MatchEntity?> = container.repository.observeMatch(matchId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val stages: StateFlow<List<StageWithLog>> = container.repository.observeStagesWithLiveLogs(matchId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Has no replay or buffer, so a message sent while nobody collects is dropped.
     */
    private val _errors = MutableSharedFlow<String>()
    val errors: SharedFlow<String> = _errors.asSharedFlow()

    /** Собирает ZIP-архив матча и передаёт файл в onReady. */
    fun export(onReady: (File) -> Unit) {
        viewModelScope.launch {
            try {
                val bundle = container.repository.exportBundle(matchId)
                // onReady is called only after both the bundle and the ZIP have been built.
                onReady(container.exporter.exportZip(bundle, container.cacheDir))
            } catch (e: Exception) {
                _errors.emit(e.message ?: "Ошибка экспорта")
            }
        }
    }
}
