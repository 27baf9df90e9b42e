package app.focus.nav

import androidx.activity.ComponentActivity
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
class TvNavigationFrameworkTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    private class Item(override val id: String, override val label: String) : FocusItem {
        override val icon = Icons.Outlined.Movie
    }

    private fun press(key: Key) {
        rule.onNode(isFocused()).performKeyInput { pressKey(key) }
        rule.waitForIdle()
    }

    @Test
    fun sidebarMovesFocusSelectsAndHandsFocusToTheContent() {
        val picked = mutableListOf<String>()
        val items = listOf(Item("movies", "Movies"), Item("tv", "TV Shows"))
        rule.setContent {
            TvNavigationFramework(
                items = items,
                currentRoute = "movies",
                onItemSelected = { picked += it.id },
            ) { modifier ->
                Box(modifier) { Box(Modifier.size(40.dp).testTag("content").focusable()) }
            }
        }
        rule.onNodeWithContentDescription("Movies").assertIsFocused()
        rule.onNodeWithText("TV Shows").assertExists()

        press(Key.DirectionDown)
        rule.onNodeWithContentDescription("TV Shows").assertIsFocused()
        press(Key.DirectionCenter)
        assertEquals(listOf("tv"), picked)

        press(Key.DirectionUp)
        press(Key.DirectionRight)
        rule.onNodeWithTag("content").assertIsFocused()
        press(Key.DirectionLeft)
        rule.onNodeWithContentDescription("Movies").assertIsFocused()

        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("TV Shows").assertDoesNotExist()
        rule.onNodeWithContentDescription("Movies").assertIsFocused()
    }

    /** With a title, Back from the first item goes to the title's item (the first Back only collapses the sidebar). */
    @Test
    fun backFromTheFirstItemGoesToTheTitle() {
        var selected by mutableStateOf("movies")
        rule.setContent {
            TvNavigationFramework(
                items = listOf(Item("movies", "Movies"), Item("tv", "TV Shows")),
                currentRoute = selected,
                onItemSelected = { selected = it.id },
                title = "tv",
            ) { }
        }
        rule.onNodeWithContentDescription("Movies").assertIsFocused()
        repeat(2) { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }
        assertEquals("tv", selected)
    }
}
