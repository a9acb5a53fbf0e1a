/*
 * Wraps the Azure Speech SDK translation recognizer so that 16 kHz mono PCM pushed in by the
 * caller comes out as recognized text, translations and, optionally, synthesized translation
 * audio, all reported through a ServiceEventCallback. initialize builds a SpeechTranslationConfig,
 * the push stream with its feeder thread (AudioProcessor), and then the recognizer with its event
 * listeners, in that order. startContinuousTranslation only works after a successful initialize,
 * and pushAudioData only has effect while the AudioProcessor is running. Utterance ids link the
 * events: recognizing opens an id, recognized closes it and hands it to the synthesis fields that
 * synthesizing events read. dispose releases everything and clears the callback, and initialize
 * calls it first when reinitializing.
 */
package com.peltelin.microsoft_speech.internal

import android.util.Log

import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageConfig
import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageResult
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechSynthesisOutputFormat
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream
import com.microsoft.cognitiveservices.speech.translation.SpeechTranslationConfig
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionResult
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognizer
import com.peltelin.microsoft_speech.internal.IntegratedSpeechTranslationService.ServiceConfiguration
import com.peltelin.microsoft_speech.internal.IntegratedSpeechTranslationService.ServiceEventCallback

import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Azure **Speech Translation**（流式：识别 + 翻译 + 同步合成）。
 */
internal class AzureSpeechTranslationService {
  /**
   * SAMPLE_RATE, CHANNELS and BITS_PER_SAMPLE define the push stream's PCM input format;
   * AUDIO_ALIGN is the byte granularity used when forwarding synthesized audio.
   */
  companion object {
    private const val TAG = "AzureSpeechTranslation"
    private const val SAMPLE_RATE = 16000
    private const val CHANNELS = 1
    private const val BITS_PER_SAMPLE = 16
    private const val AUDIO_ALIGN = 1280
  }

  /**
   * Its flags isInitialized, isRecognizing and isSynthesizing are set by initialize, the session
   * and synthesis events, start/stop and dispose.
   */
  private val serviceState = IntegratedSpeechTranslationService.ServiceState()
  /**
   * Embedded in every utterance id built by nextUtteranceId.
   */
  var serviceId: String = "A"

  private var translationConfig: SpeechTranslationConfig? = null
  private var audioConfig: AudioConfig? = null
  private var recognizer: TranslationRecognizer? = null

  private var audioProcessor: AudioProcessor? = null
  private var eventCallback: ServiceEventCallback? = null
  private var serviceConfig: ServiceConfiguration = ServiceConfiguration()
  private var liveInterpreter: Boolean = false

  private var azureRegion: String = ""
  private var azureSubscriptionKey: String = ""
  private var azureHost: String = ""

  /**
   * The counter keeps ids distinct even when two are made in the same millisecond.
   */
  private val utteranceSeq = AtomicLong(0)
  private var currentUtteranceId: String? = null
  private val isInUtterance = AtomicBoolean(false)

  /**
   * Holds synthesized bytes not yet forwarded; only whole AUDIO_ALIGN multiples leave it until
   * synthesis completes.
   */
  private var synthesisAudioBuffer = ByteArray(0)
  /**
   * Set by the recognized handler and read by the synthesizing handler, which reports them with
   * each synthesis callback.
   */
  private var currentSynthesisId: String? = null
  private var currentSynthesisText: String? = null

  /**
   * Example: serviceId "A", third call → "utt-A-<current millis>-3".
   */
  private fun nextUtteranceId(): String =
    "utt-$serviceId-${System.currentTimeMillis()}-${utteranceSeq.incrementAndGet()}"

  suspend fun initialize(
    azureConfig: AzureConfiguration,
    serviceConfig: ServiceConfiguration? = null,
    liveInterpreter: Boolean = false,
    callback: ServiceEventCallback,
  ): Boolean = withContext(Dispatchers.IO) {
    try {
      // Reinitializing tears down the old recognizer first; dispose nulls eventCallback, so the
      // new callback must be assigned after it.
      if (serviceState.isInitialized.get()) dispose()
      eventCallback = callback
      // A null serviceConfig keeps the configuration already held instead of resetting it.
      serviceConfig?.let { this@AzureSpeechTranslationService.serviceConfig = it }
      this@AzureSpeechTranslationService.liveInterpreter = liveInterpreter
      azureRegion = azureConfig.region
      azureSubscriptionKey = azureConfig.subscriptionKey
      azureHost = azureConfig.host

      Log.d(
        TAG,
        "init liveInterpreter=$liveInterpreter autoDetect=${this@AzureSpeechTranslationService.serviceConfig.enableAutoLanguageDetection} " +
          "src=${this@AzureSpeechTranslationService.serviceConfig.sourceLanguage} tgt=${resolvedTargetLanguage()}",
      )

      // Fails before the audio thread exists, so nothing extra needs releasing here.
      if (!setupTranslationConfig()) {
        withContext(Dispatchers.Main) {
          callback.onError("Initialization", "Speech Translation 配置失败")
        }
        return@withContext false
      }

      // Must run before setupTranslationRecognizer, which returns false when audioConfig is still
      // null.
      initializeAudioProcessor()

      if (!setupTranslationRecognizer()) {
        // Stops the audio thread and closes the config created above; the local callback is used
        // for the error because dispose has cleared eventCallback.
        dispose()
        withContext(Dispatchers.Main) {
          callback.onError("Initialization", "TranslationRecognizer 创建失败")
        }
        return@withContext false
      }

      // Set only once config, audio and recognizer all exist; startContinuousTranslation refuses
      // to start otherwise.
      serviceState.isInitialized.set(true)
      withContext(Dispatchers.Main) { callback.onServiceInitialized() }
      true
    } catch (e: Exception) {
      Log.e(TAG, "initialize failed", e)
      withContext(Dispatchers.Main) {
        callback.onError("Initialization", "初始化失败: ${e.message}")
      }
      false
    }
  }

  /**
   * Example: translationTargetLanguage empty and targetLanguage "zh_CN" → "zh-cn" → "zh-Hans";
   * both empty → "en".
   */
  private fun resolvedTargetLanguage(): String =
    normalizeTranslationTarget(
      serviceConfig.translationTargetLanguage.ifEmpty { serviceConfig.targetLanguage },
    )

  private fun resolvedSourceLanguage(): String =
    serviceConfig.sourceLanguage.ifEmpty { "zh-CN" }

  /** Live Interpreter 模式默认使用 Personal Voice；否则优先目标 TTS 语音，再按目标语言回退到默认 Neural 语音。 */
  private fun resolvedVoiceName(): String {
    // An explicit voice wins unless it is the "personal-voice" marker in any letter case;
    // otherwise "personal-voice" is returned.
    if (liveInterpreter) {
      val explicit = serviceConfig.currentVoice.trim()
      if (explicit.isNotEmpty() && !explicit.equals("personal-voice", ignoreCase = true)) {
        return explicit
      }
      return "personal-voice"
    }
    // Non-live order: targetTtsVoice, then currentVoice, then a default chosen from the normalized
    // target language.
    val voice = serviceConfig.targetTtsVoice.ifEmpty { serviceConfig.currentVoice }
    return if (voice.isNotEmpty()) voice else defaultNeuralVoice(resolvedTargetLanguage())
  }

  /** 将中文、英文目标语言规范为 `zh-Hans` / `zh-Hant` / `en`，其余原样返回。 */
  private fun normalizeTranslationTarget(code: String): String {
    // Examples: "  en-GB " → "en"; "zh_TW" → "zh-Hant"; "ja-JP" → "ja-JP" with its original case
    // kept; blank → "en".
    val trimmed = code.trim()
    if (trimmed.isEmpty()) return "en"
    val lower = trimmed.lowercase().replace('_', '-')
    return when {
      lower == "zh-cn" || lower == "zh" -> "zh-Hans"
      lower == "zh-tw" || lower == "zh-hk" -> "zh-Hant"
      lower.startsWith("en") -> "en"
      else -> trimmed
    }
  }

  /**
   * The same two modes also drive Continuous language-id mode and auto-detect language reporting.
   */
  private fun needsV2Endpoint(): Boolean =
    liveInterpreter || serviceConfig.enableAutoLanguageDetection

  private fun setupTranslationConfig(): Boolean {
    return try {
      // Three endpoint choices: universal v2 for auto-detect or live mode, region subscription
      // when no host is given, otherwise the custom host.
      val config = if (needsV2Endpoint()) {
        val region = azureRegion.ifEmpty { "eastasia" }
        val endpointUrl = azureHost.ifEmpty { "https://$region.stt.speech.microsoft.com" } + "/speech/universal/v2"
        Log.d(TAG, "using universal/v2 endpoint=$endpointUrl")
        SpeechTranslationConfig.fromEndpoint(URI.create(endpointUrl), azureSubscriptionKey)
      } else if (azureHost.isEmpty()) {
        SpeechTranslationConfig.fromSubscription(azureSubscriptionKey, azureRegion)
      } else {
        SpeechTranslationConfig.fromHost(URI(azureHost), azureSubscriptionKey)
      }
      // Exactly one target language is added; pickTranslation looks for this same resolved code in
      // each result.
      config.addTargetLanguage(resolvedTargetLanguage())

      // A fixed recognition language is set only when the source is not auto-detected, since the
      // detect modes supply languages through AutoDetectSourceLanguageConfig.
      if (!liveInterpreter && !serviceConfig.enableAutoLanguageDetection) {
        config.setSpeechRecognitionLanguage(resolvedSourceLanguage())
      }

      if (serviceConfig.enableAudioSynthesis) {
        config.setVoiceName(resolvedVoiceName())
        // Raw PCM output lets flushSynthesisAudio slice the bytes freely without any container
        // header.
        config.setSpeechSynthesisOutputFormat(SpeechSynthesisOutputFormat.Raw16Khz16BitMonoPcm)
        Log.d(TAG, "synthesis voice=${config.voiceName}")
      }

      if (liveInterpreter || serviceConfig.enableAutoLanguageDetection) {
        // Applied under the same condition that selected the v2 endpoint above.
        config.setProperty(PropertyId.SpeechServiceConnection_LanguageIdMode, "Continuous")
      }

      translationConfig = config
      true
    } catch (e: Exception) {
      Log.e(TAG, "SpeechTranslationConfig failed", e)
      false
    }
  }

  /**
   * The AudioConfig wraps the push stream, so bytes the feeder thread writes become the
   * recognizer's input.
   */
  private fun initializeAudioProcessor() {
    val processor = AudioProcessor()
    processor.initialize()
    audioProcessor = processor
    audioConfig = AudioConfig.fromStreamInput(processor.getAudioStream())
  }

  private fun setupTranslationRecognizer(): Boolean {
    val cfg = translationConfig ?: return false
    val audio = audioConfig ?: return false
    return try {
      // Live mode detects from an open language range, auto-detect mode from an explicit list, and
      // otherwise the fixed source language set in the config is used.
      recognizer = if (liveInterpreter) {
        val autoDetect = AutoDetectSourceLanguageConfig.fromOpenRange()
        TranslationRecognizer(cfg, autoDetect, audio)
      } else if (serviceConfig.enableAutoLanguageDetection) {
        // The linked set keeps insertion order and drops duplicates; example:
        // autoDetectSourceLanguages ["en-US"], source "zh-CN", target "en-US" → {en-US, zh-CN}, so
        // detection runs over two languages.
        val langs = linkedSetOf<String>()
        serviceConfig.autoDetectSourceLanguages
          .filter { it.isNotEmpty() }
          .forEach { langs.add(it) }
        if (langs.size < 2) {
          listOf(serviceConfig.sourceLanguage, serviceConfig.targetLanguage)
            .filter { it.isNotEmpty() }
            .forEach { langs.add(it) }
        }
        // Detection needs at least two candidates; with source and target both "en-US" and no
        // list, the set has one entry and the fixed-language path is taken.
        if (langs.size >= 2) {
          val autoDetect = AutoDetectSourceLanguageConfig.fromLanguages(langs.toList())
          TranslationRecognizer(cfg, autoDetect, audio)
        } else {
          // setupTranslationConfig skipped the recognition language because the auto-detect flag
          // was on, so it is set here for the fallback.
          cfg.setSpeechRecognitionLanguage(resolvedSourceLanguage())
          TranslationRecognizer(cfg, audio)
        }
      } else {
        TranslationRecognizer(cfg, audio)
      }
      // Listeners are attached before any start call so no early session or result event is
      // missed.
      wireRecognizerEvents()
      true
    } catch (e: Exception) {
      Log.e(TAG, "TranslationRecognizer create failed", e)
      false
    }
  }

  /** 注册识别、合成、会话与取消事件。 */
  private fun wireRecognizerEvents() {
    val r = recognizer ?: return

    // Listeners call eventCallback directly on the thread that raises the SDK event, unlike
    // initialize, which switches to Main.
    r.recognizing.addEventListener { _, e ->
      val result = e.result ?: return@addEventListener
      val text = result.text ?: return@addEventListener
      if (text.isEmpty()) return@addEventListener

      // The first non-empty partial of an utterance opens a new id; later partials reuse it until
      // recognized resets it.
      if (!isInUtterance.get()) {
        currentUtteranceId = nextUtteranceId()
        isInUtterance.set(true)
      }
      // If the id is null, a fresh one is used for this event only and is not stored.
      val utteranceId = currentUtteranceId ?: nextUtteranceId()
      val language = detectedLanguage(result)
      val translation = pickTranslation(result)

      // The confidence values here and in recognized are fixed constants, not read from the
      // result.
      eventCallback?.onRecognizing(utteranceId, text, language, 0.85f)

      if (!translation.isNullOrEmpty()) {
        eventCallback?.onInterimTranslated(
          utteranceId,
          text,
          translation,
          resolvedTargetLanguage(),
        )
      }
    }

    r.recognized.addEventListener { _, e ->
      val result = e.result ?: return@addEventListener
      try {
        when (result.reason) {
          ResultReason.TranslatedSpeech, ResultReason.RecognizedSpeech -> {
            val original = result.text ?: return@addEventListener
            if (original.isEmpty()) return@addEventListener

            // Reuses the id opened by recognizing so interim and final events share it.
            val utteranceId = currentUtteranceId ?: nextUtteranceId()
            val language = detectedLanguage(result)
            val translation = pickTranslation(result) ?: ""

            // Stored before the callbacks so synthesis events for this utterance report its id and
            // the translation, or the original text when no translation came back.
            currentSynthesisId = utteranceId
            currentSynthesisText = translation.ifEmpty { original }

            eventCallback?.onRecognized(utteranceId, original, language, 0.9f)
            eventCallback?.onTranslationStarted(utteranceId, original)

            if (translation.isNotEmpty()) {
              eventCallback?.onTranslated(
                utteranceId,
                original,
                translation,
                resolvedTargetLanguage(),
              )
            } else {
              eventCallback?.onTranslationFailed(utteranceId, original, "未返回译文")
            }
          }

          ResultReason.NoMatch -> Log.d(TAG, "noMatch")
          else -> Log.d(TAG, "recognized reason=${result.reason}")
        }
      } finally {
        // Runs for every reason, including NoMatch and the early returns on empty text, so the
        // next partial always opens a new utterance.
        isInUtterance.set(false)
        currentUtteranceId = null
      }
    }

    r.synthesizing.addEventListener { _, e ->
      if (!serviceConfig.enableAudioSynthesis) return@addEventListener
      val result = e.result ?: return@addEventListener
      // Empty strings are reported if no recognized result has set these yet.
      val utteranceId = currentSynthesisId ?: ""
      val text = currentSynthesisText ?: ""

      val reason = result.reason
      if (reason == ResultReason.SynthesizingAudioStarted) {
        // A new synthesis drops any bytes left from a previous one.
        synthesisAudioBuffer = ByteArray(0)
        serviceState.isSynthesizing.set(true)
        eventCallback?.onSynthesisStarted(utteranceId, text)
        eventCallback?.onStateChanged("Synthesis", true)
      }

      val audioData = result.audio
      // Each piece is appended, then only whole multiples of AUDIO_ALIGN are forwarded, keeping
      // the remainder for the next piece.
      if (audioData != null && audioData.isNotEmpty()) {
        synthesisAudioBuffer += audioData
        flushSynthesisAudio(utteranceId, text, force = false)
      }

      if (reason == ResultReason.SynthesizingAudioCompleted) {
        // Completion forces out whatever remains, whatever its size, before reporting the end.
        flushSynthesisAudio(utteranceId, text, force = true)
        serviceState.isSynthesizing.set(false)
        eventCallback?.onSynthesisCompleted(utteranceId, text)
        eventCallback?.onStateChanged("Synthesis", false)
      }
    }

    // Session events keep isRecognizing in step with the SDK session; canceled clears it too and
    // reports the error details.
    r.sessionStarted.addEventListener { _, _ ->
      serviceState.isRecognizing.set(true)
      eventCallback?.onRecognitionStarted()
      eventCallback?.onStateChanged("Recognition", true)
    }
    r.sessionStopped.addEventListener { _, _ ->
      serviceState.isRecognizing.set(false)
      eventCallback?.onRecognitionStopped()
      eventCallback?.onStateChanged("Recognition", false)
    }
    r.canceled.addEventListener { _, e ->
      serviceState.isRecognizing.set(false)
      eventCallback?.onError("Recognition", "翻译识别取消: ${e.errorDetails ?: "未知错误"}")
      eventCallback?.onStateChanged("Recognition", false)
    }
  }

  private fun flushSynthesisAudio(utteranceId: String, text: String, force: Boolean) {
    // Example: 3000 buffered bytes, not forced → 2560 sent and 440 kept; forced → all 3000 sent;
    // 1000 bytes not forced → takeLen 0 and nothing is sent.
    val takeLen = if (force) synthesisAudioBuffer.size
    else (synthesisAudioBuffer.size / AUDIO_ALIGN) * AUDIO_ALIGN
    if (takeLen <= 0) return
    val chunk = synthesisAudioBuffer.copyOfRange(0, takeLen)
    synthesisAudioBuffer = if (takeLen < synthesisAudioBuffer.size) {
      synthesisAudioBuffer.copyOfRange(takeLen, synthesisAudioBuffer.size)
    } else {
      ByteArray(0)
    }
    eventCallback?.onSynthesisAudioGenerated(utteranceId, text, chunk)
  }

  private fun detectedLanguage(result: TranslationRecognitionResult): String {
    // Order: the auto-detect result property, then AutoDetectSourceLanguageResult, then the
    // configured or default source language.
    if (liveInterpreter || serviceConfig.enableAutoLanguageDetection) {
      val fromProp = result.properties.getProperty(
        PropertyId.SpeechServiceConnection_AutoDetectSourceLanguageResult,
      )
      if (!fromProp.isNullOrEmpty()) return fromProp
      val autoResult = AutoDetectSourceLanguageResult.fromResult(result)
      val lang = autoResult?.language
      if (!lang.isNullOrEmpty()) return lang
    }
    return resolvedSourceLanguage()
  }

  private fun pickTranslation(result: TranslationRecognitionResult): String? {
    val targetLang = resolvedTargetLanguage()
    val translations = result.translations ?: return null
    // Tries the exact key first, then a case-insensitive or normalized match (for example key
    // "zh-CN" normalizes to "zh-Hans"), then any non-empty translation.
    translations[targetLang]?.takeIf { it.isNotEmpty() }?.let { return it }
    for ((key, value) in translations) {
      if (value.isNullOrEmpty()) continue
      if (key.equals(targetLang, ignoreCase = true) ||
        normalizeTranslationTarget(key).equals(targetLang, ignoreCase = true)
      ) {
        return value
      }
    }
    return translations.values.firstOrNull { !it.isNullOrEmpty() }
  }

  /**
   * The first matching prefix wins, so zh-Hant is checked before generic zh; example "zh-Hans" →
   * zh-CN-XiaoxiaoNeural, "it" → the English default.
   */
  private fun defaultNeuralVoice(translationTarget: String): String =
    when {
      translationTarget.lowercase().startsWith("zh-hant") ||
        translationTarget.lowercase() == "zh-tw" -> "zh-TW-HsiaoChenNeural"
      translationTarget.lowercase().startsWith("zh") -> "zh-CN-XiaoxiaoNeural"
      translationTarget.lowercase().startsWith("en") -> "en-US-AriaNeural"
      translationTarget.lowercase().startsWith("ja") -> "ja-JP-NanamiNeural"
      translationTarget.lowercase().startsWith("ko") -> "ko-KR-SunHiNeural"
      translationTarget.lowercase().startsWith("fr") -> "fr-FR-DeniseNeural"
      translationTarget.lowercase().startsWith("de") -> "de-DE-KatjaNeural"
      translationTarget.lowercase().startsWith("es") -> "es-ES-ElviraNeural"
      else -> "en-US-AriaNeural"
    }

  fun startContinuousTranslation(): Boolean {
    if (!serviceState.isInitialized.get()) {
      eventCallback?.onError("Service", "Speech Translation 未初始化")
      return false
    }
    // Already recognizing counts as success, so repeated calls are harmless.
    if (serviceState.isRecognizing.get()) return true
    val r = recognizer ?: run {
      eventCallback?.onError("Service", "TranslationRecognizer 未就绪")
      return false
    }
    return try {
      // Blocks the caller until the SDK start completes; sessionStarted also sets isRecognizing.
      r.startContinuousRecognitionAsync().get()
      serviceState.isRecognizing.set(true)
      true
    } catch (e: Exception) {
      serviceState.isRecognizing.set(false)
      eventCallback?.onError("Service", "启动 Speech Translation 失败: ${e.message}")
      false
    }
  }

  fun stopContinuousTranslation() {
    // The flag is cleared up front, whether or not the SDK stop succeeds.
    serviceState.isRecognizing.set(false)
    try {
      recognizer?.stopContinuousRecognitionAsync()?.get()
    } catch (e: Exception) {
      Log.e(TAG, "stop failed", e)
    }
  }

  fun pushAudioData(audioData: ByteArray) {
    audioProcessor?.pushAudioData(audioData)
  }

  /**
   * Each step is wrapped on its own so one failing close does not skip the later cleanup; the
   * order is stop, recognizer, config, audio config, processor.
   */
  fun dispose() {
    try {
      stopContinuousTranslation()
    } catch (_: Exception) {
    }
    try {
      recognizer?.close()
    } catch (_: Exception) {
    }
    recognizer = null
    try {
      translationConfig?.close()
    } catch (_: Exception) {
    }
    translationConfig = null
    try {
      audioConfig?.close()
    } catch (_: Exception) {
    }
    audioConfig = null
    audioProcessor?.dispose()
    audioProcessor = null
    synthesisAudioBuffer = ByteArray(0)
    serviceState.isInitialized.set(false)
    serviceState.isRecognizing.set(false)
    serviceState.isSynthesizing.set(false)
    // With the callback null, any late SDK event is ignored through the safe calls.
    eventCallback = null
    Log.d(TAG, "disposed")
  }

  /**
   * Decouples callers from the push stream: pushAudioData only enqueues, and a dedicated thread
   * performs the writes.
   */
  private inner class AudioProcessor {
    private var pushAudioStream: PushAudioInputStream? = null
    /**
     * The queue is unbounded, so offer never blocks or rejects.
     */
    private val audioQueue = LinkedBlockingQueue<ByteArray>()
    private val isRunning = AtomicBoolean(false)
    private var processingThread: Thread? = null

    fun initialize() {
      val format = AudioStreamFormat.getWaveFormatPCM(
        SAMPLE_RATE.toLong(),
        BITS_PER_SAMPLE.toShort(),
        CHANNELS.toShort(),
      )
      pushAudioStream = AudioInputStream.createPushStream(format)
      isRunning.set(true)
      processingThread = Thread {
        while (isRunning.get()) {
          try {
            // The 100 ms timeout lets the loop re-check isRunning even when no audio arrives.
            val audioData = audioQueue.poll(100, TimeUnit.MILLISECONDS)
            if (audioData != null) {
              pushAudioStream?.write(audioData)
            }
          } catch (_: InterruptedException) {
            // Restores the interrupt flag and leaves the loop; dispose interrupts the thread to
            // end it.
            Thread.currentThread().interrupt()
            break
          } catch (e: Exception) {
            // A failed write is logged and the loop keeps running.
            Log.d(TAG, "audio push error", e)
          }
        }
      }.apply {
        name = "SpeechTranslationAudio"
        start()
      }
    }

    /**
     * Null until initialize has run.
     */
    fun getAudioStream(): PushAudioInputStream? = pushAudioStream

    fun pushAudioData(audioData: ByteArray) {
      // Data pushed before initialize or after dispose is dropped.
      if (isRunning.get()) audioQueue.offer(audioData)
    }

    fun dispose() {
      // compareAndSet makes only the first call do the teardown; later calls return at once.
      if (!isRunning.compareAndSet(true, false)) return
      processingThread?.interrupt()
      try {
        // Waits up to 500 ms for the thread, then closes the stream and discards any chunks never
        // written.
        processingThread?.join(500)
      } catch (_: Exception) {
      }
      processingThread = null
      try {
        pushAudioStream?.close()
      } catch (_: Exception) {
      }
      pushAudioStream = null
      audioQueue.clear()
    }
  }
}
