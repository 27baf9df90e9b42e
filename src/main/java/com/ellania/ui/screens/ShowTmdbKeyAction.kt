/*
 * Callback that opens the key dialog by setting its visibility flag.
 */
package com.ellania.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowTmdbKeyAction(private val showTmdbKeyDialog: MutableState<Boolean>) : () -> Unit {
	override fun invoke() {
		showTmdbKeyDialog.value = true
	}
}
