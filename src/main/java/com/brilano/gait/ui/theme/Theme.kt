/*
 * Wraps content in MaterialTheme with one fixed light color scheme built from the palette
 * constants, plus Typography. The system dark setting is never read.
 */
package com.brilano.gait.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Each on* role pairs with a contrasting color: white LightSurface on the blue, green, yellow and
 * red accents, and TextPrimary on background and surface.
 */
private val LightColorScheme = lightColorScheme(
    primary = AccentBlue,
    onPrimary = LightSurface,         // 蓝底上的白字
    secondary = AccentGreen,
    onSecondary = LightSurface,
    tertiary = AccentYellow,
    onTertiary = LightSurface,
    background = LightBackground,
    onBackground = TextPrimary,
    surface = LightSurface,
    onSurface = TextPrimary,
    surfaceVariant = LightSurfaceVariant,
    onSurfaceVariant = TextSecondary,
    error = AccentRed,
    onError = LightSurface,
    outline = LightBorder
)

@Composable
fun PDGaitMonitorTheme(
    content: @Composable () -> Unit
) {
    // 只用亮色方案，不跟随系统深浅
    val colorScheme = LightColorScheme

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}
