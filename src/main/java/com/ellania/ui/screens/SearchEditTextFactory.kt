/*
 * Builds the search field as a plain Android EditText and connects its focus, key and text events
 * to shared Compose state. Typing starts off: the input type is TYPE_NULL until Select or Enter
 * switches it to text and forces the soft keyboard up. A second press, or losing focus, switches
 * typing off again. Gaining focus scrolls the list to the top and clears lastFocusedContentFR.
 * D-pad down and left move focus to the first grid item or the sidebar, and each text change is
 * copied into localQuery.
 */
package com.ellania.ui.screens

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.launch

class SearchEditTextFactory(
    private val editTextRef: MutableState<EditText?>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val searchFocused: MutableState<Boolean>,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val lastFocusedContentFR: MutableState<FocusRequester?>,
    private val keyboardEnabled: MutableState<Boolean>,
    private val firstGridItemFocusRequester: FocusRequester,
    private val sidebarFocusRequester: FocusRequester?,
    private val localQuery: MutableState<String>
) : (Context) -> EditText {
    /**
     * Each call builds a new EditText and stores it in editTextRef, so the reference always points
     * at the most recently built field.
     */
    override fun invoke(ctx: Context): EditText {
        val editText = EditText(ctx).apply {
            background = null
            setTextColor(0xFFE0E0E0.toInt())
            textSize = 20f
            setSingleLine(true)
            maxLines = 1
            hint = "Press ● Select to start typing"
            setHintTextColor(0x80B3B3B3.toInt())
            // TYPE_NULL keeps the soft keyboard from opening when the field gains focus; only
            // handleKey switches it to a text type.
            inputType = android.text.InputType.TYPE_NULL
            isFocusable = true
            isFocusableInTouchMode = true
            onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
                handleFocusChange(
                    scope, this, ctx,
                    searchFocused, listState, lastFocusedContentFR, keyboardEnabled, view, hasFocus
                )
            }
            setOnKeyListener { v, keyCode, event ->
                handleKey(ctx, this, firstGridItemFocusRequester, sidebarFocusRequester, keyboardEnabled, v, keyCode, event)
            }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // A null Editable is stored as an empty string, so localQuery never holds
                    // null.
                    localQuery.value = s?.toString() ?: ""
                }
            })
        }
        editTextRef.value = editText
        return editText
    }

    private fun handleKey(
        ctx: Context,
        editText: EditText,
        firstGridItemFocusRequester: FocusRequester,
        sidebarFocusRequester: FocusRequester?,
        keyboardEnabled: MutableState<Boolean>,
        v: android.view.View,
        keyCode: Int,
        event: android.view.KeyEvent
    ): Boolean {
        // Only key-down events are acted on, and up events return false so they are not consumed.
        if (event.action != android.view.KeyEvent.ACTION_DOWN) return false
        
        return when (keyCode) {
            android.view.KeyEvent.KEYCODE_DPAD_DOWN -> {
                // If requestFocus throws, the key is reported as unhandled, which leaves it to
                // default navigation.
                try {
                    firstGridItemFocusRequester.requestFocus()
                    true
                } catch (e: Exception) {
                    false
                }
            }
            android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                // With no sidebar requester, left is not consumed.
                if (sidebarFocusRequester != null) {
                    try {
                        sidebarFocusRequester.requestFocus()
                        true
                    } catch (e: Exception) {
                        false
                    }
                } else {
                    false
                }
            }
            android.view.KeyEvent.KEYCODE_DPAD_CENTER,
            android.view.KeyEvent.KEYCODE_ENTER -> {
                // Toggle keyboard
                val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                // The toggle follows keyboardEnabled, not whether the keyboard is actually on
                // screen.
                if (!keyboardEnabled.value) {
                    // Enable keyboard
                    editText.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    keyboardEnabled.value = true
                    // The input type is changed before showSoftInput so the field accepts text
                    // once the keyboard appears.
                    imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
                } else {
                    // Disable keyboard
                    editText.inputType = android.text.InputType.TYPE_NULL
                    keyboardEnabled.value = false
                    imm.hideSoftInputFromWindow(editText.windowToken, 0)
                }
                true
            }
            else -> false
        }
    }

    companion object {
        /**
         * All state arrives as parameters, so this handler reads nothing from the factory
         * instance.
         */
        private fun handleFocusChange(
            scope: kotlinx.coroutines.CoroutineScope,
            editText: EditText,
            ctx: Context,
            searchFocused: MutableState<Boolean>,
            listState: androidx.compose.foundation.lazy.LazyListState,
            lastFocusedContentFR: MutableState<FocusRequester?>,
            keyboardEnabled: MutableState<Boolean>,
            view: android.view.View,
            hasFocus: Boolean
        ) {
            // searchFocused tracks every focus change, in both directions.
            searchFocused.value = hasFocus
            if (hasFocus) {
                // animateScrollToItem suspends, so it runs in a coroutine on the given scope.
                scope.launch { listState.animateScrollToItem(0) }
                lastFocusedContentFR.value = null
            } else {
                // Lost focus - disable keyboard
                keyboardEnabled.value = false
                editText.inputType = android.text.InputType.TYPE_NULL
                val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(editText.windowToken, 0)
            }
        }
    }
}
