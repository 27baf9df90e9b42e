package app.focus.nav

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Icon

val sidebarColor = Color(0xFF181818)
val indicatorColor = Color(0xFFE50914)
val whiteColor = Color.White
val unselectedColor = Color(0xFFB3B3B3)

const val NONE = 0

@Composable
fun CustomNavItem(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    expanded: Boolean, 
    focusRequester: FocusRequester,
    onClick: () -> Unit,
    onSelect: () -> Unit
) {
    var hasFocus by remember { mutableStateOf(false) }
    var pressed by remember { mutableStateOf(false) }
    
    // Background is highlighted only while the item has focus
    val containerColor = if (hasFocus) indicatorColor else Color.Transparent
    
    // A selected item keeps white content even without focus, so the selection stays readable when
    // the sidebar is inactive.
    val contentColor = if (selected || hasFocus) whiteColor else unselectedColor

    Box(
        modifier = Modifier
            // Dynamic width based on state
            .width(if (expanded) 190.dp else 52.dp)
            .height(52.dp)
            .focusRequester(focusRequester)
            .clip(RoundedCornerShape(12.dp))
            .background(containerColor)
            .onFocusChanged { 
                hasFocus = it.isFocused 
            }
            .onPreviewKeyEvent { event ->
                if ((event.type == KeyEventType.KeyDown || event.type == KeyEventType.KeyUp) &&
                    (event.key == Key.DirectionCenter || event.key == Key.DirectionRight || event.key == Key.Enter)) {
                    // The press is used up and the tab is chosen on its own release, so no key of it is left
                    // for the control that the new screen focuses (or for clickable) to click with.
                    if (event.type == KeyEventType.KeyDown) pressed = true
                    else if (pressed) { pressed = false; onSelect() }
                    return@onPreviewKeyEvent true
                }
                false
            }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.CenterStart
    ) {
        // Content Row (Icon + Label)
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.padding(start = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(24.dp),
                tint = contentColor
            )

            // Animated Visibility to smooth the transition
            AnimatedVisibility(
                visible = expanded,
                enter = fadeIn() + expandHorizontally(),
                exit = fadeOut() + shrinkHorizontally()
            ) {
                NavItemLabel(
                    label = label,
                    color = contentColor
                )(this)
            }
        }
        
        // The Indent/Selection Strip - Only visible when not focused to avoid double indication
        if (selected && !hasFocus) {
            // The strip is drawn only without focus, since the focused item already fills with
            // indicatorColor.
            Box(
                modifier = Modifier
                    .fillMaxHeight(0.5f)
                    .width(4.dp)
                    .background(indicatorColor, RoundedCornerShape(2.dp))
                    .align(Alignment.CenterStart)
            )
        }
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun TvNavigationFramework(
    items: List<FocusItem>,
    currentRoute: String?,
    onItemSelected: (FocusItem) -> Unit,
    modifier: Modifier = Modifier,
    initialFocusRoute: String? = null,
    shouldShowSidebar: Boolean = true,
    showSidebar: Boolean = true,
    logo: Painter? = null,
    focusRestoreCallback: (() -> Unit)? = null,
    onTabFocusRequesterChanged: ((FocusRequester) -> Unit)? = null,
    title: String? = null,
    content: @Composable (Modifier) -> Unit
) {
    val selectedId = currentRoute
    val enabled = shouldShowSidebar
    val visible = shouldShowSidebar && showSidebar
    val scope = rememberCoroutineScope()
    val sidebarFocus = remember { mutableStateOf(false) }
    var sidebarExpanded by sidebarFocus

    //handle back popstack
    BackHandler(enabled = sidebarExpanded || (enabled && title != null && selectedId != title)) {
        // The first Back only collapses the sidebar and leaves the selection unchanged.
        if (sidebarExpanded) {
            sidebarExpanded = false
        } else if (enabled) {
            val firstItem = items.firstOrNull()?.id
            // Goes to the first item, not the title, when one exists and is not selected already.
            // With items [a, b], title "a" and selection "b", Back selects "a"; from the first item,
            // or with no items, it goes to the title.
            val parent = if (firstItem != null && title != null && selectedId != title && selectedId != firstItem) {
                firstItem
            } else {
                title
            }
            // When this branch runs, the handler was enabled only because title is non-null, so
            // the fallback value is non-null.
            items.firstOrNull { it.id == parent!! }?.let(onItemSelected)
        }
    }

    val contentRequester = remember { FocusRequester() }
    val spareRequester = remember { FocusRequester() }

    var approachedFromRight by remember { mutableStateOf(false) }

    // Requesters are rebuilt only when the items list changes, and they are keyed by item id.
    val focusRequesters = remember(items) {
        items.associate { it.id to FocusRequester() }
    }

    val view = LocalView.current

    // Handle initial focus to ensure it starts on the selected item, or on the initial route's
    // item when the selected id matches no item. The active tab's requester is handed out.
    LaunchedEffect(selectedId, focusRequesters) {
        RequestFocusByIdTask(focusRequesters, selectedId, onTabFocusRequesterChanged).run()
        if (visible) {
            // One frame first, so the items are laid out and can take focus.
            withFrameNanos { }
            RequestFocusByIdTask(focusRequesters, selectedId) { it.requestFocus() }.run()
            ItemFocusSelector(enabled, initialFocusRoute, selectedId, items, sidebarFocus) {
                focusRequesters[it.id]?.requestFocus()
            }()
        }
    }

    // Selections closer than 50 ms to the last accepted one are dropped.
    val selectionBusy = remember { mutableStateOf(false) }
    val handleItemSelection = ItemSelectHandler({ item: FocusItem ->
        onItemSelected(item)
        approachedFromRight = false
    }, view, scope, selectionBusy)

    Row(
        modifier = modifier
            .fillMaxSize()
            .background(sidebarColor),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Animates between 80dp and 220dp. It is computed even when the sidebar is hidden.
        val sidebarWidth by animateDpAsState(
            targetValue = if (sidebarExpanded) 220.dp else 80.dp,
            animationSpec = spring(stiffness = Spring.StiffnessLow),
            label = "sidebarWidth"
        )

        if (visible) {
            // Sidebar
            Column(
                modifier = Modifier
                    .width(sidebarWidth)
                    .fillMaxHeight()
                    .padding(vertical = 24.dp)
                    // Entering the sidebar lands on the selected item
                    .focusProperties(FocusPropertiesBinder(0, focusRequesters, selectedId))
                    .focusGroup()
                    // Sidebar expands while it holds focus
                    .onFocusChanged(FocusStateSetter(1, sidebarFocus)),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // Logo
                if (logo != null) {
                    // The logo grows from 56dp to 148dp with the same spring as the sidebar width.
                    val logoSize by animateDpAsState(
                        targetValue = if (sidebarExpanded) 148.dp else 56.dp,
                        animationSpec = spring(stiffness = Spring.StiffnessLow),
                        label = "logoSize"
                    )
                    
                    Image(
                        painter = logo,
                        contentDescription = "App Logo",
                        modifier = Modifier
                            .padding(top = 4.dp, bottom = 8.dp)
                            .size(logoSize),
                        contentScale = ContentScale.Fit
                    )
                }
                
                // Nav Items - Centered vertically
                androidx.compose.foundation.layout.Spacer(modifier = Modifier.weight(1f))
                
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    items.forEach { item ->
                        val isSelected = item.id == selectedId
                        CustomNavItem(
                            icon = item.icon,
                            label = item.label,
                            selected = isSelected,
                            expanded = sidebarExpanded,
                            focusRequester = focusRequesters[item.id]!!,
                            onClick = { handleItemSelection(item) },
                            // Confirming the current item moves focus into the content, through
                            // the screen's focus-restore callback when there is one; confirming
                            // another item selects it.
                            onSelect = {
                                ItemClickAction(isSelected, view, scope, handleItemSelection, item,
                                    focusRestoreCallback, contentRequester)()
                            }
                        )
                    }
                }

                Spacer(modifier = Modifier.weight(1f))
            }

        }

        // Content area
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                // Moving left out of the content returns to the selected item
                .focusProperties(FocusPropertiesBinder(1, focusRequesters, selectedId))
                .focusRequester(contentRequester)
                .focusGroup()
        ) {
            // The caller receives a fill-size modifier to apply to its own root.
            content(Modifier.fillMaxSize())
        }
    }
}
