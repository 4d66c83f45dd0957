package app.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * The app's colours and text styles on top of the current MaterialTheme: the Material ones that
 * screens read through here, plus the gain/loss colours and the list and card text styles.
 */
object MaterialThemeExt {
    val colorScheme: ColorSchemeExt
        @Composable @ReadOnlyComposable get() = ColorSchemeExt(MaterialTheme.colorScheme)

    val typography: TypographyExt
        @Composable @ReadOnlyComposable get() = TypographyExt(MaterialTheme.typography)
}

/**
 * positive colours gains and rises, negative losses and falls; the shade is picked for a light or a
 * dark surface.
 */
class ColorSchemeExt(scheme: ColorScheme) {
    val primary = scheme.primary
    val error = scheme.error
    private val darkSurface = scheme.surface.luminance() < 0.5f
    val positive = if (darkSurface) ThemeColors.positiveOnDark else ThemeColors.positiveOnLight
    val negative = if (darkSurface) ThemeColors.negativeOnDark else ThemeColors.negativeOnLight
}

class TypographyExt(typography: Typography) {
    val titleMedium = typography.titleMedium
    val labelSmall = typography.labelSmall
    val bodySmall = typography.bodySmall
    val bodyMedium = typography.bodyMedium
    val bodyLarge = typography.bodyLarge

    /** Title line (and value) of an investment row in a list. */
    val listItem = typography.bodyLarge

    /** Upper-case group header above list rows. */
    val groupHeader = typography.labelMedium

    /** Upper-case second line of a report entry. */
    val subtitle = typography.labelSmall

    /** Heading inside a card. */
    val cardTitle = typography.titleMedium

    /** Heading of a section in a list. */
    val sectionTitle = typography.titleSmall
}

/**
 * Gain and loss colours, each in a shade readable on a light and on a dark background (also used by
 * the home-screen widgets, which pick the shade from their own background).
 */
object ThemeColors {
    val positiveOnLight = Color(0xFF1B7F3A)
    val negativeOnLight = Color(0xFFC62828)
    val positiveOnDark = Color(0xFF81C784)
    val negativeOnDark = Color(0xFFEF9A9A)
}
