/*
 * Composable shorthands for fixed gaps, each wrapping a Spacer. They size only the height, only
 * the width, or both sides to the same Dp.
 */
package app.ui.common

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

@Composable
fun VerticalSpace(height: Dp) {
    Spacer(modifier = Modifier.height(height = height))
}

@Composable
fun HorizontalSpace(width: Dp) {
    Spacer(modifier = Modifier.width(width = width))
}

/**
 * Square gap: width and height both equal size.
 */
@Composable
fun Space(size: Dp) {
    Spacer(modifier = Modifier.size(size = size))
}
