/*
 * Draws circular initial-letter profile badges and a button that switches profiles when the badge
 * is dragged vertically. ProfileIconButton loads a Profiles list whenever RevisionCounter's
 * revision changes. It feeds that list into an AnchoredDraggableState with three anchors one
 * icon-height apart. Two effects watch the drag: one picks the neighbouring profile's label to
 * show, and the other calls onSwitch with that neighbour's id.
 */
package app.ui.common

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.anchoredDraggable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.portfolio.RevisionCounter
import `in`.synoren.myportfolio.ui.Profile
import `in`.synoren.myportfolio.ui.Profiles
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProfileIcon(
        name: String,
        modifier: Modifier,
) {
    val shape = CircleShape
    TooltipBox(
            positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
            tooltip = { PlainTooltip { Text(name) } },
            state = rememberTooltipState(),
    ) {
        val color = MaterialTheme.colorScheme.primary
        // The padding and background layers stack from outside in: a 4dp margin, a 2dp primary
        // ring, a 1dp onPrimary ring, then a primary disc under the letter.
        Column(
                modifier = modifier
                        .padding(4.dp)
                        .background(color, shape)
                        .padding(2.dp)
                        .background(MaterialTheme.colorScheme.onPrimary, shape)
                        .padding(1.dp)
                        .background(color, shape)
                        .clip(shape),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // An empty name gives an empty letter, not an exception.
            Text(
                    text = name.firstOrNull()?.toString() ?: "",
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
public fun ProfileIconButton(
        profile: Profile,
        onClick: () -> Unit,
        onSwitch: (Long) -> Unit,
) {
    val context = LocalContext.current
    val iconSize = 48.dp
    val iconSizePx = with(LocalDensity.current) { iconSize.toPx() }

    // Each new revision starts from an empty Profiles() until the effect below finishes loading.
    // While the list is empty, its count is below 2, so dragging stays disabled.
    val iconState = remember(RevisionCounter.getRevision()) { mutableStateOf(Profiles()) }
    val labelText = remember { mutableStateOf("") }

    LaunchedEffect(RevisionCounter.getRevision()) {
        iconState.value = Profiles.load(context)
    }

    val decayAnimationSpec = rememberSplineBasedDecay<Float>()
    // A new profile id or a changed count builds a fresh state at Default. This drops any leftover
    // Up or Down position.
    val dragState = remember(profile.id, iconState.value.count) {
        AnchoredDraggableState(
                initialValue = ScrollDirection.Default,
                anchors = DraggableAnchors {
                    // With a 48dp icon at density 2, iconSizePx is 96, so the anchors sit at -96,
                    // 0 and 96 px.
                    ScrollDirection.Up at -iconSizePx
                    ScrollDirection.Default at 0f
                    ScrollDirection.Down at iconSizePx
                },
                positionalThreshold = { halfOffset(it) },
                velocityThreshold = { infiniteOffset },
                snapAnimationSpec = tween(),
                decayAnimationSpec = decayAnimationSpec,
        )
    }

    // currentValue only changes once the drag settles on an anchor. The label therefore names the
    // neighbour the icon came to rest toward, and it clears back at Default.
    LaunchedEffect(dragState.currentValue) {
        labelText.value = when (dragState.currentValue) {
            ScrollDirection.Up -> iconState.value.nextAfter(profile.id)?.name ?: ""
            ScrollDirection.Down -> iconState.value.previousBefore(profile.id)?.name ?: ""
            else -> ""
        }
    }

    // This reacts to every targetValue change, so it can fire before the gesture ends. A neighbour
    // lookup that returns null skips onSwitch.
    LaunchedEffect(dragState.targetValue) {
        when (dragState.targetValue) {
            ScrollDirection.Up -> iconState.value.nextAfter(profile.id)?.let { onSwitch(it.id) }
            ScrollDirection.Default -> Unit
            ScrollDirection.Down -> iconState.value.previousBefore(profile.id)?.let { onSwitch(it.id) }
        }
    }

    IconButton(
            onClick = onClick,
            modifier = Modifier
                    .anchoredDraggable(dragState, Orientation.Vertical, enabled = iconState.value.count > 1),
    ) {
        // The label badge stays at offset 0 behind the dragged badge. It is revealed as the
        // current badge slides away.
        AnimatedVisibility(
                visible = labelText.value.isNotEmpty(),
                enter = fadeIn() + scaleIn(),
                exit = fadeOut() + scaleOut(),
        ) {
            ProfileIcon(name = labelText.value, modifier = Modifier.size(iconSize))
        }

        // Reading the offset inside the lambda moves the badge during layout instead of
        // recomposing on every drag frame.
        ProfileIcon(
                name = profile.name,
                modifier = Modifier
                        .size(iconSize)
                        .offset { IntOffset(0, dragState.requireOffset().roundToInt()) },
        )
    }
}

/**
 * An infinite velocity threshold means no fling can pick the next anchor. Settling then depends
 * only on position.
 */
private val infiniteOffset get() = Float.POSITIVE_INFINITY
/**
 * With anchors 96 px apart, the threshold is 48 px, so a badge let go past the midpoint settles on
 * the farther anchor.
 */
private fun halfOffset(distance: Float) = distance * 0.5f
