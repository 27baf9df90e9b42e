package adapters

import android.content.ClipData
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.view.inputmethod.InputConnection

import androidx.appcompat.app.u0
import androidx.core.view.c1_2
import androidx.core.view.e_2
import androidx.fragment.app.l1_2
import androidx.media3.common.FlagSet
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.Tracks
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.RandomTrackSelection
import androidx.media3.exoplayer.trackselection.TrackSelectionUtil
import androidx.media3.extractor.BinarySearchSeeker
import androidx.media3.extractor.FlacStreamMetadata
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleExtractor

import coil.EventListener
import coil.ImageLoader
import coil.request.ImageRequest

import java.util.concurrent.atomic.AtomicBoolean

import okhttp3.Call
import okhttp3.internal.Util

import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.select.NodeFilter
import org.jsoup.select.NodeVisitor

import inputcontent.ContentSource

import subtitle.CueSink

import content.ContentCallback
import cancel.CancelListener

/**
 * Shared adapter for several callback interfaces; [kind] picks the branch where one
 * interface is served for more than one target type.
 */
class CallbackAdapter(val target: Any?, val kind: Int) :
    OnCommitContentListener, ContentCallback,
    ListenerSet.Event<Any>, CancelListener,
    ListenerSet.IterationFinishedEvent<Any>,
    TrackSelectionUtil.AdaptiveTrackSelectionFactory,
    BinarySearchSeeker.SeekTimestampConverter,
    Consumer<Any>,
    EventListener.Factory,
    okhttp3.EventListener.Factory,
    NodeVisitor {

    /**
     * Target must be a View. Returns true only when the call leaves no remaining payload, meaning
     * the view took all of the content.
     */
    override fun commitContent(content: u0, flags: Int, bundle: Bundle?): Boolean {
        val view: View = target as View
        var extras: Bundle? = bundle
        // Before N_MR1 the permission step and the info extra are skipped, and the caller's extras
        // are passed on unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // Permission is requested only when the input method set the read-grant flag.
            if ((flags and InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
                try {
                    (content.e as ContentSource).requestPermission()
                } catch (e: Exception) {
                    Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                    // If requesting permission throws, the content is not delivered at all.
                    return false
                }
                val lInputContentInfo = (content.e as ContentSource).unwrap() as Parcelable
                // The caller's bundle is copied rather than changed when the info extra is added.
                val newExtras: Bundle = if (extras == null) {
                    Bundle()
                } else {
                    Bundle(extras)
                }
                newExtras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", lInputContentInfo)
                extras = newExtras
            }
        }
        val inputContentInfo = content.e as ContentSource
        val clip = ClipData(inputContentInfo.getDescription(), ClipData.Item(inputContentInfo.getContentUri()))
        // 2: the content comes from the input method
        val payload = u0(clip, 2)
        (payload.e as e_2).b(inputContentInfo.getLinkUri())
        (payload.e as e_2).a(extras)
        val remaining = c1_2.f(view, (payload.e as e_2).build())
        return remaining == null
    }

    /**
     * Kind 9 goes to SubtitleExtractor; every other kind expects a CueSink target. A wrong kind
     * fails with ClassCastException.
     */
    override fun accept(t: Any) {
        when (kind) {
            9 -> SubtitleExtractor.a(target as SubtitleExtractor, t as CuesWithTiming)
            else -> (target as CueSink).onCues(t as CuesWithTiming)
        }
    }

    override fun create(request: ImageRequest): EventListener =
        ImageLoader.Builder.a(target as EventListener, request)

    override fun createAdaptiveTrackSelection(definition: ExoTrackSelection.Definition): ExoTrackSelection =
        RandomTrackSelection.Factory.a(target as RandomTrackSelection.Factory, definition)

    /**
     * Kind 3 expects a Tracks target; every other kind expects MediaMetadata.
     */
    override fun invoke(listener: Any) {
        when (kind) {
            3 -> SimpleBasePlayer.h0(target as Tracks, listener as Player.Listener)
            else -> SimpleBasePlayer.f0(target as MediaMetadata, listener as Player.Listener)
        }
    }

    override fun onCancel() {
        (target as l1_2).a()
    }

    /**
     * Maps a seek time in microseconds to a FLAC sample number so the binary search works in
     * samples.
     */
    override fun timeUsToTargetTime(timeUs: Long): Long =
        (target as FlacStreamMetadata).getSampleNumber(timeUs)

    override fun create(call: Call): okhttp3.EventListener =
        Util.a(target as okhttp3.EventListener, call)

    override fun head(node: Node, depth: Int) {
        Element.b(target as StringBuilder, node, depth)
    }

    /**
     * This overload ignores kind and always expects a SimpleBasePlayer target.
     */
    override fun invoke(listener: Any, eventFlags: FlagSet) {
        SimpleBasePlayer.Y(target as SimpleBasePlayer, listener as Player.Listener, eventFlags)
    }
}

/**
 * Node filter over the adapter's target; kept apart because its head clashes with
 * [NodeVisitor.head].
 */
class NodeFilterAdapter(val target: Any?) : NodeFilter {

    /**
     * Target must be an AtomicBoolean.
     */
    override fun head(node: Node, depth: Int): NodeFilter.FilterResult =
        Element.c(target as AtomicBoolean, node, depth)
}
