/*
 * Imports a match from a briefing address. import fetches the briefing for the current url, saves
 * it through the repository and passes the new match id to the callback. The loading and error
 * flows let the screen show progress and failures.
 */
package ru.telvoza.ipscstat.app.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.telvoza.ipscstat.app.data.AppContainer

class AddMatchViewModel(private val container: AppContainer) : ViewModel() {
    var url by mutableStateOf("")
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    fun import(onCreated: (Long) -> Unit) {
        viewModelScope.launch {
            _loading.value = true
            // Clears the previous error before each attempt so an old message does not stay on
            // screen.
            _error.value = null
            try {
                val data = container.atlimaService.fetchBriefing(url)
                val id = container.repository.createAtlimaMatch(data)
                onCreated(id)
            } catch (e: Exception) {
                // Uses a fixed message when the exception carries none.
                _error.value = e.message ?: "Ошибка загрузки"
            } finally {
                // Runs after success, failure or cancellation, so loading is reset after every
                // attempt.
                _loading.value = false
            }
        }
    }
}
