package com.ellania.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusChangedModifierKt
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusPropertiesKt
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusRequesterModifierKt
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.layout.LayoutKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Dp

import com.ellania.model.Movie
import com.ellania.ui.components.PosterCardKt

import kotlin.collections.CollectionsKt
import kotlin.jvm.internal.Lambda

/**
 * Draws one grid row of movie posters. It also wires focus so that a cell with a remembered id can
 * get focus back, and so that edge cells point out of the grid.
 */
class SearchAndBrowseItemContent(
    private val items: List<List<Movie>>,
    private val columnCount: Int,
    private val effectiveFocusRestorationId: Int,
    private val firstGridItemFocusRequester: FocusRequester,
    private val sidebarFocusRequester: FocusRequester,
    private val onMovieClick: (Movie) -> Unit,
    private val restorationTrigger: MutableState<Int>,
    private val lastFocusedContentFR: MutableState<FocusRequester?>,
    private val focusRestored: MutableState<Boolean>,
    private val searchBarFocusRequester: FocusRequester
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, flags: Int) {
        var dirty = flags
        // The scope is checked only when the caller left its state bits blank: 4 means changed, 2
        // means unchanged.
        if ((flags and 14) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        // The index is checked the same way in the next bit field: 32 means changed, 16 means
        // unchanged.
        if ((flags and 112) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // A masked value of 146 means every checked parameter is unchanged, so the whole row is
        // skipped if the composer allows it.
        if ((dirty and 731) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
                -1091073711,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:183)"
            )
        }
        // Throws if the lazy list hands over an index past the end of items.
        val rowItems = items.get(index)
        val arrangement = Arrangement.spacedBy(Dp(16f))
        val modifier =
            Modifier.fillMaxWidth().padding(vertical = Dp(8f))
        composer.startReplaceableGroup(693286680)
        val rowMeasurePolicy = RowKt.rowMeasurePolicy(
            arrangement,
            Alignment.Top,
            composer,
            6
        )
        composer.startReplaceableGroup(-1323940314)
        val compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
        val currentCompositionLocalMap = composer.currentCompositionLocalMap
        val constructor = ComposeUiNode.Constructor
        val materializeModifier = LayoutKt.modifierMaterializerOf(modifier)
        if (composer.applier !is Applier) {
            ComposablesKt.invalidApplier()
        }
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(constructor)
        } else {
            composer.useNode()
        }
        val updateComposeNode = Updater<ComposeUiNode>(composer)
        updateComposeNode.set(rowMeasurePolicy, ComposeUiNode.SetMeasurePolicy)
        updateComposeNode.set(currentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
        val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
        // The key hash is pushed only to a new node or when it differs from the last one stored.
        if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
            composer.updateRememberedValue(compositeKeyHash)
            composer.apply(compositeKeyHash, setCompositeKeyHash)
        }
        materializeModifier.invoke(SkippableUpdater<ComposeUiNode>(composer), composer, 0)
        composer.startReplaceableGroup(2058660585)
        val instance = RowScopeInstance
        composer.startReplaceableGroup(930530918)
        val it = rowItems.iterator()
        var index_rowItemIndex = 0
        while (it.hasNext()) {
            val rowItemIndex = index_rowItemIndex + 1
            // The counter wraps to negative after Int.MAX_VALUE cells, and that fails here instead
            // of using a bad column.
            if (index_rowItemIndex < 0) {
                CollectionsKt.throwIndexOverflow()
            }
            val movie = it.next()
            val key = movie.id
            composer.startReplaceableGroup(1811818891)
            // Each cell gets a FocusRequester tied to its movie id. A different movie in the same
            // slot gets a fresh requester, not the previous movie's.
            val isChanged = composer.changed(key)
            var rememberedValue = composer.rememberedValue()
            if (isChanged || rememberedValue == Composer.Empty) {
                val obj = FocusRequester()
                composer.updateRememberedValue(obj)
                rememberedValue = obj
            }
            val requester = rememberedValue as FocusRequester
            composer.endReplaceableGroup()
            // This is true only for the cell whose movie id equals effectiveFocusRestorationId.
            val soughtMovieId = movie.id == effectiveFocusRestorationId
            val focusRestorationTriggerValue =
                restorationTrigger.value
            val companion1: Modifier = Modifier
            // The very first cell of the grid also carries the grid's entry focus requester
            val modifier1 = FocusRequesterModifierKt.focusRequester(
                with(instance) { companion1.weight(1f) }.then(
                    if (index == 0 && index_rowItemIndex == 0) FocusRequesterModifierKt.focusRequester(
                        companion1,
                        firstGridItemFocusRequester
                    ) else companion1
                ),
                requester
            )

            // The handler is rebuilt only when the requester, the movie or the restoration id
            // changes. The three MutableState holders are not keys, so swapping one for another
            // instance keeps the old handler.
            composer.startReplaceableGroup(1811819892)
            val changed = composer.changed(requester) or composer.changed(movie) or
                composer.changed(effectiveFocusRestorationId)
            var rememberedValue2 = composer.rememberedValue()
            if (changed || rememberedValue2 == Composer.Empty) {
                val value =
                    FocusChangedHandler(
                        requester,
                        movie,
                        effectiveFocusRestorationId,
                        lastFocusedContentFR,
                        restorationTrigger,
                        focusRestored
                    )
                composer.updateRememberedValue(value)
                rememberedValue2 = value
            }
            @Suppress("UNCHECKED_CAST")
            val onFocusChangedHandler = rememberedValue2 as (FocusState) -> Unit
            composer.endReplaceableGroup()
            val modifier2 = FocusChangedModifierKt.onFocusChanged(modifier1, onFocusChangedHandler)

            // Edge cells get extra focus properties. The top-left cell uses both the search bar
            // and sidebar requesters. Other cells in row 0 use the search bar requester, and other
            // cells in column 0 use the sidebar requester.
            @Suppress("UNCHECKED_CAST")
            val modifier3 = if (index == 0 && index_rowItemIndex == 0) {
                // Each branch opens its own group, so a cell that moves to another branch does not
                // read the remembered value of the branch it left.
                composer.startReplaceableGroup(1811820683)
                composer.startReplaceableGroup(1811820699)
                // Only sidebarFocusRequester is a key, so a new searchBarFocusRequester alone does
                // not rebuild these properties.
                val changed2 = composer.changed(sidebarFocusRequester)
                val rememberedValue11 = composer.rememberedValue()
                val firstItemFocusProperties =
                    if (changed2 || rememberedValue11 == Composer.Empty) {
                        val obj12 = FirstItemFocusProperties(
                            searchBarFocusRequester,
                            sidebarFocusRequester
                        )
                        composer.updateRememberedValue(obj12)
                        obj12
                    } else {
                        rememberedValue11
                    }
                composer.endReplaceableGroup()
                val modifier4 =
                    FocusPropertiesKt.focusProperties(
                        companion1,
                        firstItemFocusProperties as FocusProperties.() -> Unit
                    )
                composer.endReplaceableGroup()
                modifier4

            } else if (index == 0) {
                composer.startReplaceableGroup(1811820983)
                composer.startReplaceableGroup(1811820999)
                val rememberedValue22 = composer.rememberedValue()
                val firstColumnFocusProperties =
                    if (rememberedValue22 == Composer.Empty) {
                        val obj3 = FirstColumnFocusProperties(searchBarFocusRequester)
                        composer.updateRememberedValue(obj3)
                        obj3
                    } else {
                        rememberedValue22
                    }
                composer.endReplaceableGroup()
                val modifier4 =
                    FocusPropertiesKt.focusProperties(
                        companion1,
                        firstColumnFocusProperties as FocusProperties.() -> Unit
                    )
                composer.endReplaceableGroup()
                modifier4
            } else if (index_rowItemIndex == 0) {
                composer.startReplaceableGroup(1811821182)
                composer.startReplaceableGroup(1811821198)
                val changed4 = composer.changed(sidebarFocusRequester)
                val rememberedValue3 = composer.rememberedValue()
                val firstRowFocusProperties =
                    if (changed4 || rememberedValue3 == Composer.Empty) {
                        val obj4 = FirstRowFocusProperties(sidebarFocusRequester)
                        composer.updateRememberedValue(obj4)
                        obj4
                    } else {
                        rememberedValue3
                    }
                composer.endReplaceableGroup()
                val modifier4 =
                    FocusPropertiesKt.focusProperties(
                        companion1,
                        firstRowFocusProperties as FocusProperties.() -> Unit
                    )
                composer.endReplaceableGroup()
                modifier4
            } else {
                // Interior cells open an empty group so that every branch keeps the same group
                // layout.
                composer.startReplaceableGroup(1811821389)
                composer.endReplaceableGroup()
                companion1
            }
            PosterCardKt.PosterCard(
                movie,
                modifier2.then(modifier3),
                null,
                onMovieClick,
                soughtMovieId,
                focusRestorationTriggerValue,
                composer,
                0,
                4
            )
            index_rowItemIndex = rowItemIndex
        }
        composer.endReplaceableGroup()
        composer.startReplaceableGroup(-1250032117)
        // Pad an incomplete row with empty cells so the cards keep the column width
        for (i in 0 until columnCount - items[index].size) {
            SpacerKt.Spacer(
                with(instance) { Modifier.weight(1f) }, composer, 0
            )
        }
        composer.endReplaceableGroup()
        // Groups and the node close in reverse order of opening, and reordering these calls breaks
        // the composition.
        composer.endReplaceableGroup()
        composer.endNode()
        composer.endReplaceableGroup()
        composer.endReplaceableGroup()
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
        }
    }
}
