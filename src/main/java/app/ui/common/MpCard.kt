package app.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The app's card: modifier sets the card itself (size, outer margin), contentModifier the column
 * inside it (inner padding, a click area that stays within the card).
 */
@Composable
fun MpCard(
    modifier: Modifier = Modifier,
    elevation: Dp = 0.dp,
    contentModifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Card(modifier = modifier, elevation = CardDefaults.cardElevation(defaultElevation = elevation)) {
        Column(modifier = contentModifier, content = content)
    }
}

/**
 * A raised card (1dp) when elevated, else a flat one.
 */
@Composable
fun MpCard(elevated: Boolean, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    MpCard(modifier = modifier, elevation = if (elevated) 1.dp else 0.dp, content = content)
}

/**
 * The summary card at the top of a list, set apart from the item cards by its container colour.
 */
@Composable
fun MpHeaderCard(
    modifier: Modifier = Modifier,
    contentModifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
    ) {
        Column(modifier = contentModifier, content = content)
    }
}
