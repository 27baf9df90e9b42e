package com.ellania.ui

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import com.ellania.R
import com.ellania.analytics.Analytics
import com.ellania.ui.nav.CinemaNavHost
import com.ellania.ui.theme.CinemaTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Recursively walks the view tree to find and focus the first focusable descendant.
     * Returns true if focus was successfully restored.
     */
    private fun findAndFocusDescendant(view: android.view.View): Boolean {
        // Pre-order depth-first search: a parent is tried before its children, and the first view
        // that accepts focus ends the walk.
        if (view.isFocusable && view.visibility == android.view.View.VISIBLE) {
            if (view.requestFocus()) return true
        }
        if (view is android.view.ViewGroup) {
            for (i in 0 until view.childCount) {
                if (findAndFocusDescendant(view.getChildAt(i))) return true
            }
        }
        return false
    }

    private fun dismissDialog(di: DialogInterface, i: Int) {
        di.dismiss()
    }

    private fun showErrorDialog(activity: MainActivity) {
        if (!activity.isFinishing && !activity.isDestroyed) {
            android.app.AlertDialog.Builder(activity)
                .setTitle("Popcorn HD")
                .setMessage("Something went wrong. Please try clearing your cache in Settings or restarting the app.")
                .setPositiveButton("OK") { di, i ->
                    dismissDialog(di, i)
                }
                .show()
        }
    }

    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        // Swallows IllegalStateException thrown during dispatch and recovers from a null-focus state.
        
        val currentFocus = currentFocus
        // With no focused view, focus is restored first, then the event is dispatched once more.
        if (currentFocus == null) {
            // Focus is lost entirely: walk the view tree to restore focus before dispatching.
            val contentView = findViewById<android.view.View>(android.R.id.content)
            if (contentView != null && findAndFocusDescendant(contentView)) {
                Log.d("CinemaHD", "Recovered focus after null-focus state. Retrying key dispatch.")
                return try {
                    super.dispatchKeyEvent(event)
                } catch (e: IllegalStateException) {
                    Log.e("CinemaHD", "Focus recovery succeeded but dispatch still crashed: ${e.message}")
                    true
                }
            }
            Log.w("CinemaHD", "No focusable view found in tree — dropping KeyEvent.")
            // Returning true marks the event as handled, so it goes no further.
            return true // Consume the event safely if we can't find anything to focus
        }
        
        return try {
            super.dispatchKeyEvent(event)
        } catch (e: IllegalStateException) {
            Log.e("CinemaHD", "Caught Compose layout/focus traversal crash during dispatchKeyEvent: ${e.message}")
            true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the theme applies when the window is created.
        setTheme(R.style.Theme_AivraAggregator)
        super.onCreate(savedInstanceState)

        // Track app open event — runs on every launch
        Analytics.trackAppOpened()

        // ── Crash Detection ──
        val prefs = getSharedPreferences("cinema_hd_prefs", MODE_PRIVATE)
        // Read once, before the flag is cleared below. This local value alone decides whether this
        // launch shows the error dialog, so each recorded crash shows it once.
        val hadCrash = prefs.getBoolean("had_crash", false)
        if (hadCrash) {
            prefs.edit().putBoolean("had_crash", false).apply()
        }

        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The previous default handler is kept and called last, so the crash flag is written first
        // and normal crash handling still runs. If there was no previous handler, only the log and
        // the flag happen.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e("CinemaHD", "Fatal uncaught exception", throwable)
            // commit() writes synchronously: an apply() would still be pending when the process dies.
            prefs.edit().putBoolean("had_crash", true).commit()
            defaultHandler?.uncaughtException(thread, throwable)
        }

        setContent {
            CinemaTheme {
                // ── Force Update Logic ──
                val context = androidx.compose.ui.platform.LocalContext.current
                val coroutineScope = rememberCoroutineScope()
                // remember keeps one UpdateManager across recompositions.
                val updateManager = remember { com.ellania.update.UpdateManager(context) }
                val updateState by updateManager.state.collectAsState()
                val updateProgress by updateManager.progress.collectAsState()

                val pendingUpdate = remember { mutableStateOf<com.ellania.update.UpdateInfo?>(null) }

                // Check for an update on first composition
                LaunchedEffect(Unit) {
                    pendingUpdate.value = com.ellania.update.UpdateChecker.checkForUpdate(context)
                }

                // Re-check whenever the app is brought back to the foreground.
                val lifecycleOwner = androidx.compose.ui.platform.LocalLifecycleOwner.current
                // Keyed on the lifecycle owner, so a new owner gets a fresh observer. onDispose
                // removes the old one so resume checks never run twice.
                DisposableEffect(lifecycleOwner) {
                    val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
                        if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                            // Captured when the resume event arrives, so the branches below use
                            // the state at resume time, not the state once the re-check returns.
                            val isInstalling = updateManager.state.value == com.ellania.update.UpdateState.INSTALLING
                            
                            // If a dialog is already displayed and NOT returning from installation, do nothing.
                            if (!isInstalling && pendingUpdate.value != null) return@LifecycleEventObserver

                            coroutineScope.launch {
                                val recheck = com.ellania.update.UpdateChecker.checkForUpdate(context)
                                // When not installing and the re-check finds nothing, no branch
                                // matches. The pending update was already null here, so nothing
                                // changes.
                                if (isInstalling && recheck == null) {
                                    // No update pending anymore after installing: dismiss the dialog.
                                    pendingUpdate.value = null
                                } else if (isInstalling && recheck != null) {
                                    // Update still pending after installing: go back to the prompt.
                                    updateManager.resetToPrompt()
                                } else if (!isInstalling && recheck != null) {
                                    // Normal check found an update.
                                    pendingUpdate.value = recheck
                                }
                            }
                        }
                    }
                    lifecycleOwner.lifecycle.addObserver(observer)
                    onDispose {
                        lifecycleOwner.lifecycle.removeObserver(observer)
                    }
                }

                CinemaNavHost()

                // Display the Force Update dialog on top of everything else if required.
                pendingUpdate.value?.let { info ->
                    com.ellania.update.ForceUpdateDialog(
                        info,
                        updateState,
                        updateProgress,
                        { coroutineScope.launch { updateManager.downloadAndInstall(info) } },
                        {
                            // Resetting to the prompt before starting again lets a failed or stale
                            // download state restart from the beginning.
                            updateManager.resetToPrompt()
                            coroutineScope.launch { updateManager.downloadAndInstall(info) }
                        }
                    )
                }

                // Show an error dialog alerting the user to clear caches if a crash occurred.
                if (hadCrash) {
                    LaunchedEffect(Unit) {
                        // Posting to the decor view defers the dialog until after the current
                        // frame. showErrorDialog still skips it if the activity is finishing or
                        // destroyed.
                        window.decorView.post {
                            showErrorDialog(this@MainActivity)
                        }
                    }
                }
            }
        }
    }
}
