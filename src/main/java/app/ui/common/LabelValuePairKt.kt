/*
 * Three composables that show a label with a value, each text kept to one line. The two Row
 * variants lay the label and value side by side and differ only in whether the label comes from a
 * string resource id or a plain string. The third stacks the value above the label in a Column.
 */
package app.ui.common

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

/**
 * Resource-id variant. Because modifier sits before value, a call that leaves out modifier must
 * pass value by name, since a positional String cannot fill the Modifier slot.
 */
@Composable
fun LabelValuePair(
    @StringRes label: Int,
    modifier: Modifier = Modifier,
    value: String,
    color: Color = Color.Unspecified,
) {
    // The caller's modifier is applied first and fillMaxWidth after it, so the row always spans
    // the full width.
    Row(
        modifier = modifier
            .then(
            Modifier.fillMaxWidth()
        ),
        horizontalArrangement = Arrangement.Start
    ) {
        // weight(1f) gives the label only the width the value leaves, so a long label is cut with
        // an ellipsis. The value is measured at its natural width, and both texts share one
        // baseline.
        Text(
            text = stringResource(label),
            modifier = Modifier
                .alignByBaseline()
                .weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium
        )
        Text(
            text = value,
            modifier = Modifier.alignByBaseline(),
            color = color,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Same layout as the resource-id variant, but here value follows label, so both can be passed by
 * position.
 */
@Composable
fun LabelValuePair(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified
) {
    Row(
        modifier = modifier.then(Modifier.fillMaxWidth()),
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = label,
            modifier = Modifier
                .alignByBaseline()
                .weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium
        )
        Text(
            text = value,
            modifier = Modifier.alignByBaseline(),
            color = color,
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

@Composable
fun LabelValueVerticalPair(
    @StringRes label: Int,
    value: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified
) {
    // The Column takes the caller's modifier unchanged and adds no fillMaxWidth, so it is only as
    // wide as its content.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The value comes first in bold labelSmall, and the label sits under it in bodyMedium, the
        // reverse of the style pairing in the row variants.
        Text(
            text = value,
            color = color,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
        Text(
            text = stringResource(label),
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}
