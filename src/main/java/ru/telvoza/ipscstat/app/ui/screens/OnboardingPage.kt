package ru.telvoza.ipscstat.app.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file; one value per onboarding page.
 */
private data class OnboardingPage(val title: String, val detail: String, val icon: ImageVector)
