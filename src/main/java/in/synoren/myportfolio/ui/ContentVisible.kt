package `in`.synoren.myportfolio.ui

import androidx.compose.runtime.compositionLocalOf

/**
 * Whether a page draws its content; a page that reads false draws only its frame (refresh
 * indicator, empty list). Nothing provides false yet, so content shows.
 */
val LocalContentVisible = compositionLocalOf { true }
