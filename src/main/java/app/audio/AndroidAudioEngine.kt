/*
 * Runs a two-way voice session on Android. start() checks microphone permission and echo-canceler
 * support, switches the audio manager to communication mode and takes transient focus. It then
 * builds a 16 kHz mono recorder with an attached echo canceler and a 24 kHz mono streaming track,
 * and launches daemon capture and playback threads. Callers push PCM for a response through
 * enqueuePcm, which keeps a PlaybackState per response and a shared byte budget, while
 * interruptPlayback drops one response's queued chunks and flushes the track. Each run gets a new
 * generation number that every posted event carries, and stop() and dispose() both end in
 * releaseResources, which restores the mode, speakerphone flag and focus that start() changed.
 */
package app.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.max
import common.DeviceRegistry
import events.EngineListener

class AndroidAudioEngine(context: Context) {
    var engineListener: EngineListener? = null
    val appContext = context.applicationContext
    val audioManager =
            appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val mainHandler = Handler(Looper.getMainLooper())
    val lock = Any()
    /**
     * Holds chunks from all responses in arrival order; enqueuePcm fills it, start and
     * releaseResources clear it, and removeQueuedResponse filters it.
     */
    val outputQueue = LinkedBlockingQueue<QueuedChunk>()
    /**
     * Insertion order matters: stop and interruptPlayback fall back to firstOrNull, which picks
     * the oldest response still pending.
     */
    val pendingResponses = LinkedHashMap<String, PlaybackState>()
    val deviceRegistry = DeviceRegistry(18)
    val deviceCallback = DeviceChangeCallback(this)
    val focusListener = FocusChangeListener(this)

    var recorder: AudioRecord? = null
    var track: AudioTrack? = null
    var echoCanceler: AcousticEchoCanceler? = null
    var captureThread: Thread? = null
    var playbackThread: Thread? = null
    var focusRequest: AudioFocusRequest? = null
    /**
     * Captured in start() just before the switch to communication mode and written back by
     * releaseResources.
     */
    var previousMode = AudioManager.MODE_NORMAL
    var previousSpeakerphoneOn = false
    var hasAudioFocus = false
    var deviceCallbackRegistered = false
    /**
     * Stays 0 until the first start; stop and dispose use 0 to mean no run ever began and then
     * post no status event.
     */
    var generation = 0L
    var running = false
    var disposed = false
    var playbackPaused = false
    /**
     * Sum of bytes accepted across pending responses, capped by the queue_full check in enqueuePcm
     * and recomputed after an interrupt.
     */
    var queuedBytes = 0
    var activeResponseId: String? = null

    @Synchronized
    fun start(): Map<String, Any?> {
        // Once disposed the engine cannot be restarted; every later start throws.
        if (disposed) {
            throw EngineException("disposed", "The Android audio engine has been disposed.", false)
        }
        // Restarting tears the old run down first, so its stopped status goes out under the old
        // generation before the counter moves.
        if (running) {
            stop()
        }
        if (getRecordPermissionState() != "granted") {
            throw EngineException(
                    "permission_denied",
                    "Microphone permission is required for a mock interview.",
                    false
            )
        }
        // Echo-canceler support is checked before any audio-manager state changes, so this failure
        // needs no undo.
        val capabilities = getCapabilities()
        if (capabilities["voiceProcessingAvailable"] != true) {
            throw EngineException(
                    "voice_processing_unavailable",
                    "Android Acoustic Echo Canceler is unavailable on this device.",
                    false
            )
        }

        // The counter moves before any hardware is touched, so a failed start still uses up a
        // number and events from earlier runs keep a different generation.
        generation += 1
        val startedGeneration = generation
        emitStatus("starting", startedGeneration)
        previousMode = audioManager.mode
        previousSpeakerphoneOn = audioManager.isSpeakerphoneOn
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION

        // A focus failure happens outside the try below that calls releaseResources, so mode and
        // speakerphone are restored here by hand.
        try {
            requestAudioFocus()
        } catch (error: EngineException) {
            audioManager.mode = previousMode
            audioManager.isSpeakerphoneOn = previousSpeakerphoneOn
            throw error
        }
        routeToCommunicationDevice()

        var newRecorder: AudioRecord? = null
        var aec: AcousticEchoCanceler? = null
        var newTrack: AudioTrack? = null
        try {
            val inputMinimum =
                    AudioRecord.getMinBufferSize(
                            16000,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT
                    )
            // 6400 bytes is 3200 16-bit mono samples, 200 ms at 16 kHz; the platform minimum wins
            // if it is larger.
            val inputBufferSize = max(inputMinimum, 6400)
            newRecorder =
                    AudioRecord.Builder()
                            .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                            .setAudioFormat(
                                    AudioFormat.Builder()
                                            .setSampleRate(16000)
                                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                            .build()
                            )
                            .setBufferSizeInBytes(inputBufferSize)
                            .build()
            // The recorder is not yet stored in a field, so releaseResources could not reach it;
            // it must be released here before throwing.
            if (newRecorder.state != AudioRecord.STATE_INITIALIZED) {
                newRecorder.release()
                throw EngineException(
                        "start_failed",
                        "Could not initialize the Android microphone.",
                        false
                )
            }

            // The canceler is bound to this recorder's session id; a null result means no effect
            // could be created and the recorder is released first.
            aec =
                    AcousticEchoCanceler.create(newRecorder.audioSessionId)
                            ?: run {
                                newRecorder.release()
                                throw EngineException(
                                        "voice_processing_unavailable",
                                        "Could not create Android Acoustic Echo Canceler.",
                                        false
                                )
                            }
            // Both the return code and the reported enabled state must agree before the session
            // counts as echo-cancelled.
            if (aec.setEnabled(true) != AudioEffect.SUCCESS || !aec.enabled) {
                aec.release()
                newRecorder.release()
                throw EngineException(
                        "voice_processing_unavailable",
                        "Could not enable Android Acoustic Echo Canceler.",
                        false
                )
            }

            val outputMinimum =
                    AudioTrack.getMinBufferSize(
                            24000,
                            AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT
                    )
            // 12000 bytes is 6000 16-bit mono samples, 250 ms at 24 kHz, unless the platform
            // minimum is larger.
            val outputBufferSize = max(outputMinimum, 12000)
            newTrack =
                    AudioTrack.Builder()
                            .setAudioAttributes(
                                    AudioAttributes.Builder()
                                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                            .build()
                            )
                            .setAudioFormat(
                                    AudioFormat.Builder()
                                            .setSampleRate(24000)
                                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                            .build()
                            )
                            .setTransferMode(AudioTrack.MODE_STREAM)
                            .setBufferSizeInBytes(outputBufferSize)
                            .build()
            // Every object built so far is released in reverse order, since none of them is in a
            // field yet.
            if (newTrack.state != AudioTrack.STATE_INITIALIZED) {
                newTrack.release()
                aec.release()
                newRecorder.release()
                throw EngineException(
                        "start_failed",
                        "Could not initialize the Android output device.",
                        false
                )
            }

            // All handles and the cleared queue state are published together under lock, and
            // running flips last in the block.
            synchronized(lock) {
                recorder = newRecorder
                track = newTrack
                echoCanceler = aec
                pendingResponses.clear()
                outputQueue.clear()
                queuedBytes = 0
                activeResponseId = null
                playbackPaused = false
                running = true
            }
            startDeviceMonitoring()

            // Recording and playback start before the threads are created, so each thread begins
            // with devices already active.
            newRecorder.startRecording()
            newTrack.play()
            startCaptureThread(newRecorder, startedGeneration)
            startPlaybackThread(startedGeneration)
        } catch (error: EngineException) {
            releaseResources()
            throw error
        } catch (error: Throwable) {
            // Handles not yet in fields are out of releaseResources' reach, so they go here.
            if (recorder !== newRecorder) {
                newTrack?.release()
                aec?.release()
                newRecorder?.release()
            }
            releaseResources()
            throw EngineException(
                    "start_failed",
                    error.message ?: "Could not start Android audio.",
                    false
            )
        }
        // The running status is posted only once every step above has succeeded.
        emitStatus("running", startedGeneration)
        // The returned map describes both stream formats so the caller can produce and consume
        // matching PCM: signed 16-bit little-endian mono.
        return mapOf(
                "generation" to startedGeneration,
                "voiceProcessingEnabled" to true,
                "input" to
                        mapOf(
                                "sampleRate" to 16000,
                                "channels" to 1,
                                "encoding" to "pcmS16le",
                        ),
                "output" to
                        mapOf(
                                "sampleRate" to 24000,
                                "channels" to 1,
                                "encoding" to "pcmS16le",
                        ),
        )
    }

    /**
     * The thread is a daemon so it never keeps the process alive, and it is stored so
     * releaseResources can interrupt and join it.
     */
    fun startCaptureThread(recorder: AudioRecord, runGeneration: Long) {
        val thread = Thread(CaptureRunnable(this, runGeneration, recorder))
        thread.name = "mock-interview-android-capture"
        thread.isDaemon = true
        thread.start()
        captureThread = thread
    }

    fun startPlaybackThread(runGeneration: Long) {
        // Gets the same run generation as the capture thread.
        val thread = Thread(PlaybackRunnable(this, runGeneration, 0))
        thread.name = "mock-interview-android-playback"
        thread.isDaemon = true
        thread.start()
        playbackThread = thread
    }

    @Synchronized
    fun stop(): Map<String, Any?> {
        // With nothing running and no handles left, stop returns at once and posts no events, so
        // calling it twice is harmless.
        if (!running && recorder == null && track == null) {
            return mapOf("stopped" to true)
        }
        val finishedGeneration = generation
        // The active response is reported if set, otherwise the oldest pending one; this must
        // happen before releaseResources clears the map.
        val response =
                activeResponseId?.let { pendingResponses[it] }
                        ?: pendingResponses.values.firstOrNull()
        if (response != null) {
            emitPlaybackResult("playbackStopped", response, finishedGeneration)
        }
        releaseResources()
        // Generation 0 means start never ran, so no stopped status is posted.
        if (finishedGeneration > 0) {
            emitStatus("stopped", finishedGeneration)
        }
        return mapOf("stopped" to true)
    }

    @Synchronized
    fun enqueuePcm(
            requestedGeneration: Long?,
            responseId: String,
            pcm: ByteArray,
            endOfStream: Boolean,
    ): Map<String, Any?> {
        if (disposed) {
            throw EngineException("disposed", "The Android audio engine has been disposed.", false)
        }
        // running is read under lock because releaseResources clears it inside the same lock.
        synchronized(lock) {
            if (!running) {
                throw EngineException("not_started", "The Android audio engine is not running.", false)
            }
        }
        AudioConstants.validateGeneration(requestedGeneration, generation)
        val cleanResponseId = AudioConstants.normalizeResponseId(responseId)
        // Each S16LE sample takes two bytes, so an odd length would split a sample.
        if (pcm.size % 2 != 0) {
            throw EngineException(
                    "invalid_pcm",
                    "PCM S16LE payload must contain an even number of bytes.",
                    false
            )
        }
        // An empty payload is only allowed as an end-of-stream marker.
        if (pcm.isEmpty() && !endOfStream) {
            throw EngineException(
                    "invalid_pcm",
                    "A non-final PCM payload must not be empty.",
                    false
            )
        }
        // 5,760,000 bytes is 120 seconds of 24 kHz 16-bit mono output (48,000 bytes per second)
        // across all responses; the error is recoverable so the caller may retry later.
        if (queuedBytes + pcm.size > 5760000) {
            throw EngineException("queue_full", "Android output queue is full.", recoverable = true)
        }

        // The first chunk for an id creates its state; endOfStream stays true once any chunk has
        // set it.
        val state = pendingResponses.getOrPut(cleanResponseId) { PlaybackState(cleanResponseId) }
        state.endOfStream = state.endOfStream || endOfStream
        state.bytesQueued += pcm.size
        queuedBytes += pcm.size
        // The payload is copied so the caller may reuse its buffer, and the chunk is stamped with
        // the current generation.
        outputQueue.offer(
                QueuedChunk(
                        generation = generation,
                        responseId = cleanResponseId,
                        pcm = pcm.copyOf(),
                        endOfStream = endOfStream,
                )
        )

        // An empty final chunk for a response with nothing queued completes it right away.
        if (pcm.isEmpty() && endOfStream && state.bytesQueued == 0) {
            pendingResponses.remove(cleanResponseId)
            emitPlaybackResult("playbackCompleted", state, generation)
        }
        return mapOf("accepted" to true, "queuedBytes" to queuedBytes)
    }

    @Synchronized
    fun interruptPlayback(
            requestedGeneration: Long?,
            responseId: String?,
    ): Map<String, Any?> {
        // When not running this returns false before checking the generation.
        if (!running) {
            return mapOf("interrupted" to false)
        }
        AudioConstants.validateGeneration(requestedGeneration, generation)
        // Target choice: the given id, then the response now playing, then the oldest pending one.
        val targetId =
                responseId?.let { AudioConstants.normalizeResponseId(it) }
                        ?: activeResponseId
                        ?: pendingResponses.keys.firstOrNull()
        // An unknown or missing id leaves the queue untouched and reports false.
        val response = targetId?.let { pendingResponses.remove(it) }
                ?: return mapOf("interrupted" to false)

        // The state was removed from pendingResponses first, because removeQueuedResponse
        // recomputes queuedBytes from the states that remain.
        removeQueuedResponse(targetId)
        // Pausing and flushing drops audio already written to the track, not just what is still
        // queued.
        track?.pause()
        track?.flush()
        activeResponseId = null
        emitPlaybackResult("playbackInterrupted", response, generation)
        // Playback resumes only if it was not paused on purpose, so an interrupt never unpauses
        // the track.
        if (!playbackPaused) {
            track?.play()
        }
        return mapOf("interrupted" to true)
    }

    @Synchronized
    fun dispose(): Map<String, Any?> {
        // Repeated dispose calls return the same result without posting events again.
        if (disposed) {
            return mapOf("disposed" to true)
        }
        stop()
        // releaseResources inside stop already unregisters the callback; this check keeps the
        // callback from staying registered if stop returned early.
        if (deviceCallbackRegistered) {
            audioManager.unregisterAudioDeviceCallback(deviceCallback)
            deviceCallbackRegistered = false
        }
        disposed = true
        val disposedGeneration = generation
        if (disposedGeneration > 0) {
            emitStatus("disposed", disposedGeneration)
        }
        return mapOf("disposed" to true)
    }

    fun getRecordPermissionState(): String {
        // A result of 0 counts as granted; otherwise the stored record_permission_requested flag
        // separates denied from undetermined.
        if (b0.c_2.a(appContext, "android.permission.RECORD_AUDIO") == 0) {
            return "granted"
        }
        return if (
                appContext.getSharedPreferences("mock_interview_audio", 0)
                        .getBoolean("record_permission_requested", false)
        ) {
            "denied"
        } else {
            "undetermined"
        }
    }

    fun requestAudioFocus() {
        val attributes =
                AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
        // From API 26 the request object is kept in focusRequest so the same object can be
        // abandoned later; older releases track the grant in hasAudioFocus instead.
        val granted =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val request =
                            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                    .setAudioAttributes(attributes)
                                    .setOnAudioFocusChangeListener(focusListener, mainHandler)
                                    .build()
                    focusRequest = request
                    audioManager.requestAudioFocus(request) ==
                            AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                } else {
                    @Suppress("DEPRECATION")
                    val requestResult =
                            audioManager.requestAudioFocus(
                                    focusListener,
                                    AudioManager.STREAM_VOICE_CALL,
                                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                            ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                    hasAudioFocus = requestResult
                    requestResult
                }
        // Both focus fields are cleared so releaseResources will not try to abandon focus that was
        // never granted.
        if (!granted) {
            focusRequest = null
            hasAudioFocus = false
            throw EngineException(
                    "audio_focus_denied",
                    "Another application owns audio focus.",
                    recoverable = true,
            )
        }
    }

    fun routeToCommunicationDevice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val devices = audioManager.availableCommunicationDevices
            // Routing is left alone as soon as any device type falls outside the set.
            if (devices.map { it.type }.any { it !in AudioConstants.BLOCKED_DEVICE_TYPES }) {
                return
            }
            audioManager.setCommunicationDevice(
                    devices.firstOrNull {
                        it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    }
                            ?: return
            )
        } else {
            // Speakerphone is turned on unless some output device's type is in
            // SPEAKER_DEVICE_TYPES.
            var usedLoudspeaker = true
            audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).forEach { device ->
                if (device.type in AudioConstants.SPEAKER_DEVICE_TYPES) {
                    usedLoudspeaker = false
                }
            }
            @Suppress("DEPRECATION")
            audioManager.isSpeakerphoneOn = usedLoudspeaker
        }
    }

    fun releaseResources() {
        // Handles are copied out and fields nulled under lock, and the slow hardware work runs
        // after the lock is released, so callers of isCurrentGeneration are not held up by the
        // joins.
        val captureFinished: Thread?
        val playbackFinished: Thread?
        val recordToRelease: AudioRecord?
        val trackToRelease: AudioTrack?
        val aecToRelease: AcousticEchoCanceler?
        synchronized(lock) {
            running = false
            playbackPaused = false
            recordToRelease = recorder
            trackToRelease = track
            aecToRelease = echoCanceler
            captureFinished = captureThread
            playbackFinished = playbackThread
            recorder = null
            track = null
            echoCanceler = null
            captureThread = null
            playbackThread = null
            outputQueue.clear()
            pendingResponses.clear()
            queuedBytes = 0
            activeResponseId = null
        }
        // Threads are interrupted first and running is already false, so any check through
        // isCurrentGeneration now fails for them.
        captureFinished?.interrupt()
        playbackFinished?.interrupt()
        // Each stop step swallows its own exception so one failing device cannot skip the rest of
        // the teardown.
        try {
            if (recordToRelease?.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                recordToRelease.stop()
            }
        } catch (_: Throwable) {}
        try {
            if (trackToRelease?.playState == AudioTrack.PLAYSTATE_PLAYING) {
                trackToRelease.pause()
            }
        } catch (_: Throwable) {}
        try {
            trackToRelease?.flush()
        } catch (_: Throwable) {}
        // Each join waits at most 500 ms; the effect, recorder and track are released only after
        // these waits.
        captureFinished?.join(500)
        playbackFinished?.join(500)
        // The echo canceler is released before the recorder whose session it is attached to.
        aecToRelease?.release()
        recordToRelease?.release()
        trackToRelease?.release()

        // Focus is abandoned the same way it was taken: by request object from API 26, by listener
        // on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest?.let { request -> audioManager.abandonAudioFocusRequest(request) }
        } else if (hasAudioFocus) {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(focusListener)
        }
        focusRequest = null
        hasAudioFocus = false
        if (deviceCallbackRegistered) {
            audioManager.unregisterAudioDeviceCallback(deviceCallback)
            deviceCallbackRegistered = false
        }
        // On API 31 and later the chosen communication device is cleared before the saved mode and
        // speakerphone flag are restored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.clearCommunicationDevice()
        }
        audioManager.mode = previousMode
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = previousSpeakerphoneOn
    }

    /**
     * The registry is seeded with the current filtered device ids before the callback is
     * registered, so later changes can be compared against this snapshot.
     */
    fun startDeviceMonitoring() {
        if (!deviceCallbackRegistered) {
            val deviceIds = filterDeviceIds(audioManager.getDevices(AudioManager.GET_DEVICES_ALL))
            val knownIds = deviceRegistry.knownDeviceIds
            knownIds.clear()
            knownIds.addAll(deviceIds)
            audioManager.registerAudioDeviceCallback(deviceCallback, mainHandler)
            deviceCallbackRegistered = true
        }
    }

    /**
     * Draining and re-offering keeps the other responses' chunks in their original order.
     */
    fun removeQueuedResponse(responseId: String) {
        val chunks = mutableListOf<QueuedChunk>()
        outputQueue.drainTo(chunks)
        chunks
                .filterNot { it.responseId == responseId }
                .forEach(outputQueue::offer)
        queuedBytes = pendingResponses.values.sumOf { it.bytesQueued }
    }

    fun emitPlaybackResult(
            type: String,
            state: PlaybackState,
            runGeneration: Long,
    ) {
        // Multiplying bytesSubmitted by 1000 before dividing keeps precision that integer division
        // would otherwise drop. 16-bit mono at 24 kHz is 48000 bytes a second.
        postEvent(
                runGeneration,
                type,
                mapOf(
                        "responseId" to state.responseId,
                        "playedMs" to
                                ((state.bytesSubmitted * 1000) /
                                        48000)
                                        .toInt(),
                ),
                immediate = true,
        )
    }

    /**
     * Errors sent this way are always marked non-recoverable.
     */
    fun emitError(code: String, message: String, runGeneration: Long) {
        postEvent(
                runGeneration,
                "error",
                mapOf("code" to code, "message" to message, "recoverable" to false),
                immediate = true,
        )
    }

    fun emitStatus(status: String, runGeneration: Long) {
        postEvent(runGeneration, "status", mapOf("state" to status), immediate = true)
    }

    fun postEvent(
            runGeneration: Long,
            type: String,
            payload: Map<String, Any?>,
            immediate: Boolean,
    ) {
        // type and generation go in first, so a payload key with the same name would overwrite
        // them.
        val event = HashMap<String, Any?>(payload.size + 2)
        event["type"] = type
        event["generation"] = runGeneration
        event.putAll(payload)
        // The event is handed to the main looper together with its generation and the immediate
        // flag.
        mainHandler.post(EventDispatcher(this, event, runGeneration, immediate))
    }

    /**
     * Returns false after stop even for the latest generation, because running is cleared then.
     */
    fun isCurrentGeneration(runGeneration: Long): Boolean = synchronized(lock) {
        running && generation == runGeneration
    }

    fun notifyRouteChanged(reason: String) {
        // running and generation are read together under lock; 0 means no run is active, and then
        // no event is posted.
        val routeGeneration = synchronized(lock) { if (running) generation else 0L }
        if (routeGeneration > 0) {
            postEvent(
                    routeGeneration,
                    "routeChanged",
                    mapOf("reason" to reason),
                    immediate = false,
            )
        }
    }

    companion object {
        /**
         * Devices whose type is in BLOCKED_DEVICE_TYPES are dropped; the ids keep the order the
         * platform returned them in.
         */
        fun filterDeviceIds(infos: Array<AudioDeviceInfo>): List<Int> {
            return infos.filter { it.type !in AudioConstants.BLOCKED_DEVICE_TYPES }
                    .map { it.id }
        }

        fun getCapabilities(): Map<String, Any?> {
            // supported mirrors echo-canceler availability, because start refuses to run without
            // it.
            val voiceProcessingAvailable = AcousticEchoCanceler.isAvailable()
            return mapOf(
                    "supported" to voiceProcessingAvailable,
                    "platform" to "android",
                    "voiceProcessingAvailable" to voiceProcessingAvailable,
            )
        }
    }
}
