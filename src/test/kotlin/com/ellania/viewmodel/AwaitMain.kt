package com.ellania.viewmodel

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper (where the view models resume) until [done] holds or about [seconds] pass; returns [done]. */
fun awaitMain(seconds: Int = 30, done: () -> Boolean): Boolean {
    repeat(seconds * 20) {
        if (done()) return true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        Thread.sleep(50)
    }
    return done()
}
