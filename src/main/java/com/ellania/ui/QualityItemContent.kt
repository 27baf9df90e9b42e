/*
 * Draws one row of a quality picker inside a lazy list from id and name pairs. A row counts as
 * selected when its name equals selectedDisplayName. Focus styling takes priority over selection
 * styling. A remembered flag, kept up to date by a focus listener, holds the focus state. Only a
 * selected row attaches the shared focus requester, so requesting focus lands on the current
 * choice. A D-pad left press calls onClose, and a click sends the row's id, not its index, to
 * onSelected.
 */
package com.ellania.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class QualityItemContent(
    private val items: List<Pair<Int, String>>,
    private val selectedDisplayName: String,
    private val focusRequester: FocusRequester,
    private val onClose: () -> Unit,
    private val onSelected: (Int) -> Unit
) {

    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items. The first value goes to onSelected, and the second is
        // shown and used for the selection check.
        val (id, name) = items[index]

        val isFocusedState = remember { mutableStateOf(false) }
        // Selection is matched by name, so two entries with the same name both render as selected.
        val isSelected = name == selectedDisplayName

        val baseModifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(
                color = when {
                    // Focus is checked first, so a focused selected row gets the white fill and
                    // the 2 dp white border instead of the red styling.
                    isFocusedState.value -> Color.White.copy(alpha = 0.2f)
                    isSelected -> Color.Red.copy(alpha = 0.1f)
                    else -> Color.Transparent
                }
            )
            .border(
                width = if (isFocusedState.value) 2.dp else 1.dp,
                color = when {
                    isFocusedState.value -> Color.White
                    isSelected -> Color.Red
                    else -> Color.White.copy(alpha = 0.2f)
                },
                shape = RoundedCornerShape(8.dp)
            )

        // Remembered without keys, so the listener keeps writing to the same flag for as long as
        // this row stays composed.
        val focusListener = remember { FocusChangedListener(isFocusedState) }
        val onFocusModifier = baseModifier.onFocusChanged(focusListener)
        // If no name matches selectedDisplayName, no row carries the requester.
        val focusRequesterModifier =
            if (isSelected) onFocusModifier.focusRequester(focusRequester) else onFocusModifier

        val closeKeyHandler = remember(onClose) { KeyCloseHandler(onClose) }
        // onFocusChanged and focusRequester come before focusable so that they observe and target
        // that focus node.
        val keyEventModifier = focusRequesterModifier.focusable().onKeyEvent(closeKeyHandler)

        // Keyed on onSelected and id, so a new callback or id builds a new action instead of
        // keeping the old one.
        val clickAction = remember(onSelected, id) { ItemClickAction(onSelected, id) }
        val clickableModifier = keyEventModifier.clickable { clickAction() }

        // Padding comes after the background and border, so it insets only the text and leaves the
        // highlight full width.
        val paddingModifier = clickableModifier.padding(horizontal = 16.dp)

        Box(modifier = paddingModifier, contentAlignment = Alignment.CenterStart) {
            // Text colour and weight follow selection only, so a focused row that is not selected
            // keeps white medium text.
            Text(
                text = name,
                color = if (isSelected) Color.Red else Color.White,
                fontSize = 16.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
            )
        }
    }
}
