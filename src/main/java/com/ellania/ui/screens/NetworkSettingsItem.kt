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

/**
 * Emits the **Network Settings TMDb (en)** `SettingsSection` with the DNS-over-HTTPS link.
 * Focusing the link records [dnsFr] in [lastFocusedFr]; clicking it shows a placeholder toast.
 */
@Composable
fun LazyItemScope.NetworkSettingsItem(
    dnsFr: FocusRequester,
    lastFocusedFr: MutableState<FocusRequester?>,
    context: Context,
) {
    SettingsSection(title = "Network Settings TMDb (en)") {
        // Attaching dnsFr lets focus be moved back to this link; the focus handler stores it in
        // lastFocusedFr whenever the link or a child gains focus.
        SettingsLinkItem(
            label = "DNS over HTTPS (DoH)",
            description = "Cloudflare",
            modifier = Modifier
                .focusRequester(dnsFr)
                .onFocusChanged { if (it.hasFocus) lastFocusedFr.value = dnsFr },
        ) {
            // Clicking only shows a short toast; nothing is stored and no other screen opens.
            Toast.makeText(context, "DNS settings coming soon", Toast.LENGTH_SHORT).show()
        }
    }
}
