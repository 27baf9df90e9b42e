package com.ellania.ui.screens

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs Compose and the main looper until [done] holds, failing the test after about [seconds]. */
fun ComposeTestRule.waitFor(seconds: Int = 30, done: () -> Boolean) {
    repeat(seconds * 10) {
        waitForIdle()
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(100)
    }
    waitForIdle()
    assertTrue("not reached within $seconds s; requests: ${com.ellania.stubs.StandInServer.requests.takeLast(30)}", done())
}

/** Whether some node shows exactly [text]. */
fun ComposeTestRule.shows(text: String): Boolean = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
