/*
 * Wraps composable content in a Material 3 theme, picking one of two fixed color schemes, light or
 * dark, by a flag.
 */
package ru.telvoza.ipscstat.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Green = Color(0xFF1B4332)
private val Accent = Color(0xFF2D6A4F)
private val Surface = Color(0xFFF7F7F2)

private val LightColors = lightColorScheme(
    primary = Green,
    secondary = Accent,
    tertiary = Color(0xFFD4A373),
    background = Surface,
    surface = Color.White,
)

/**
 * Tertiary isn't set here, so dark mode uses the library's default tertiary.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF95D5B2),
    secondary = Color(0xFF74C69D),
    background = Color(0xFF121212),
    surface = Color(0xFF1E1E1E),
)

/**
 * darkTheme defaults to false; the system setting isn't read here.
 */
@Composable
fun IPSCStatTheme(darkTheme: Boolean = false, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content,
    )
}
