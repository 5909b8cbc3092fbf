/*
 * Records microphone audio into a new mono AAC/MPEG-4 file in the app cache, keeping one
 * MediaRecorder and its output file as shared state. start() must come before stop(), which
 * finishes the recording and returns the file. release() frees the recorder on each failure path.
 */
package com.telmelix.imok

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

internal class AudioRecorderHolder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null

    @SuppressLint("MissingPermission")
    fun start(): Boolean = try {
        val outputFile = File(context.cacheDir, "voice-checkin-${System.nanoTime()}.m4a")
        // The MediaRecorder(Context) constructor exists only from API level 31 (S), so older
        // devices use the deprecated no-argument one.
        val nextRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        // Held at once, so release() frees it if a setup step below throws.
        recorder = nextRecorder
        nextRecorder.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioChannels(1)
            setAudioEncodingBitRate(40_000)
            setAudioSamplingRate(44_100)
            setOutputFile(outputFile.absolutePath)
            prepare()
            start()
        }
        file = outputFile
        true
    } catch (e: Exception) {
        // A failure in any setup step or in start() lands here, so the partly built recorder is
        // freed and the call reports false.
        release()
        false
    }

    fun stop(): File? = try {
        // MediaRecorder.stop() throws if no valid audio was captured, for example when called
        // right after start(). Then the catch releases the recorder and returns null instead of a
        // file.
        recorder?.stop()
        recorder?.release()
        recorder = null
        file
    } catch (e: Exception) {
        release()
        null
    }

    fun release() {
        try {
            recorder?.release()
        } catch (e: Exception) {
        }
        recorder = null
    }
}
