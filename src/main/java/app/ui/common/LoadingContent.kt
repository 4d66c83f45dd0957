/*
 * Stacks a full-width linear progress bar above the given content in one column while loading is
 * true; the content is composed either way, only pushed down by the bar.
 */
package app.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The content of a screen, under a progress bar while [loading].
 */
@Composable
fun LoadingContent(loading: Boolean, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Column(modifier = modifier) {
        if (loading) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        content()
    }
}
