package com.ellania.ui.screens

import android.util.Log
import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.Coil
import com.ellania.AggregatorApplication
import com.ellania.data.local.QualityPreference
import com.ellania.ui.theme.CinemaColors
import com.ellania.viewmodel.SettingsViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit = {},
    onFocusRestore: (() -> Unit) -> Unit = {},
) {
    val context = LocalContext.current
    val viewModel: SettingsViewModel = viewModel()
    // An empty string means no custom key is set, and the row then reads "Using default key".
    val customTmdbApiKey by viewModel.customTmdbApiKey.collectAsState()
    val rdIsConnected by viewModel.rdIsConnected.collectAsState()
    val rdUserCode by viewModel.rdUserCode.collectAsState()
    val rdVerificationUrl by viewModel.rdVerificationUrl.collectAsState()
    val rdError by viewModel.rdError.collectAsState()
    val preferredQuality by viewModel.preferredQuality.collectAsState()

    var showTmdbKeyDialog by remember { mutableStateOf(false) }
    var showQualityDialog by remember { mutableStateOf(false) }

    // Set when the Real-Debrid auth flow is started; cleared once a user code
    // or an error arrives.
    var rdAuthStarted by remember { mutableStateOf(false) }
    // This text buffer lives at screen level but is reseeded from the stored key every time the
    // TMDb dialog opens.
    var keyInput by remember { mutableStateOf("") }

    // Focus requesters for restoration
    val firstItemFocusRequester = remember { FocusRequester() }
    // Each row has its own requester so lastFocusedFr can point back at that exact row.
    val realDebridFr = remember { FocusRequester() }
    val dnsFr = remember { FocusRequester() }
    val autoplayFr = remember { FocusRequester() }
    val qualityPrefFr = remember { FocusRequester() }
    val clearHistoryFr = remember { FocusRequester() }
    val clearCacheFr = remember { FocusRequester() }
    // Every row's click handler sets this before doing anything else, so it always points at the
    // last clicked row. It starts on the TMDb key row.
    var lastFocusedFr by remember { mutableStateOf(firstItemFocusRequester) }

    // Scroll Management
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val bringIntoViewRequester = remember { BringIntoViewRequester() }

    // Listen for focus restore requests from the caller
    LaunchedEffect(Unit) {
        // This is registered once each time the screen enters composition. If the caller later
        // passes a different onFocusRestore, that new one is never invoked.
        onFocusRestore {
            scope.launch {
                try {
                    // lastFocusedFr is read when the callback runs, not when it was registered, so
                    // focus goes back to whichever row was clicked last. requestFocus throws if
                    // that row's requester is not attached, for example while the list is still
                    // laying out.
                    lastFocusedFr.requestFocus()
                } catch (e: Exception) {
                    // The fallback is the Custom TMDb API Key row. runCatching keeps a second
                    // failure from escaping the coroutine.
                    runCatching { firstItemFocusRequester.requestFocus() }
                }
            }
        }
    }

    // Initial Focus Handling: retry until the requester is attached, up to 10 attempts
    LaunchedEffect(Unit) {
        var focused = false
        var attempt = 0
        while (!focused && attempt < 10) {
            try {
                // The first wait is longer to give the list time for its first layout pass. In the
                // worst case it gives up after 10 attempts, about 300 + 9 × 200 = 2100 ms.
                delay(if (attempt == 0) 300L else 200L)
                // lastFocusedFr starts as the TMDb key row, so that row gets initial focus unless
                // a row was clicked first.
                lastFocusedFr.requestFocus()
                focused = true
            } catch (e: Exception) {
                // Only a failed request counts towards the limit. A success ends the loop at once.
                attempt++
            }
        }
    }

    LazyColumn(
        state = listState,
        modifier = Modifier
            .fillMaxSize()
            .background(CinemaColors.background)
            .padding(top = 32.dp, bottom = 48.dp),
    ) {

        item {
            Text(
                text = "Settings",
                color = Color.White,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .padding(horizontal = 32.dp)
                    .focusProperties { down = firstItemFocusRequester },
            )
        }

        item {
            SettingsLinkItem(
                label = "Version",
                description = context.packageManager.getPackageInfo(context.packageName, 0).versionName,
                modifier = Modifier
                    .bringIntoViewRequester(bringIntoViewRequester)
                    .onFocusChanged {
                        if (it.isFocused) {
                            scope.launch { bringIntoViewRequester.bringIntoView() }
                        }
                    },
            )
        }

        item {
            Spacer(Modifier.height(24.dp))
        }

        // ── DEVELOPMENT ─────────────────────────────────────────
        item {
            SettingsSection(title = "DEVELOPMENT") {
                // Custom TMDb API Key
                SettingsLinkItem(
                    label = "Custom TMDb API Key",
                    description =
                        if (customTmdbApiKey.isNullOrEmpty()) "Using default key" 
                        else "Custom key configured",
                    modifier = Modifier.focusRequester(firstItemFocusRequester),
                    onClick = {
                        lastFocusedFr = firstItemFocusRequester
                        showTmdbKeyDialog = true
                    }
                )
            }
        }

        // ── INTEGRATIONS ────────────────────────────────────────
        item {
            SettingsSection(title = "INTEGRATIONS") {
                // Real-Debrid
                SettingsLinkItem(
                    label = if (rdIsConnected) "Real-Debrid ✓ Connected"
                            else "Real-Debrid — Not connected",
                    description = if (rdIsConnected) "Tap to disconnect" else "Tap to connect your account",
                    modifier = Modifier.focusRequester(realDebridFr),
                    onClick = { 
                        lastFocusedFr = realDebridFr
                        if (rdIsConnected) {
                            // disconnect and startAuth run in the screen scope. Their results
                            // reach the UI through the collected view-model state, not through
                            // return values.
                            scope.launch { viewModel.disconnectRd() }
                        } else {
                            // This is set before launching so the waiting dialog appears at once,
                            // not only after startAuth produces a code.
                            rdAuthStarted = true
                            scope.launch { viewModel.startRdDeviceAuth() }
                        }
                    }
                )
            }
        }

        item {
            SettingsToggleItem(
                "DNS-over-HTTPS",
                checked = false,
                modifier = Modifier.focusRequester(dnsFr),
                onToggle = {
                    lastFocusedFr = dnsFr
                    Toast.makeText(context, "Coming soon", Toast.LENGTH_SHORT).show()
                }
            )
        }

        // ── PLAYBACK ────────────────────────────────────────────
        item {
            SettingsSection(title = "PLAYBACK") {
                SettingsToggleItem(
                    "Auto-play next episode",
                    checked = false,
                    modifier = Modifier.focusRequester(autoplayFr),
                    onToggle = { lastFocusedFr = autoplayFr }
                )
            }
        }

        item {
            SettingsLinkItem(
                label = "Default video quality",
                description = preferredQuality.displayLabel(),
                modifier = Modifier.focusRequester(qualityPrefFr),
                onClick = {
                    lastFocusedFr = qualityPrefFr
                    showQualityDialog = true
                },
            )
        }

        // ── PRIVACY ─────────────────────────────────────────────
        item {
            SettingsSection(title = "PRIVACY") {
                SettingsToggleItem(
                    "Incognito mode (no watch history)",
                    checked = false,
                    modifier = Modifier.focusRequester(clearHistoryFr),
                    onToggle = { lastFocusedFr = clearHistoryFr }
                )
                SettingsLinkItem(
                    "Clear playback cache",
                    null,
                    modifier = Modifier.focusRequester(clearCacheFr),
                    onClick = {
                        lastFocusedFr = clearCacheFr
                        // Clears what DataManagementItem clears: the watch history (continue
                        // watching), the image caches and the cache folder.
                        Coil.imageLoader(context).diskCache?.clear()
                        Coil.imageLoader(context).memoryCache?.clear()
                        scope.launch(Dispatchers.IO) {
                            AggregatorApplication.database.watchHistoryDao().clearHistory()
                            context.cacheDir.deleteRecursively()
                        }
                        Toast.makeText(context, "Playback cache cleared", Toast.LENGTH_SHORT).show()
                    }
                )
            }
        }
    }

    // Stop waiting for the auth flow once a user code or an error has arrived
    LaunchedEffect(rdUserCode, rdError) {
        if (rdUserCode != null || rdError != null) {
            // Either a code or an error ends the waiting state.
            rdAuthStarted = false
        }
    }

    // Real-Debrid device code dialog
    if (rdUserCode != null || rdAuthStarted) {
        Dialog(
            onDismissRequest = { scope.launch { viewModel.cancelAuth() } }
        ) {
            val cancelFocusRequester = remember { FocusRequester() }
            LaunchedEffect(Unit) {
                // The requester may not be attached yet. A failure is ignored and not retried.
                runCatching { cancelFocusRequester.requestFocus() }
            }
            Box(
                modifier = Modifier
                    .background(Color(0xFF1A1A1A), RoundedCornerShape(16.dp))
                    .padding(32.dp)
                    .fillMaxWidth(0.9f)
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Filled.Lock,
                            contentDescription = null,
                            modifier = Modifier.size(32.dp),
                            tint = CinemaColors.accentRed
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        Text(
                            text = "Connect Real-Debrid",
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(modifier = Modifier.height(24.dp))
                    AnimatedContent(
                        targetState = rdUserCode != null,
                        transitionSpec = { fadeIn() togetherWith fadeOut() },
                    ) { hasCode ->
                        if (hasCode) {
                            Text(
                                text = rdUserCode ?: "",
                                color = Color.White,
                                fontSize = 36.sp,
                                fontWeight = FontWeight.Bold
                            )
                        } else {
                            CircularProgressIndicator(color = CinemaColors.accentRed)
                        }
                    }
                    Spacer(modifier = Modifier.height(24.dp))
                    TvTextButton(
                        text = "Cancel",
                        onClick = { scope.launch { viewModel.cancelAuth() } },
                        modifier = Modifier.focusRequester(cancelFocusRequester)
                    )
                }
            }
        }
    }
    
    // Custom TMDb API Key Dialog
    if (showTmdbKeyDialog) {
        Dialog(
            onDismissRequest = { showTmdbKeyDialog = false }
        ) {
            val keyFieldFocusRequester = remember { FocusRequester() }
            // The dialog content exists only while showTmdbKeyDialog is true, so this runs once
            // per opening. Seeding the field here drops any edits left from a cancelled session.
            LaunchedEffect(showTmdbKeyDialog) {
                if (showTmdbKeyDialog) {
                    keyInput = customTmdbApiKey ?: ""
                    runCatching { keyFieldFocusRequester.requestFocus() }
                }
            }
            Box(
                modifier = Modifier
                    .background(Color(0xFF1A1A1A), RoundedCornerShape(16.dp))
                    .padding(32.dp)
                    .fillMaxWidth(0.9f)
            ) {
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    Column {
                        Text(
                            text = "Custom TMDb API Key",
                            color = Color.White,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                        
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = "Leave empty to use the default key",
                            color = Color(0xFFAAAAAA),
                            fontSize = 13.sp
                        )
                        
                        Spacer(modifier = Modifier.height(20.dp))
                        
                        OutlinedTextField(
                            value = keyInput,
                            onValueChange = { keyInput = it },
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusRequester(keyFieldFocusRequester),
                            label = { Text("API key") },
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = Color.White,
                                unfocusedTextColor = Color.White,
                                focusedContainerColor = Color(0xFF1A1A1A),
                                unfocusedContainerColor = Color(0xFF1A1A1A),
                                cursorColor = CinemaColors.accentRed,
                                focusedBorderColor = CinemaColors.accentRed,
                                unfocusedBorderColor = Color(0xFF444444),
                                focusedLabelColor = CinemaColors.accentRed,
                                unfocusedLabelColor = Color(0xFFAAAAAA)
                            )
                        )
                        
                        Spacer(modifier = Modifier.height(24.dp))
                        
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            TvTextButton(
                                text = "Cancel",
                                onClick = { showTmdbKeyDialog = false }
                            )
                            Row {
                                TvTextButton(
                                    text = "Clear",
                                    onClick = { 
                                        keyInput = ""
                                        scope.launch { viewModel.clearCustomTmdbApiKey() }
                                        showTmdbKeyDialog = false
                                    }
                                )
                                Spacer(modifier = Modifier.width(12.dp))
                                TvFilledButton(
                                    text = "Save",
                                    onClick = { 
                                        scope.launch { viewModel.saveCustomTmdbApiKey(keyInput) }
                                        showTmdbKeyDialog = false
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Default video quality picker. Picking an option persists it via the
    // view model and closes the dialog.
    if (showQualityDialog) {
        Dialog(onDismissRequest = { showQualityDialog = false }) {
            val fr = remember { FocusRequester() }
            LaunchedEffect(Unit) {
                runCatching { fr.requestFocus() }
            }
            Box(
                modifier = Modifier
                    .background(Color(0xFF1A1A1A), RoundedCornerShape(16.dp))
                    .padding(28.dp)
                    .widthIn(min = 320.dp, max = 460.dp),
            ) {
                Column {
                    Text(
                        text = "Default video quality",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "Ask = picker shows every time you press Play. Auto = " +
                            "play whichever stream resolves first.",
                        color = Color(0xFFAAAAAA),
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(16.dp))
                    QualityPreference.values().forEachIndexed { idx, pref ->
                        val selected = pref == preferredQuality
                        // The flag is remembered per loop position. The option order from values()
                        // is fixed, so each flag stays tied to one option.
                        var rowFocused by remember { mutableStateOf(false) }
                        // The first row carries the dialog's focus requester so
                        // focus lands on it when the dialog opens.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp)
                                .then(if (idx == 0) Modifier.focusRequester(fr) else Modifier)
                                .onFocusChanged { rowFocused = it.isFocused }
                                .focusable()
                                .border(
                                    if (rowFocused) 2.dp else 1.dp,
                                    if (rowFocused) CinemaColors.accentRed
                                    else if (selected) CinemaColors.accentRed.copy(alpha = 0.5f)
                                    else Color(0xFF333333),
                                    RoundedCornerShape(10.dp),
                                )
                                .clickable {
                                    // It is launched in the screen's scope, so the write survives
                                    // the dialog leaving composition on the next line.
                                    scope.launch { viewModel.setPreferredQuality(pref) }
                                    showQualityDialog = false
                                }
                                .padding(horizontal = 16.dp, vertical = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(16.dp)
                                    .border(
                                        2.dp,
                                        if (selected) CinemaColors.accentRed else Color(0xFF666666),
                                        CircleShape,
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                if (selected) {
                                    Box(
                                        modifier = Modifier
                                            .size(8.dp)
                                            .background(
                                                CinemaColors.accentRed,
                                                CircleShape,
                                            ),
                                    )
                                }
                            }
                            Spacer(Modifier.width(14.dp))
                            Text(
                                text = pref.displayLabel(),
                                color = Color.White,
                                fontSize = 15.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                            )
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        TvTextButton(text = "Close", onClick = { showQualityDialog = false })
                    }
                }
            }
        }
    }

    // Handle connection success
    LaunchedEffect(rdIsConnected) {
        if (rdIsConnected) {
            // This is keyed on the flag, so it fires on each change to true. That includes the
            // first composition when the account is already connected.
            Toast.makeText(context, "Real-Debrid connected!", Toast.LENGTH_SHORT).show()
        }
    }

    LaunchedEffect(rdError) {
        // This is keyed on the error value, so an identical message toasts again only if rdError
        // held some other value in between.
        rdError?.let { error ->
            Toast.makeText(context, error, Toast.LENGTH_LONG).show()
        }
    }
}

/**
 * This emits its children straight into the caller's layout with no wrapping container: the
 * header, then the content, then spacing and a divider. The 32 dp title inset matches the rows'
 * horizontal padding.
 */
@Composable
internal fun SettingsSection(
    title: String,
    content: @Composable () -> Unit
) {
    Text(
        text = title,
        color = CinemaColors.accentRed,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.sp,
        modifier = Modifier.padding(horizontal = 32.dp)
    )
    Spacer(Modifier.height(8.dp))
    content()
    Spacer(Modifier.height(32.dp))
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 32.dp),
        color = CinemaColors.surface,
    )
    Spacer(Modifier.height(32.dp))
}

@Composable
internal fun SettingsToggleItem(
    label: String,
    description: String? = null,
    checked: Boolean,
    modifier: Modifier = Modifier,
    onToggle: (Boolean) -> Unit,
) {
    val view = LocalView.current
    var focused by remember { mutableStateOf(false) }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged { 
                focused = it.isFocused 
                if (it.isFocused) {
                    android.util.Log.d("CinemaFocus", "Settings toggle focused: $label")
                    // The same sound plays on every focus gain, whatever direction focus came
                    // from.
                    view.playSoundEffect(android.view.SoundEffectConstants.NAVIGATION_DOWN)
                }
            }
            .then(
                if (focused) Modifier.border(3.dp, CinemaColors.accentRed, RoundedCornerShape(6.dp))
                else Modifier.border(3.dp, androidx.compose.ui.graphics.Color.Transparent, RoundedCornerShape(6.dp))
            )
            .background(
                if (focused) CinemaColors.accentRed.copy(alpha = 0.12f)
                else androidx.compose.ui.graphics.Color.Transparent,
                RoundedCornerShape(6.dp)
            )
            .clickable { onToggle(!checked) }
            .padding(horizontal = 32.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the text all remaining width and pushes the switch to the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = label, color = Color.White, fontSize = 17.sp)
            if (description != null) {
                Text(
                    text = description,
                    color = CinemaColors.textSecondary,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }
        Switch(
            checked = checked,
            onCheckedChange = onToggle,
            colors = SwitchDefaults.colors(
                checkedThumbColor = CinemaColors.accentRed,
                checkedTrackColor = CinemaColors.accentRed.copy(alpha = 0.5f),
                uncheckedTrackColor = CinemaColors.surface,
                uncheckedThumbColor = CinemaColors.textSecondary
            )
        )
    }
}

@Composable
internal fun SettingsLinkItem(
    label: String,
    description: String? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    val view = LocalView.current
    var focused by remember { mutableStateOf(false) }

    // The caller's modifier comes first, so a focusRequester in it targets the focusable node that
    // clickable adds below.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged { 
                focused = it.isFocused 
                if (it.isFocused) {
                    android.util.Log.d("CinemaFocus", "Settings link focused: $label")
                    // The same sound plays on every focus gain, whatever direction focus came
                    // from.
                    view.playSoundEffect(android.view.SoundEffectConstants.NAVIGATION_DOWN)
                }
            }
            .then(
                if (focused) Modifier.border(3.dp, CinemaColors.accentRed, RoundedCornerShape(6.dp))
                else Modifier.border(3.dp, androidx.compose.ui.graphics.Color.Transparent, RoundedCornerShape(6.dp))
            )
            .background(
                if (focused) CinemaColors.accentRed.copy(alpha = 0.12f)
                else androidx.compose.ui.graphics.Color.Transparent,
                RoundedCornerShape(6.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 32.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f pushes the chevron to the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = label, color = Color.White, fontSize = 17.sp)
            if (description != null) {
                Text(
                    text = description,
                    color = CinemaColors.textSecondary,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }
        Text(
            text = "›",
            color = CinemaColors.textSecondary,
            fontSize = 20.sp,
        )
    }
}

@Composable
private fun TvFilledButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val view = LocalView.current
    var focused by remember { mutableStateOf(false) }
    
    // The caller's modifier comes first, so a focusRequester in it targets the focusable() below.
    Box(
        modifier = modifier
            .onFocusChanged { 
                focused = it.isFocused 
                if (it.isFocused) {
                    view.playSoundEffect(android.view.SoundEffectConstants.NAVIGATION_DOWN)
                }
            }
            .focusable()
            .background(
                if (focused) CinemaColors.accentRed.copy(alpha = 0.8f) else CinemaColors.accentRed,
                RoundedCornerShape(8.dp)
            )
            .defaultMinSize(minWidth = 100.dp)
            .clickable { onClick() }
            .padding(horizontal = 32.dp, vertical = 12.dp)
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
private fun TvTextButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val view = LocalView.current
    var focused by remember { mutableStateOf(false) }
    
    // The caller's modifier comes first, so a focusRequester in it, such as the auth dialog's
    // Cancel requester, targets the focusable() below.
    Box(
        modifier = modifier
            .onFocusChanged { 
                focused = it.isFocused 
                if (it.isFocused) {
                    view.playSoundEffect(android.view.SoundEffectConstants.NAVIGATION_DOWN)
                }
            }
            .focusable()
            .border(
                2.dp,
                if (focused) CinemaColors.accentRed else Color(0xFF444444),
                RoundedCornerShape(8.dp)
            )
            .defaultMinSize(minWidth = 100.dp)
            .clickable { onClick() }
            .padding(horizontal = 32.dp, vertical = 12.dp)
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 14.sp
        )
    }
}
