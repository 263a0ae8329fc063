/*
 * Pieces that every screen shares: the top bar, a bridge from a view model's message flow to a
 * snackbar host, and the stage caption used in lists and titles.
 */
package ru.telvoza.ipscstat.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.flow.Flow
import ru.telvoza.ipscstat.app.data.entity.StageEntity

/** Верхняя панель экрана: заголовок, «Назад» и действия экрана. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ScreenTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Long titles stay on one line and end in an ellipsis.
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = {
            if (onBack != null) {
                // The back arrow appears only when onBack is given; the match list passes none.
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
            }
        },
        actions = actions,
    )
}

/** Показывает каждое сообщение модели во всплывающей подсказке, пока экран на виду. */
@Composable
internal fun rememberMessages(messages: Flow<String>): SnackbarHostState {
    // Remembered so that the same host, and any snackbar it is showing, survives recomposition.
    val host = remember { SnackbarHostState() }
    // showSnackbar suspends until the snackbar is dismissed, so messages show one at a time in
    // arrival order. Keying on the flow restarts collection when a different flow is passed.
    LaunchedEffect(messages) { messages.collect { host.showSnackbar(it) } }
    return host
}

/** «Этап 3. Название»; без названия — только номер. */
internal fun stageLabel(stage: StageEntity): String =
    listOf("Этап ${stage.stageNumber}", stage.title).filter(String::isNotBlank).joinToString(". ")
