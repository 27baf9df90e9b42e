/*
 * Builds the "Data Management" settings section with two clickable entries: one clears the watch
 * history database, the other clears image and file caches. Each entry attaches its own
 * FocusRequester and, whenever it gains focus, stores that requester in the shared lastFocusedFr
 * state. Disk work is launched on the IO dispatcher in the supplied scope, and each toast is shown
 * right after the launch, not after the work finishes.
 */
package com.ellania.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import coil.Coil
import com.ellania.AggregatorApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The caller creates and keeps the requesters and the lastFocusedFr state; this class only
 * attaches the requesters and writes the state.
 */
class DataManagementItem(
    private val clearHistoryFr: FocusRequester,
    private val clearCacheFr: FocusRequester,
    private val lastFocusedFr: MutableState<FocusRequester>,
    private val scope: CoroutineScope,
    private val context: Context
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        SettingsSection("Data Management") {
            SettingsLinkItem(
                "Clear Watch History",
                "Delete local continue watching database",
                modifier = Modifier
                    .focusRequester(clearHistoryFr)
                    .onFocusChanged { if (it.hasFocus) lastFocusedFr.value = clearHistoryFr },
                onClick = {
                    scope.launch(Dispatchers.IO) {
                        // The safe calls make this do nothing when the database is null, yet the
                        // toast still appears.
                        AggregatorApplication.database?.watchHistoryDao()?.clearHistory()
                    }
                    Toast.makeText(context, "Watch History Cleared", Toast.LENGTH_SHORT).show()
                }
            )
            SettingsLinkItem(
                "Clear Cache",
                "Free up device storage",
                modifier = Modifier
                    .focusRequester(clearCacheFr)
                    .onFocusChanged { if (it.hasFocus) lastFocusedFr.value = clearCacheFr },
                onClick = {
                    Coil.imageLoader(context).diskCache?.clear()
                    Coil.imageLoader(context).memoryCache?.clear()
                    scope.launch(Dispatchers.IO) {
                        // The Coil caches above are cleared on the click thread; only this
                        // recursive delete runs on IO.
                        context.cacheDir.deleteRecursively()
                    }
                    Toast.makeText(context, "Cache Cleared", Toast.LENGTH_SHORT).show()
                }
            )
        }
    }
}
