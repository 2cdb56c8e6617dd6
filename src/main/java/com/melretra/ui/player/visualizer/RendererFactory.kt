package com.melretra.ui.player.visualizer

import android.content.Context
import android.os.Handler

import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.Renderer
import com.google.android.exoplayer2.audio.AudioProcessor
import com.google.android.exoplayer2.audio.AudioRendererEventListener
import com.google.android.exoplayer2.audio.TeeAudioProcessor
import com.google.android.exoplayer2.drm.DrmSessionManager
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector

import java.util.ArrayList

/**
 * Audio renderers built here pass every buffer they output to listener, in addition to playing it.
 */
class RendererFactory(context: Context,var listener : TeeAudioProcessor.AudioBufferSink):
    DefaultRenderersFactory(context) {

    override fun buildAudioRenderers(context: Context, extensionRendererMode: Int, mediaCodecSelector: MediaCodecSelector, drmSessionManager: DrmSessionManager<FrameworkMediaCrypto>?, playClearSamplesWithoutKeys: Boolean, enableDecoderFallback: Boolean, audioProcessors: Array<out AudioProcessor>?, eventHandler: Handler?, eventListener: AudioRendererEventListener?, out: ArrayList<Renderer>) {
        val audioTeeProcessor = TeeAudioProcessor(listener)        // Replaces the given processors with a single tee that feeds the listener
        val audioProcessor = arrayOf<AudioProcessor>(audioTeeProcessor)
        // Processors passed in by the caller are dropped in favour of the tee. The tee forwards
        // audio unchanged, so playback sounds the same while the sink receives a copy.
        super.buildAudioRenderers(context, extensionRendererMode, mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys, enableDecoderFallback, audioProcessor, eventHandler, eventListener, out)
    }
}
