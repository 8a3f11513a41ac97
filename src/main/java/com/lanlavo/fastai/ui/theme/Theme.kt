/*
 * Picks a Material 3 color scheme from the given AppThemeMode and wraps the content in
 * MaterialTheme with it. SYSTEM follows the device's dark setting, while LIGHT and DARK force one
 * scheme whatever the device uses.
 */
package com.lanlavo.fastai.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.lanlavo.fastai.util.AppThemeMode

// Цветова палитра
private val FastSalePurple = Color(0xFFB39DDB)
private val FastSalePurpleDark = Color(0xFF7E57C2)

/**
 * Only primary, onPrimary and tertiary are set here, so every other role keeps the
 * lightColorScheme default.
 */
private val LightColors = lightColorScheme(
    primary = FastSalePurpleDark,
    onPrimary = Color.White,
    tertiary = Color(0xFFC62828),
)

/**
 * Unlike the light scheme, this one also sets background, surface, variant and error roles, and
 * any role left out keeps the darkColorScheme default.
 */
private val DarkColors = darkColorScheme(
    primary = FastSalePurple,
    onPrimary = Color(0xFF1A1224),
    tertiary = Color(0xFFFF8A80),
    background = Color(0xFF0E0E0E),
    surface = Color(0xFF121212),
    onSurface = Color(0xFFF2F2F2),
    surfaceVariant = Color(0xFF2A2A2E),
    onSurfaceVariant = Color(0xFFB0B0B8),
    error = Color(0xFFE57373),
)

@Composable
fun FastAiTheme(
    themeMode: AppThemeMode = AppThemeMode.SYSTEM,
    content: @Composable () -> Unit,
) {
    val dark = when (themeMode) {
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
    }
    val colors = if (dark) DarkColors else LightColors
    MaterialTheme(colorScheme = colors, content = content)
}
