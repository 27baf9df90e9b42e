/*
 * Renders the settings header as a list item: a title plus a version label read from the package
 * manager. The box is a focus group, so focus on it or any child counts as focus on the header.
 * When it gains focus, a coroutine on the supplied scope waits briefly and then scrolls the header
 * into view through the shared bring-into-view requester.
 */
package com.ellania.ui.screens

import android.content.Context
import android.os.Build
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ellania.ui.theme.CinemaColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
private class VersionHeaderItem(private val bringIntoViewRequester: BringIntoViewRequester, private val context: Context, private val scope: CoroutineScope) {

	@OptIn(ExperimentalFoundationApi::class)
	@Composable
	operator fun invoke(item: LazyItemScope) {
		// The label is built once and reused across recompositions. For version name 2.1 and build
		// 34 it reads "v2.1 · build 34", a null name shows as "?", and any lookup failure gives
		// "v? · build ?".
		val versionLabel = remember {
			try {
				val pi = context.packageManager.getPackageInfo(context.packageName, 0)
				// From API 28 the long version code is used, and older devices fall back to the
				// deprecated int code widened to Long.
				val build = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else {
					@Suppress("DEPRECATION")
					pi.versionCode.toLong()
				}
				"v${pi.versionName ?: "?"} \u00b7 build $build"
			} catch (_: Exception) {
				"v? \u00b7 build ?"
			}
		}
		Box(
			modifier = Modifier
				.padding(horizontal = 32.dp)
				.bringIntoViewRequester(bringIntoViewRequester)
				.onFocusChanged {
					if (it.hasFocus) scope.launch {
						// Waits 100 ms before asking the enclosing scrollable to reveal the
						// header.
						delay(100)
						bringIntoViewRequester.bringIntoView()
					}
				}
				.focusGroup()
		) {
			Column(verticalArrangement = Arrangement.Top) {
				Text(
					text = "Settings",
					color = CinemaColors.accentRed,
					fontSize = 32.sp,
					fontWeight = FontWeight.Bold
				)
				Text(
					text = versionLabel,
					color = CinemaColors.textSecondary,
					fontSize = 13.sp,
					modifier = Modifier.padding(top = 4.dp)
				)
			}
		}
	}

}
