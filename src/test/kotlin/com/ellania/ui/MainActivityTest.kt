package com.ellania.ui

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ellania.network.ApiClient
import com.ellania.stubs.StandInServer
import com.posthog.PostHog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.URL
import java.time.Duration

/**
 * The "television" qualifier gives the app a TV UI mode at 960×540 dp in landscape.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class MainActivityTest {
    /**
     * The rule launches nothing itself. Each test starts the activity with ActivityScenario, and
     * the rule then reaches that activity's Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Runs before every test, so the activity's first network calls already have a server.
     */
    @Before fun startStandIn() { StandInServer.start() }

    /**
     * Fails the test with a timeout if the text has not appeared within 60 s.
     */
    private fun waitFor(text: String) = compose.waitUntil(60_000) { shows(text) }

    /**
     * Only checks and never fails. It answers whether any node's text contains the given text
     * right now.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test fun startsOnTheMoviesHomeAndNavigates() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor("Trending Movies")
            waitFor("The Quiet Comet")
            compose.onNodeWithContentDescription("TV Shows").performClick()
            waitFor("Trending Series")
            compose.onNodeWithContentDescription("Search").performClick()
            waitFor("Science Fiction")
            compose.onNodeWithContentDescription("Settings").performClick()
            waitFor("Custom TMDb API Key")
            compose.onNodeWithContentDescription("Movies").performClick()
            waitFor("The Quiet Comet")
            compose.onNodeWithText("The Quiet Comet", substring = true).performClick()
            waitFor("An astronomer hears a signal")
            // Back goes through the activity's OnBackPressedDispatcher, as a system back would, on
            // the main thread.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("Trending Movies")
            assertEquals(false, shows("Update Required"))
        }
    }

    /** A remote's key as the TV hands it to the app's window, with the activity's focus where the window's is. */
    private fun key(scenario: ActivityScenario<MainActivity>, action: Int, code: Int) {
        scenario.onActivity {
            // Robolectric answers getCurrentFocus from the activity's shadow, so it is set to the
            // decor view's focused view before each key.
            shadowOf(it).setCurrentFocus(it.window.decorView.findFocus())
            it.window.decorView.viewRootImpl.dispatchInputEvent(KeyEvent(action, code))
        }
        // Moves the Compose clock 100 ms so focus moves and recomposition from this key finish
        // before the next key.
        compose.mainClock.advanceTimeBy(100)
    }

    /** From the open tab's screen: left into the sidebar, [downs] down, then OK held long after a screen takes focus. */
    private fun holdOkOnTab(scenario: ActivityScenario<MainActivity>, downs: Int) {
        // Waits until some node holds focus, meaning a screen has taken its first focus.
        compose.waitUntil(5_000) { compose.onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }
        compose.mainClock.advanceTimeBy(3_000)
        // For example, downs = 1 sends LEFT then DOWN, each as a down event followed by an up
        // event.
        for (code in listOf(KeyEvent.KEYCODE_DPAD_LEFT) + List(downs) { KeyEvent.KEYCODE_DPAD_DOWN }) {
            key(scenario, KeyEvent.ACTION_DOWN, code)
            key(scenario, KeyEvent.ACTION_UP, code)
        }
        // OK stays down for 1000 ms on the Compose clock before it is released, so it is a long
        // press.
        key(scenario, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)
        compose.mainClock.advanceTimeBy(1_000)
        key(scenario, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)
    }

    @Test fun okOnASidebarTabOpensItAndPressesNothingInIt() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor("The Quiet Comet")
            // The held OK must open the TV Shows screen. No "Cast" text afterwards shows that no
            // title's details opened from it.
            holdOkOnTab(scenario, downs = 1)
            waitFor("Trending Series")
            compose.mainClock.advanceTimeBy(1_000)
            assertEquals(false, shows("Cast"))
            holdOkOnTab(scenario, downs = 1)
            waitFor("Custom TMDb API Key")
            compose.mainClock.advanceTimeBy(1_000)
            // Exact match: one node only, so the held OK added nothing else carrying this text.
            assertEquals(1, compose.onAllNodesWithText("Custom TMDb API Key").fetchSemanticsNodes().size)
        }
    }

    @Test fun crashRecoveryDialogShowsOnceAfterARecordedCrash() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // A no-op default handler, so that invoking the handler below does not end the test run.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                // Invokes whatever default handler is set once the activity is up, as an uncaught
                // crash on the main thread would.
                Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException())
            }
        } finally {
            // Restores the original handler even if the launch throws, so later tests run with it.
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // Idling the main looper for 1 s lets the dialog posted at launch show.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(true, dialog?.isShowing)
            assertEquals(true, shadowOf(dialog).message.contains("Something went wrong"))
        }
        val shown = ShadowAlertDialog.getLatestAlertDialog()
        ActivityScenario.launch(MainActivity::class.java).use {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // The third launch must show no new dialog: the latest one is still the instance from
            // the second launch.
            assertSame(shown, ShadowAlertDialog.getLatestAlertDialog())
        }
    }

    @Test fun forcedUpdateDownloadsRetriesAndHandsTheApkToTheInstaller() {
        StandInServer.latestVersionCode = 2
        // A file where the download folder goes: the first download can't be saved and fails.
        val blocker = File(app.cacheDir, "updates").apply { writeText("") }
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                waitFor("Update Required")
                compose.onNodeWithText("Update Now").performClick()
                waitFor("Download failed")
                // With the blocking file gone, the retry can create the folder and save the
                // download.
                blocker.delete()
                compose.onNodeWithText("Retry").performClick()
                waitFor("Opening installer")
                // The installer is outside the app, so the test only inspects the intent: a view
                // action, the APK MIME type, and a content URI from the app's file provider.
                val intent = shadowOf(app).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, intent.action)
                assertEquals("application/vnd.android.package-archive", intent.type)
                assertEquals("com.ellania.fileprovider", intent.data?.authority)
                assertArrayEquals(URL("${ApiClient.UPDATE_BASE_URL}app-2.apk").readBytes(), File(app.cacheDir, "updates/update.apk").readBytes())
            }
        } finally {
            // Put back to 1 even on failure, so later launches see no forced update.
            StandInServer.latestVersionCode = 1
        }
    }

    @Test fun appOpenedReachesTheAnalyticsEndpoint() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(20_000) {
                PostHog.flush()
                StandInServer.analyticsEvents.any { it.get("event")?.asString == "app_opened" }
            }
        }
    }
}
