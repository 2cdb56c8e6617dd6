package com.melretra.ui.player.visualizer

import android.content.Context

import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.audio.AudioCapabilities
import com.google.android.exoplayer2.audio.AudioProcessor
import com.google.android.exoplayer2.audio.AudioSink
import com.google.android.exoplayer2.audio.DefaultAudioSink
import com.google.android.exoplayer2.audio.TeeAudioProcessor

/**
 * Audio renderers built here pass every buffer they output to listener, in addition to playing it.
 */
class RendererFactory(context: Context,var listener : TeeAudioProcessor.AudioBufferSink):
    DefaultRenderersFactory(context) {

    override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean, enableOffload: Boolean): AudioSink {
        val audioTeeProcessor = TeeAudioProcessor(listener)        // The sink's one added processor is a tee that feeds the listener
        val audioProcessor = arrayOf<AudioProcessor>(audioTeeProcessor)
        // The tee forwards audio unchanged, so playback sounds the same while the sink receives a
        // copy.
        return DefaultAudioSink(AudioCapabilities.getCapabilities(context), audioProcessor, enableFloatOutput)
    }
}
