/*
 * Backs a training screen for one match: two StateFlows turn repository streams into screen state,
 * null and empty until the first emission. addNext, finish and export each launch a coroutine in
 * viewModelScope, await a repository call, then hand the outcome to a caller callback; export
 * sends failures to errors instead.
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
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.telvoza.ipscstat.app.data.AppContainer
import ru.telvoza.ipscstat.app.data.dao.StageWithLog
import ru.telvoza.ipscstat.app.data.entity.MatchEntity

class TrainingViewModel(
    private val container: AppContainer,
    private val matchId: Long,
) : ViewModel() {

    /**
     * WhileSubscribed(5_000) keeps the upstream running for five seconds after the last collector
     * leaves, so a quick resubscribe reuses the current value.
     */
    val match: StateFlow<MatchEntity?> =
        container.repository.observeMatch(matchId)
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Стадии (подходы) сессии-тренировки, у которых есть хотя бы одна запись
     * лога. Подходы без записей в список не попадают.
     */
    val loggedStages: StateFlow<List<StageWithLog>> =
        container.repository.observeStagesWithLiveLogs(matchId)
            .map { list -> list.filter { it.latestLog != null } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * With no replay, a message reaches only collectors that are active when it is emitted.
     */
    private val _errors = MutableSharedFlow<String>()
    val errors: SharedFlow<String> = _errors.asSharedFlow()

    /**
     * Добавляет следующий подход тренировки.
     * [onCreated] получает id нового подхода и вызывается в [viewModelScope].
     */
    fun addNext(onCreated: (Long) -> Unit) {
        viewModelScope.launch {
            // onCreated runs only after the stage is stored and its id returned.
            val newId = container.repository.addNextTrainingStage(matchId)
            onCreated(newId)
        }
    }

    /**
     * Завершает тренировку. Если [andShare] — после завершения вызывает [onShare].
     */
    fun finish(andShare: Boolean, onShare: () -> Unit) {
        viewModelScope.launch {
            container.repository.finishTraining(matchId)
            // onShare runs only once finishTraining has completed.
            if (andShare) onShare()
        }
    }

    fun export(onReady: (File) -> Unit) {
        viewModelScope.launch {
            try {
                val bundle = container.repository.exportBundle(matchId)
                // onReady gets the zip only if both the bundle and the zip steps succeed.
                onReady(container.exporter.exportZip(bundle, container.cacheDir))
            } catch (e: Exception) {
                _errors.emit(e.message ?: "Ошибка экспорта")
            }
        }
    }
}
