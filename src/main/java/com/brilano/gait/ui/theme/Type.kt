/*
 * Defines the app-wide Material 3 type scale as one top-level Typography value, which a Compose
 * theme can hand to MaterialTheme so that components pick text styles by role. All fifteen roles
 * use the platform default font family. Sizes run from 72sp for displayLarge down to a floor of
 * 18sp, and each line height sits 4 to 8sp above its font size.
 */
package com.brilano.gait.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Three roles fix their color to TextSecondary: titleMedium, titleSmall and bodySmall. Text using
 * these roles draws in that color unless the caller sets its own color. Sizes do not fall strictly
 * from group to group: titleLarge at 28sp is larger than headlineSmall at 26sp, and labelMedium
 * and labelSmall are identical at 18sp with a 24sp line height.
 */
val Typography = Typography(
    displayLarge = TextStyle(fontFamily = FontFamily.Default, fontSize = 72.sp, fontWeight = FontWeight.Bold, lineHeight = 80.sp),
    displayMedium = TextStyle(fontFamily = FontFamily.Default, fontSize = 56.sp, fontWeight = FontWeight.Bold, lineHeight = 64.sp),
    displaySmall = TextStyle(fontFamily = FontFamily.Default, fontSize = 40.sp, fontWeight = FontWeight.Bold, lineHeight = 48.sp),
    headlineLarge = TextStyle(fontFamily = FontFamily.Default, fontSize = 34.sp, fontWeight = FontWeight.Bold, lineHeight = 42.sp),
    headlineMedium = TextStyle(fontFamily = FontFamily.Default, fontSize = 30.sp, fontWeight = FontWeight.SemiBold, lineHeight = 38.sp),
    headlineSmall = TextStyle(fontFamily = FontFamily.Default, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, lineHeight = 34.sp),
    titleLarge = TextStyle(fontFamily = FontFamily.Default, fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 36.sp),
    titleMedium = TextStyle(fontFamily = FontFamily.Default, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 28.sp, color = TextSecondary),
    titleSmall = TextStyle(fontFamily = FontFamily.Default, fontSize = 18.sp, fontWeight = FontWeight.Medium, lineHeight = 24.sp, color = TextSecondary),
    bodyLarge = TextStyle(fontFamily = FontFamily.Default, fontSize = 20.sp, fontWeight = FontWeight.Normal, lineHeight = 28.sp),
    bodyMedium = TextStyle(fontFamily = FontFamily.Default, fontSize = 18.sp, fontWeight = FontWeight.Normal, lineHeight = 26.sp),
    bodySmall = TextStyle(fontFamily = FontFamily.Default, fontSize = 18.sp, fontWeight = FontWeight.Normal, lineHeight = 24.sp, color = TextSecondary),
    labelLarge = TextStyle(fontFamily = FontFamily.Default, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 26.sp),
    labelMedium = TextStyle(fontFamily = FontFamily.Default, fontSize = 18.sp, fontWeight = FontWeight.Medium, lineHeight = 24.sp),
    labelSmall = TextStyle(fontFamily = FontFamily.Default, fontSize = 18.sp, fontWeight = FontWeight.Medium, lineHeight = 24.sp)
)
