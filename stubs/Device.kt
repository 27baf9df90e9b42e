/*
 * The device stand-in (the TV and its remote). It starts the services stand-in (StandInServer, which sets
 * `ellania.server`) and the real AggregatorApplication and MainActivity under Robolectric, then reads commands from
 * standard input: remote keys `up`, `down`, `left`, `right`, `ok`, `back` (from a D-pad input device, as a TV remote's);
 * `type <text>` (a keyboard's keys for each character);
 * `wait <ms>`; `shot <file.png>` (a PNG of the screen); `show`; `quit`. After each it prints what the screen shows:
 * the visible texts from Compose's semantics tree and from plain views (one line per focusable element, its texts
 * joined), the one focused in the focused window marked. When the app starts one of its own activities (the player),
 * that activity becomes the screen until it finishes; one not its own (the installer) is printed: action, type, data.
 * Nothing of the app is imitated. Started by stubs/device.sh (see README).
 */
package com.ellania.stubs

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.input.InputManager
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.platform.app.InstrumentationRegistry
import com.ellania.ui.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Device {
    private val activities = ArrayList<ActivityController<out Activity>>()
    private val top: Activity get() = activities.last().get()

    @Test
    fun run() {
        println("Services stand-in at ${StandInServer.start(Integer.getInteger("ellania.port", 0))}")
        // A TV has no touch screen: its windows start out of touch mode, so focus requests take without a key first.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // Frames come as the clock passes each vsync, as on a display. Unpaused, Robolectric runs a frame at once for each
        // one asked for, moving the clock on: an endless animation (a spinner, a text cursor) then never lets idle() end.
        ShadowChoreographer.setPaused(true)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager::class.java)).addInputDevice(remote)
        activities += Robolectric.buildActivity(MainActivity::class.java).setup()
        advance(3000)
        show()
        val input = System.`in`.bufferedReader()
        while (activities.isNotEmpty()) {
            val line = input.readLine()?.trim() ?: break
            val command = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "")
            when (command) {
                "" -> continue
                in KEYS -> press(KEYS.getValue(command))
                "type" -> KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(argument.toCharArray())
                    ?.forEach { key(it) }
                "wait" -> advance(argument.toLongOrNull() ?: 1000)
                "shot" -> { shot(File(argument.ifBlank { "screen.png" })); continue }
                "show" -> Unit
                "quit" -> break
                else -> {
                    println("commands: up down left right ok back | type <text> | wait <ms> | shot <file.png> | show | quit")
                    continue
                }
            }
            if (command != "wait") advance(SETTLE_MS)
            if (activities.isNotEmpty()) show() else println("The app has closed.")
        }
    }

    /** The remote: a D-pad input device, so its arrows move focus out of text fields as a TV remote's do. */
    private val remote = InputDevice.Builder().setId(1).setName("Remote").setSources(InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD)
        .setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC).build()

    private fun press(keyCode: Int) {
        val now = SystemClock.uptimeMillis()
        fun remoteKey(action: Int) = KeyEvent(now, SystemClock.uptimeMillis(), action, keyCode, 0, 0, remote.id, 0, 0, InputDevice.SOURCE_DPAD)
            .also { shadowOf(it).setDevice(remote) } // Robolectric answers a key's getDevice from its shadow
        key(remoteKey(KeyEvent.ACTION_DOWN))
        advance(PRESS_MS)
        key(remoteKey(KeyEvent.ACTION_UP))
    }

    /** Hands a key to the top window's ViewRootImpl, which passes it on as on a device (focus moves included). */
    private fun key(event: KeyEvent) {
        val window = focusTopWindow() ?: return
        // Robolectric's activity answers getCurrentFocus from a field of its own: set it to the window's focus, as on a device.
        shadowOf(top).setCurrentFocus(top.window.decorView.findFocus())
        window.viewRootImpl.dispatchInputEvent(event)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Gives the top window (a dialog once it shows) the window focus, as a device does, and takes it from those below. */
    private fun focusTopWindow(): View? {
        val windows = windows()
        windows.forEach { window ->
            val isTop = window === windows.last()
            if (window.hasWindowFocus() != isTop) window.viewRootImpl.windowFocusChanged(isTop)
        }
        return windows.lastOrNull()
    }

    /** Lets the app run for [ms]: real time for the network, the same on the main looper's clock. */
    private fun advance(ms: Long) {
        val end = System.currentTimeMillis() + ms
        var last = System.currentTimeMillis()
        while (last < end && activities.isNotEmpty()) {
            Thread.sleep(STEP_MS)
            // The clock moves on by the real time gone, the app's own work included (a slow frame, the first ones).
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now
            frame()
            follow()
            if (activities.isNotEmpty()) focusTopWindow()
        }
    }

    /** What a device's frame does before drawing: Compose measures and places what changed. */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun frame() = windows().forEach { composeRoots(it).forEach(RootForTest::measureAndLayoutForTest) }

    private fun composeRoots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Opens the app's own activities that it started and drops the ones that finished. */
    private fun follow() {
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        if (started != null) {
            val target = started.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() }
            if (target != null && Activity::class.java.isAssignableFrom(target)) {
                println("Started ${target.simpleName}")
                activities.last().pause().stop()
                @Suppress("UNCHECKED_CAST")
                activities += Robolectric.buildActivity(target as Class<Activity>, started).setup()
            } else {
                println("Started outside the app: action ${started.action}, type ${started.type}, data ${started.data}")
            }
        }
        if (top.isFinishing) {
            println("${top.javaClass.simpleName} finished")
            activities.removeAt(activities.size - 1).pause().stop().destroy()
            activities.lastOrNull()?.restart()?.resume()
        }
    }

    /** The windows of the top activity once laid out (attached): its own and its dialogs' (whose views' contexts lead to it). */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<View>
        return views.filter { it.isAttachedToWindow && it.isShown && (it === top.window.decorView || activityOf(it.context) === top) }
    }

    private fun activityOf(context: Context?): Activity? = when (context) {
        is Activity -> context
        is ContextWrapper -> activityOf(context.baseContext)
        else -> null
    }

    private fun show() {
        val lines = mutableListOf<String>()
        var focused: String? = null
        fun add(text: String, isFocused: Boolean) {
            lines += (if (isFocused) "> " else "  ") + text
            if (isFocused) focused = text
        }
        fun views(view: View) {
            if (!view.isShown) return
            when {
                view is RootForTest -> semantics(view.semanticsOwner.rootSemanticsNode, view, ::add)
                view is EditText -> add("[${view.text.ifEmpty { view.hint ?: "" }}]", view.isFocused && view.hasWindowFocus())
                view is TextView && view.text.isNotBlank() -> add(view.text.toString(), view.isFocused && view.hasWindowFocus())
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) views(view.getChildAt(i))
        }
        windows().forEach { views(it) }
        println("--- ${top.javaClass.simpleName} ---")
        lines.forEach(::println)
        println("focused: ${focused ?: "nothing"}")
    }

    /** One line per focusable element (its texts joined) or free text, for the nodes inside the window. */
    private fun semantics(node: SemanticsNode, view: View, add: (String, Boolean) -> Unit) {
        val b = node.boundsInWindow
        val inside = b.right > 0 && b.bottom > 0 && b.left < view.width && b.top < view.height && !b.isEmpty
        if (SemanticsProperties.Focused in node.config) {
            val texts = texts(node)
            if (inside) add(texts.joinToString(" · ").ifEmpty { "(${node.config.getOrNull(SemanticsProperties.TestTag) ?: "element"})" },
                node.config[SemanticsProperties.Focused] && view.hasWindowFocus())
            return
        }
        if (inside) ownTexts(node).takeIf { it.isNotEmpty() }?.let { add(it.joinToString(" "), false) }
        node.children.forEach { semantics(it, view, add) }
    }

    private fun texts(node: SemanticsNode): List<String> = ownTexts(node) + node.children.flatMap { texts(it) }

    private fun ownTexts(node: SemanticsNode): List<String> = node.config.let { c ->
        c.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[$it]") }
            ?: c.getOrNull(SemanticsProperties.Text)?.map { it.text }
            ?: c.getOrNull(SemanticsProperties.ContentDescription)
            ?: emptyList()
    }.filter { it.isNotBlank() }

    private fun shot(file: File) {
        val root = windows().firstOrNull() ?: return println("nothing to shoot")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        windows().forEach { window ->
            val at = IntArray(2).also { window.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
    }

    private companion object {
        const val STEP_MS = 20L
        const val SETTLE_MS = 600L
        /** How long a remote's key is held down. */
        const val PRESS_MS = 100L
        val KEYS = mapOf(
            "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
            "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
            "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK,
        )
    }
}

/** Runs the device stand-in; `-Dellania.port=N` puts the services stand-in on port N. */
fun main() {
    val result = JUnitCore().run(Device::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
