package app.ui.common

import androidx.compose.animation.core.LinearEasing
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * Colours go in and come out as Color values, and alpha passes through the linear easing first.
 */
fun blend(color1: Color, color2: Color, alpha: Float): Color = lerp(color1, color2, LinearEasing.transform(alpha))
