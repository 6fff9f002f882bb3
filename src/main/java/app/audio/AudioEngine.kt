/*
 * Runs a full-duplex voice session. start checks permission and echo-canceller support, switches
 * to communication mode, takes audio focus and picks an output route. It then builds a 16 kHz mono
 * PCM16 recorder with an echo canceller and a 24 kHz streaming track, and starts capture and
 * playback threads tagged with a generation number. enqueueAudio validates response audio, counts
 * bytes per response and queues copies for playback; interrupt and stopPlayback cut playback
 * short. releaseResources undoes start and restores the saved mode and speakerphone state, and
 * every event is posted through the main-looper handler with its generation.
 */
package app.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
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
import android.util.Log
import app.util.ImageFactory
import java.util.concurrent.LinkedBlockingQueue

class AudioEngine(context: Context) {
  @JvmField val context = context.applicationContext
  @JvmField val audioManager =
    this.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  @JvmField val mainHandler = Handler(Looper.getMainLooper())
  @JvmField val lock = Any()
  @JvmField val outputQueue = LinkedBlockingQueue<PlaybackChunk>()
  /**
   * Insertion-ordered, so firstOrNull in interrupt and stopPlayback picks the oldest response
   * still tracked.
   */
  @JvmField val responses = LinkedHashMap<String, ResponseState>()
  @JvmField var recorder: AudioRecord? = null
  @JvmField var player: AudioTrack? = null
  @JvmField var echoCanceler: AcousticEchoCanceler? = null
  @JvmField var captureThread: Thread? = null
  @JvmField var playbackThread: Thread? = null
  @JvmField var focusRequest: AudioFocusRequest? = null
  /**
   * Captured by start before it changes anything, so both start's failure path and
   * releaseResources can restore them.
   */
  @JvmField var savedAudioMode: Int = AudioManager.MODE_NORMAL
  @JvmField var savedSpeakerphoneOn: Boolean = false
  @JvmField var hasAudioFocus: Boolean = false

  // Holds the ids of the non-built-in devices seen when the device callback was registered.
  @JvmField val routeDevices = HashSet<Int>()
  @JvmField var deviceCallbackRegistered = false
  /**
   * Incremented by each start; 0 means no session has ever started, and notifyRouteChanged,
   * stopPlayback and dispose then post nothing.
   */
  @JvmField var generation = 0L
  @JvmField var running = false
  @JvmField var disposed = false
  @JvmField var outputPaused = false
  /**
   * Bytes accepted by enqueueAudio and not yet removed; enqueueAudio checks it against the queue
   * limit.
   */
  @JvmField var queuedBytes = 0
  @JvmField var currentResponseId: String? = null
  @JvmField var eventSink: ImageFactory? = null

  @JvmField val deviceCallback = DeviceChangeCallback(this)

  @JvmField val focusListener = AudioFocusListener(this)

  fun notifyRouteChanged(reason: String) {
    // generation is read under lock and the event is posted outside it; 0 stands for "not
    // running", so no event is sent.
    val activeGeneration = synchronized(lock) {
      if (running) generation else 0L
    }
    if (activeGeneration > 0L) {
      postEvent(
        activeGeneration,
        "routeChanged",
        mapOf("reason" to reason),
        required = false,
      )
    }
  }

  /**
   * Returns granted when the permission check passes; otherwise a shared-preferences flag
   * separates denied from undetermined, and this method only reads that flag.
   */
  fun microphonePermission(): String {
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    ) return "granted"
    val permissionState = context.getSharedPreferences(
      "mock_interview_audio",
      Context.MODE_PRIVATE,
    )
    return if (permissionState.getBoolean("record_permission_requested", false)) {
      "denied"
    } else "undetermined"
  }

  @Synchronized
  fun start(): Map<String, Any?> {
    if (disposed) {
      throw ChannelException(
        "disposed",
        "The Android audio engine has been disposed.",
        false,
      )
    }
    // A second start while running tears down the current session, posting its stopped events,
    // before a new generation begins.
    if (running) stopPlayback()
    if (microphonePermission() != "granted") {
      throw ChannelException(
        "permission_denied",
        "Microphone permission is required for a mock interview.",
        false,
      )
    }
    if (capabilities()["voiceProcessingAvailable"] != true) {
      throw ChannelException(
        "voice_processing_unavailable",
        "Android Acoustic Echo Canceler is unavailable on this device.",
        false,
      )
    }
    // The generation is advanced before any resource exists, so every status event from this
    // attempt, including a failed one, carries the new number.
    generation += 1
    val activeGeneration = generation
    postStatus(activeGeneration, "starting")
    savedAudioMode = audioManager.mode
    savedSpeakerphoneOn = audioManager.isSpeakerphoneOn
    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    try {
      requestAudioFocus()
    } catch (error: ChannelException) {
      audioManager.mode = savedAudioMode
      audioManager.isSpeakerphoneOn = savedSpeakerphoneOn
      throw error
    }
    selectOutputDevice()
    var microphone: AudioRecord? = null
    var canceler: AcousticEchoCanceler? = null
    var speaker: AudioTrack? = null
    try {
      // The floor of 6400 bytes is 200 ms: 16000 samples/s times 2 bytes is 32000 bytes/s.
      val inputBufferSize = maxOf(
        AudioRecord.getMinBufferSize(
          16000,
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT,
        ),
        6400,
      )
      microphone = AudioRecord.Builder()
        .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
        .setAudioFormat(
          AudioFormat.Builder()
            .setSampleRate(16000)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .build(),
        )
        .setBufferSizeInBytes(inputBufferSize)
        .build()
      if (microphone.state != AudioRecord.STATE_INITIALIZED) {
        microphone.release()
        throw ChannelException(
          "start_failed",
          "Could not initialize the Android microphone.",
          false,
        )
      }
      // The canceler is bound to the recorder's session id; a null result means this device cannot
      // create one, so the recorder is released and the start is aborted.
      canceler =
        AcousticEchoCanceler.create(microphone.audioSessionId)
          ?: run {
            microphone.release()
            throw ChannelException(
              "voice_processing_unavailable",
              "Could not create Android Acoustic Echo Canceler.",
              false,
            )
          }
      // Both the return code and the read-back enabled flag are checked, and resources are
      // released newest first before throwing.
      if (canceler.setEnabled(true) != AudioEffect.SUCCESS || !canceler.enabled) {
        canceler.release()
        microphone.release()
        throw ChannelException(
          "voice_processing_unavailable",
          "Could not enable Android Acoustic Echo Canceler.",
          false,
        )
      }
      // The floor of 12000 bytes is 250 ms: 24000 samples/s times 2 bytes is 48000 bytes/s.
      val outputBufferSize = maxOf(
        AudioTrack.getMinBufferSize(
          24000,
          AudioFormat.CHANNEL_OUT_MONO,
          AudioFormat.ENCODING_PCM_16BIT,
        ),
        12000,
      )
      speaker = AudioTrack.Builder()
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build(),
        )
        .setAudioFormat(
          AudioFormat.Builder()
            .setSampleRate(24000)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .build(),
        )
        .setTransferMode(AudioTrack.MODE_STREAM)
        .setBufferSizeInBytes(outputBufferSize)
        .build()
      if (speaker.state != AudioTrack.STATE_INITIALIZED) {
        speaker.release()
        canceler.release()
        microphone.release()
        throw ChannelException(
          "start_failed",
          "Could not initialize the Android output device.",
          false,
        )
      }
      // Handles are published and queue state is reset in the same locked section that sets
      // running, so a reader that sees running true also sees the new handles and the empty queue.
      synchronized(lock) {
        recorder = microphone
        player = speaker
        echoCanceler = canceler
        responses.clear()
        outputQueue.clear()
        queuedBytes = 0
        currentResponseId = null
        outputPaused = false
        running = true
      }
      registerDeviceCallback()
      microphone.startRecording()
      speaker.play()
      startCaptureThread(microphone, activeGeneration)
      startPlaybackThread(activeGeneration)
    } catch (error: ChannelException) {
      releaseResources()
      throw error
    } catch (error: Throwable) {
      // Handles not yet in fields are out of releaseResources' reach, so they go here.
      if (recorder !== microphone) {
        speaker?.release()
        canceler?.release()
        microphone?.release()
      }
      releaseResources()
      throw ChannelException(
        "start_failed",
        error.message ?: "Could not start Android audio.",
        false,
      )
    }
    postStatus(activeGeneration, "running")
    return mapOf(
      "generation" to activeGeneration,
      "voiceProcessingEnabled" to true,
      "input" to mapOf(
        "sampleRate" to 16000,
        "channels" to 1,
        "encoding" to "pcmS16le",
      ),
      "output" to mapOf(
        "sampleRate" to 24000,
        "channels" to 1,
        "encoding" to "pcmS16le",
      ),
    )
  }

  @Synchronized
  @Throws(ChannelException::class)
  fun enqueueAudio(
    requestGeneration: Long?,
    responseId: String,
    bytes: ByteArray,
    isLast: Boolean,
  ): Map<String, Any?> {
    if (disposed) {
      throw ChannelException(
        "disposed",
        "The Android audio engine has been disposed.",
        false,
      )
    }
    synchronized(lock) {
      if (!running) {
        throw ChannelException(
          "not_started",
          "The Android audio engine is not running.",
          false,
        )
      }
    }
    // Checks run in this order: disposed, running, generation, response id, even length, non-empty
    // unless final, then capacity. A rejected call changes no state.
    RequestValidation.checkGeneration(requestGeneration, generation)
    val checkedResponseId = RequestValidation.validateResponseId(responseId)
    // Each S16LE sample is two bytes, so an odd length would split a sample.
    if (bytes.size % 2 != 0) {
      throw ChannelException(
        "invalid_pcm",
        "PCM S16LE payload must contain an even number of bytes.",
        false,
      )
    }
    if (bytes.isEmpty() && !isLast) {
      throw ChannelException(
        "invalid_pcm",
        "A non-final PCM payload must not be empty.",
        false,
      )
    }
    // 5,760,000 bytes are two minutes of 24 kHz mono PCM16 output.
    if (queuedBytes + bytes.size > 5_760_000) {
      // This throws before any counter is updated, so counts stay as they were.
      throw ChannelException(
        "queue_full",
        "Android output queue is full.",
        true,
      )
    }
    val response = responses.getOrPut(checkedResponseId) {
      ResponseState(checkedResponseId)
    }
    // Once any chunk marks a response finished, it stays finished.
    response.finished = response.finished || isLast
    response.pendingBytes += bytes.size
    queuedBytes += bytes.size
    // The payload is copied so later changes to the caller's array cannot alter queued audio; the
    // chunk carries the generation current at enqueue time.
    outputQueue.offer(
      PlaybackChunk(
        generation,
        checkedResponseId,
        bytes.copyOf(),
        isLast,
      ),
    )
    // An empty final chunk for a response with nothing pending has no audio left to play, so
    // completion is posted right away and the response stops being tracked.
    if (bytes.isEmpty() && isLast && response.pendingBytes == 0) {
      responses.remove(checkedResponseId)
      postPlaybackEvent("playbackCompleted", response)
    }
    return mapOf("accepted" to true, "queuedBytes" to queuedBytes)
  }

  @Synchronized
  @Throws(ChannelException::class)
  fun interrupt(responseId: String?, requestGeneration: Long?) {
    if (!running) {
      return
    }
    RequestValidation.checkGeneration(requestGeneration, generation)
    val target = if (responseId != null) {
      RequestValidation.validateResponseId(responseId)
    } else currentResponseId ?: responses.keys.firstOrNull()
    val response = target?.let { responses.remove(it) }
    if (target == null || response == null) {
      return
    }
    // The response was removed above, so recomputing queuedBytes from the remaining responses
    // drops its pending bytes.
    removeQueuedChunks(target)
    // Pausing and then flushing discards audio already written to the track; playback resumes only
    // if output was not paused.
    player?.pause()
    player?.flush()
    currentResponseId = null
    postPlaybackEvent("playbackInterrupted", response)
    if (!outputPaused) player?.play()
  }

  /**
   * A caller holding generation 2 gets false once start has moved to 3 or releaseResources has
   * cleared running.
   */
  fun isCurrentGeneration(activeGeneration: Long): Boolean {
    synchronized(lock) {
      return running && generation == activeGeneration
    }
  }

  /**
   * The whole queue is drained and the other responses' chunks are offered back in their original
   * order.
   */
  fun removeQueuedChunks(responseId: String) {
    val drained = ArrayList<PlaybackChunk>()
    outputQueue.drainTo(drained)
    val kept = drained.filter { it.responseId != responseId }
    for (chunk in kept) {
      outputQueue.offer(chunk)
    }
    queuedBytes = responses.values.sumOf { it.pendingBytes }
  }

  @Synchronized
  fun stopPlayback() {
    // There is nothing to stop when the engine is not running and holds no recorder or player.
    if (!running && recorder == null && player == null) {
      return
    }
    // The generation and the current or oldest response are read before releaseResources clears
    // responses, so playbackStopped still names that response.
    val activeGeneration = generation
    val response = currentResponseId
      ?.let(responses::get)
      ?: responses.values.firstOrNull()
    if (response != null) {
      postPlaybackEvent("playbackStopped", response, activeGeneration)
    }
    releaseResources()
    if (activeGeneration > 0) {
      postStatus(activeGeneration, "stopped")
    }
  }

  @Synchronized
  fun dispose() {
    if (disposed) {
      return
    }
    // Once disposed is set, later start and enqueueAudio calls throw "disposed".
    stopPlayback()
    if (deviceCallbackRegistered) {
      audioManager.unregisterAudioDeviceCallback(deviceCallback)
      deviceCallbackRegistered = false
    }
    disposed = true
    if (generation > 0) postStatus(generation, "disposed")
  }

  @Throws(ChannelException::class)
  fun requestAudioFocus() {
    val attributes = AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
      .build()
    val granted: Boolean
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(attributes)
        .setOnAudioFocusChangeListener(focusListener, mainHandler)
      focusRequest = request.build()
      granted = audioManager.requestAudioFocus(focusRequest!!) ==
        AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    } else {
      @Suppress("DEPRECATION")
      granted = audioManager.requestAudioFocus(
        focusListener,
        AudioManager.STREAM_VOICE_CALL,
        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
      ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
      hasAudioFocus = granted
    }
    if (!granted) {
      focusRequest = null
      hasAudioFocus = false
      throw ChannelException(
        "audio_focus_denied",
        "Another application owns audio focus.",
        true,
      )
    }
  }

  /**
   * On API 31+ the built-in speaker is set as the communication device only when every available
   * device is built-in. Older versions turn the speakerphone on unless a preferred output type is
   * present. Failures are only logged, and start continues.
   */
  fun selectOutputDevice() {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val devices = audioManager.availableCommunicationDevices
        // Fall back to the built-in speaker only when no other communication device is available.
        val preferred = if (devices.all { RequestValidation.builtInDeviceTypes.contains(it.type) }) {
          devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
        } else null
        if (preferred != null) {
          audioManager.setCommunicationDevice(preferred)
        }
      } else {
        @Suppress("DEPRECATION")
        val wiredOutputPresent = audioManager
          .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
          .any { RequestValidation.wiredOutputDeviceTypes.contains(it.type) }
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = !wiredOutputPresent
      }
    } catch (error: Throwable) {
      Log.w("MockInterviewAudio", "Could not select the preferred output device", error)
    }
  }

  fun registerDeviceCallback() {
    if (deviceCallbackRegistered) return
    // The set is refilled with the non-built-in device ids present just before registration.
    val devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL)
    routeDevices.clear()
    routeDevices.addAll(collectDeviceIds(devices))
    audioManager.registerAudioDeviceCallback(deviceCallback, mainHandler)
    deviceCallbackRegistered = true
  }

  fun startCaptureThread(microphone: AudioRecord, activeGeneration: Long) {
    // Daemon threads do not keep the process alive if release never runs.
    captureThread = Thread(MicrophoneReader(this, activeGeneration, microphone)).apply {
      name = "mock-interview-android-capture"
      isDaemon = true
      start()
    }
  }

  fun startPlaybackThread(activeGeneration: Long) {
    playbackThread = Thread(AudioWorker(this, activeGeneration, 0)).apply {
      name = "mock-interview-android-playback"
      isDaemon = true
      start()
    }
  }

  /**
   * Handles are detached under lock first, so readers see running false and null handles.
   * Stopping, joining and releasing happen outside the lock, and the system audio settings are
   * restored last.
   */
  fun releaseResources() {
    val releasedRecorder: AudioRecord?
    val releasedPlayer: AudioTrack?
    val releasedEcho: AcousticEchoCanceler?
    val releasedCapture: Thread?
    val releasedPlayback: Thread?
    synchronized(lock) {
      running = false
      outputPaused = false
      releasedRecorder = recorder
      releasedPlayer = player
      releasedEcho = echoCanceler
      releasedCapture = captureThread
      releasedPlayback = playbackThread
      recorder = null
      player = null
      echoCanceler = null
      captureThread = null
      playbackThread = null
      outputQueue.clear()
      responses.clear()
      queuedBytes = 0
      currentResponseId = null
    }
    // The threads are interrupted before the recorder is stopped and the track is paused, and the
    // native objects are released only after the joins.
    releasedCapture?.interrupt()
    releasedPlayback?.interrupt()
    try {
      if (releasedRecorder?.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
        releasedRecorder?.stop()
      }
    } catch (_: Throwable) {
    }
    try {
      if (releasedPlayer?.playState == AudioTrack.PLAYSTATE_PLAYING) releasedPlayer?.pause()
    } catch (_: Throwable) {
    }
    try {
      releasedPlayer?.flush()
    } catch (_: Throwable) {
    }
    // Each join waits at most 500 ms, so release takes at most about a second even if a thread
    // does not exit.
    releasedCapture?.join(500L)
    releasedPlayback?.join(500L)
    releasedEcho?.release()
    releasedRecorder?.release()
    releasedPlayer?.release()
    // Focus is abandoned by the same path that requested it: the stored request on API 26+, the
    // listener on older versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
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
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      audioManager.clearCommunicationDevice()
    }
    audioManager.mode = savedAudioMode
    @Suppress("DEPRECATION")
    audioManager.isSpeakerphoneOn = savedSpeakerphoneOn
  }

  fun postEvent(
    activeGeneration: Long,
    type: String,
    payload: Map<String, Any?>,
    required: Boolean,
  ) {
    // type and generation are put first, so payload keys with the same names override them.
    // Dispatch happens on the main looper with the required flag.
    val event = HashMap<String, Any?>(payload.size + 2).apply {
      put("type", type)
      put("generation", activeGeneration)
      putAll(payload)
    }
    mainHandler.post(ResultDelivery(this, event, activeGeneration, required))
  }

  fun postError(activeGeneration: Long, code: String, message: String) {
    postEvent(
      activeGeneration,
      "error",
      mapOf(
        "code" to code,
        "message" to message,
        "recoverable" to false,
      ),
      required = true,
    )
  }

  fun postPlaybackEvent(
    type: String,
    response: ResponseState,
    activeGeneration: Long = generation,
  ) {
    // playedMs converts samples at 24 kHz: 36000 samples give 36000 * 1000 / 24000 = 1500 ms. The
    // default generation is read at call time.
    postEvent(
      activeGeneration,
      type,
      mapOf(
        "responseId" to response.responseId,
        "playedMs" to
          (response.playedSamples * 1000L / 24000).toInt(),
      ),
      required = true,
    )
  }

  fun postStatus(activeGeneration: Long, state: String) {
    postEvent(
      activeGeneration,
      "status",
      mapOf("state" to state),
      required = true,
    )
  }

  companion object {
    /**
     * Returns the ids of every device that is not built-in, in input order.
     */
    @JvmStatic
    fun collectDeviceIds(devices: Array<AudioDeviceInfo>): ArrayList<Int> =
      devices
        .filter { !RequestValidation.builtInDeviceTypes.contains(it.type) }
        .mapTo(ArrayList()) { it.id }

    @JvmStatic
    fun capabilities(): Map<String, Any?> {
      // A single availability check feeds both flags, so supported and voiceProcessingAvailable
      // are always equal.
      val available = AcousticEchoCanceler.isAvailable()
      return mapOf(
        "supported" to available,
        "platform" to "android",
        "voiceProcessingAvailable" to available,
      )
    }
  }
}
