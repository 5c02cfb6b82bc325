/*
 * The library's Compose theme: a MaterialTheme whose colours come from LorrerioColors and whose
 * text uses the nunito family, so Material components (Text, Button, progress indicators) drawn
 * inside it match the pages that set their own LorrerioTextStyles.
 */
package com.lorrerio.restlibrary.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val LorrerioColorScheme = lightColorScheme(
    primary = LorrerioColors.BluDark,
    onPrimary = Color.White,
    secondary = LorrerioColors.Blu,
    onSecondary = Color.White,
    error = LorrerioColors.OrangeError,
    onError = Color.White,
)

/** Material's default type scale, each style switched to the nunito family. */
private val LorrerioTypography = Typography().run {
    copy(
        displayLarge = displayLarge.copy(fontFamily = nunito),
        displayMedium = displayMedium.copy(fontFamily = nunito),
        displaySmall = displaySmall.copy(fontFamily = nunito),
        headlineLarge = headlineLarge.copy(fontFamily = nunito),
        headlineMedium = headlineMedium.copy(fontFamily = nunito),
        headlineSmall = headlineSmall.copy(fontFamily = nunito),
        titleLarge = titleLarge.copy(fontFamily = nunito),
        titleMedium = titleMedium.copy(fontFamily = nunito),
        titleSmall = titleSmall.copy(fontFamily = nunito),
        bodyLarge = bodyLarge.copy(fontFamily = nunito),
        bodyMedium = bodyMedium.copy(fontFamily = nunito),
        bodySmall = bodySmall.copy(fontFamily = nunito),
        labelLarge = labelLarge.copy(fontFamily = nunito),
        labelMedium = labelMedium.copy(fontFamily = nunito),
        labelSmall = labelSmall.copy(fontFamily = nunito),
    )
}

@Composable
fun LorrerioTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LorrerioColorScheme,
        typography = LorrerioTypography,
        content = content
    )
}
