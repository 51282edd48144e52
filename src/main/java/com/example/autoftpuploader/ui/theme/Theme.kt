/*
 * Provides the app's Material 3 theme by choosing a color scheme from the system dark-mode setting
 * and the OS version, then wrapping the given content in MaterialTheme with default typography. On
 * Android 12 and later the scheme comes from the device's dynamic colors, while older versions use
 * the two fixed palettes defined here.
 */
package com.example.autoftpuploader.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Fixed light palette, used only below Android 12 in light mode; roles not listed keep the
 * lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF006C66),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF9CF1E8),
    onPrimaryContainer = Color(0xFF00201E),
    secondary = Color(0xFF4A6360),
    secondaryContainer = Color(0xFFCCE8E4),
    background = Color(0xFFF7FAF9),
    surface = Color(0xFFF7FAF9),
    surfaceVariant = Color(0xFFDAE5E2),
    outline = Color(0xFF6F7977),
)

/**
 * Fixed dark palette, used only below Android 12 in dark mode; unlisted roles keep the
 * darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFF80D5CC),
    onPrimary = Color(0xFF003734),
    primaryContainer = Color(0xFF00504C),
    onPrimaryContainer = Color(0xFF9CF1E8),
    secondary = Color(0xFFB0CCC8),
    secondaryContainer = Color(0xFF324B48),
    background = Color(0xFF101716),
    surface = Color(0xFF101716),
    surfaceVariant = Color(0xFF3F4947),
    outline = Color(0xFF899391),
)

@Composable
fun AutoFtpUploaderTheme(
    content: @Composable () -> Unit,
) {
    val darkTheme = isSystemInDarkTheme()
    val context = LocalContext.current
    // Branches are tested top to bottom, so on API 31+ the fixed palettes are never reached, while
    // API 30 in dark mode falls through to DarkColors.
    val colorScheme = when {
        // Android 12+ 에서는 동적 색상, 그 외에는 고정 컬러 스킴을 사용한다.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && darkTheme -> dynamicDarkColorScheme(context)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> dynamicLightColorScheme(context)
        darkTheme -> DarkColors
        else -> LightColors
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography(),
        content = content,
    )
}
