/*
 * Shows caller-supplied column content in a popup aligned to the parent's top end, with an
 * expand-and-fade animation when opening and closing. One MutableTransitionState links the two
 * parts: the popup reads it to decide whether to stay composed, and AnimatedVisibility drives it
 * through the enter and exit animations. The popup never changes expanded itself, so the caller
 * must set it back to false from onDismiss.
 */
package com.ralvevik.client.ui.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/**
 * Shows content in a popup pinned to the top end of the parent layout. Nothing is composed while
 * expanded is false and the exit animation has ended.
 */
@Composable
fun AnchoredDropdown(
    expanded: Boolean,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // The popup stays composed until the transition has left the visible state, so the exit
    // animation can play after expanded turns false.
    val visibleState = remember { MutableTransitionState(false) }
    // Setting the target on every recomposition is what starts an animation when expanded flips;
    // currentState then lags behind until AnimatedVisibility finishes.
    visibleState.targetState = expanded
    // On opening, the target is true and current is false, so the popup is composed at once. On
    // closing, current stays true through the exit animation. Only when both are false does the
    // popup leave composition.
    if (visibleState.currentState || visibleState.targetState) {
        // Being focusable lets the popup receive back presses and outside taps, which are passed
        // to onDismiss.
        Popup(
            alignment = Alignment.TopEnd,
            onDismissRequest = onDismiss,
            properties = PopupProperties(focusable = true)
        ) {
            // Width comes before padding, so the 4dp padding sits outside the drawn card: the
            // visible surface is 276dp wide and offset 4dp from the top and end edges.
            Surface(
                modifier = Modifier
                    .width(280.dp)
                    .padding(top = 4.dp, end = 4.dp),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
                tonalElevation = 3.dp,
                shadowElevation = 8.dp
            ) {
                // This uses the same state object that the check above reads, so the end of the
                // exit animation is what removes the popup.
                AnimatedVisibility(
                    visibleState = visibleState,
                    enter = expandVertically(expandFrom = Alignment.Top) + fadeIn(),
                    exit = shrinkVertically(shrinkTowards = Alignment.Top) + fadeOut()
                ) {
                    // The Column fills the card's width, so the content receives ColumnScope with
                    // the full 276dp, stacked from the top.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                        content = content
                    )
                }
            }
        }
    }
}
