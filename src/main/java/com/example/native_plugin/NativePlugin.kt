/*
 * Connects Flutter to Android for copying images to the clipboard, a recording floating bar, a
 * floating translation window and the overlay permission. onAttachedToEngine registers three
 * MethodChannels and two EventChannels on the engine's messenger. Incoming calls become Intents
 * for RecordingFloatingService or FloatingWindowService, or open settings screens. Native code
 * sends user actions back to Dart through the static emit functions, which use event sinks kept in
 * the companion object and set by each EventChannel's onListen. Every native step reads
 * applicationContext first, so calls after onDetachedFromEngine return false or do nothing.
 */
package com.example.native_plugin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File

/**
 * Serves as the handler for the "native_plugin" method channel and for the recording actions event
 * channel. The other three channels get their own lambdas or anonymous handlers.
 */
class NativePlugin : FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  private lateinit var channel: MethodChannel
  private lateinit var recordingFloatingActionsChannel: EventChannel
  private lateinit var translationPipActionsChannel: EventChannel
  private lateinit var floatingWindowChannel: MethodChannel
  private lateinit var overlayPermissionChannel: MethodChannel
  /**
   * Set on attach and cleared on detach. Null here is the signal each helper uses to bail out
   * early.
   */
  private var applicationContext: Context? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    applicationContext = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "native_plugin")
    channel.setMethodCallHandler(this)
    recordingFloatingActionsChannel = EventChannel(
      flutterPluginBinding.binaryMessenger,
      "native_plugin/recording_floating_actions"
    )
    recordingFloatingActionsChannel.setStreamHandler(this)
    translationPipActionsChannel = EventChannel(
      flutterPluginBinding.binaryMessenger,
      "native_plugin/translation_pip_actions"
    )
    // Uses an anonymous handler because this class's own onListen and onCancel are already bound
    // to the recording actions sink.
    translationPipActionsChannel.setStreamHandler(object : EventChannel.StreamHandler {
      override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        translationPipActionSink = events
      }

      override fun onCancel(arguments: Any?) {
        translationPipActionSink = null
      }
    })
    
    // Initialize floating window channel
    floatingWindowChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "floating_window")
    floatingWindowChannel.setMethodCallHandler { call, result ->
      handleFloatingWindowCall(call, result)
    }
    
    // Set method channel reference on the service
    FloatingWindowService.setMethodChannel(floatingWindowChannel)
    
    overlayPermissionChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "overlay_permission")
    overlayPermissionChannel.setMethodCallHandler { call, result ->
      handleOverlayPermissionCall(call, result)
    }
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getPlatformVersion" -> {
        result.success("Android ${android.os.Build.VERSION.RELEASE}")
      }
      "copyImageToClipboard" -> {
        // A missing map or filePath becomes "", which copyImageToClipboard rejects as blank and
        // answers with false.
        val args = call.arguments as? Map<*, *>
        val filePath = args?.get("filePath")?.toString() ?: ""
        result.success(copyImageToClipboard(filePath))
      }
      "showRecordingFloatingBar" -> {
        val duration = call.argument<String>("duration")
        val recordingType = call.argument<String>("recordingType")
        // A missing isPaused defaults to false. The service always gets an isPaused extra, unlike
        // duration and recordingType.
        val isPaused = call.argument<Boolean>("isPaused") ?: false
        startRecordingFloatingService(
          "com.example.native_plugin.action.SHOW_RECORDING_FLOATING_BAR",
          duration,
          recordingType,
          isPaused
        )
        result.success(true)
      }
      "updateRecordingFloatingBar" -> {
        val duration = call.argument<String>("duration")
        val recordingType = call.argument<String>("recordingType")
        val isPaused = call.argument<Boolean>("isPaused") ?: false
        startRecordingFloatingService(
          "com.example.native_plugin.action.UPDATE_RECORDING_FLOATING_BAR",
          duration,
          recordingType,
          isPaused
        )
        result.success(true)
      }
      "hideRecordingFloatingBar" -> {
        // Hiding sends only the action and isPaused=false, because the null duration and type add
        // no extras.
        startRecordingFloatingService("com.example.native_plugin.action.HIDE_RECORDING_FLOATING_BAR", null, null, false)
        result.success(true)
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  /**
   * Copies the file into the app cache and puts a content URI for the copy on the primary clip,
   * because a raw file path cannot be shared through the clipboard. It returns false on a missing
   * context, a blank path, a missing file, a missing clipboard service or any thrown exception.
   */
  private fun copyImageToClipboard(filePath: String): Boolean {
    val context = applicationContext ?: return false
    if (filePath.isBlank()) return false
    return try {
      val source = File(filePath)
      if (!source.exists()) return false

      val cacheDir = File(context.cacheDir, "native_clipboard")
      if (!cacheDir.exists()) cacheDir.mkdirs()
      // The millisecond prefix keeps each copy distinct, so copying photo.png twice gives two
      // files named clipboard_<millis>_photo.png with different millis.
      val target = File(cacheDir, "clipboard_${System.currentTimeMillis()}_${source.name}")

      source.inputStream().use { input ->
        target.outputStream().use { output ->
          input.copyTo(output)
          output.flush()
        }
      }

      // FileProvider.getUriForFile throws unless the manifest declares a provider with this exact
      // authority covering the cache path. The catch below turns that exception into false.
      val authority = "${context.packageName}.native_plugin.fileprovider"
      val uri = FileProvider.getUriForFile(context, authority, target)
      val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        ?: return false
      // The "image" label is only a description. Receiving apps resolve the MIME type through the
      // content resolver from the URI.
      val clip = ClipData.newUri(context.contentResolver, "image", uri)
      clipboardManager.setPrimaryClip(clip)
      true
    } catch (_: Exception) {
      false
    }
  }

  /**
   * Adds duration and recordingType only when they are non-null, so the service can tell
   * "unchanged" from a value. startService is fire-and-forget, and the callers report true no
   * matter what the service does.
   */
  private fun startRecordingFloatingService(
    action: String,
    duration: String?,
    recordingType: String?,
    isPaused: Boolean
  ) {
    val context = applicationContext ?: return
    val intent = Intent(context, RecordingFloatingService::class.java).apply {
      this.action = action
      duration?.let { putExtra("duration", it) }
      recordingType?.let { putExtra("recordingType", it) }
      putExtra("isPaused", isPaused)
    }
    context.startService(intent)
  }
  
  private fun handleFloatingWindowCall(call: MethodCall, result: Result) {
    when (call.method) {
      "enableFloatingWindow" -> {
        val success = startFloatingWindowService(null, null)
        result.success(success)
      }
      "updateContent" -> {
        try {
          // The cast checks only that the value is a Map, because generics are erased. Non-String
          // keys simply fail to match any branch below.
          val data = call.arguments as? Map<String, Any>
          val success = startFloatingWindowService("UPDATE_CONTENT", data)
          result.success(success)
        } catch (e: Exception) {
          result.error("UPDATE_ERROR", "Failed to update content: ${e.message}", null)
        }
      }
      "showFloatingWindow" -> {
        val success = startFloatingWindowService(null, null)
        result.success(success)
      }
      "disableFloatingWindow" -> {
        val success = stopFloatingWindowService()
        result.success(success)
      }
      "hideFloatingWindow" -> {
        try {
          // A running instance stops itself. Otherwise stopService is still sent, and the reply is
          // true in both cases.
          val serviceInstance = FloatingWindowService.getServiceInstance()
          if (serviceInstance != null) {
            serviceInstance.stopSelf()
          } else {
            // If service isn't running, stop it anyway
            stopFloatingWindowService()
          }
          result.success(true)
        } catch (e: Exception) {
          result.error("HIDE_ERROR", "Failed to hide floating window: ${e.message}", null)
        }
      }
      "setPosition" -> {
        try {
          val data = call.arguments as? Map<String, Any>
          val success = startFloatingWindowService("SET_POSITION", data)
          result.success(success)
        } catch (e: Exception) {
          result.error("POSITION_ERROR", "Failed to set position: ${e.message}", null)
        }
      }
      else -> {
        result.notImplemented()
      }
    }
  }
  
  /**
   * A null action (enable and show) sends a bare start Intent. Data is read only for
   * UPDATE_CONTENT and SET_POSITION, and any other action ignores it. True means startService did
   * not throw, not that the window changed.
   */
  private fun startFloatingWindowService(action: String?, data: Map<String, Any>?): Boolean {
    val context = applicationContext ?: return false
    return try {
      val intent = Intent(context, FloatingWindowService::class.java).apply {
        action?.let { this.action = it }
        
        data?.let { metadata ->
          if ("UPDATE_CONTENT" == action) {
            // Maps Dart camelCase keys to snake_case extras. Unknown keys, and values of the wrong
            // type, are silently dropped, so {"timestamp": "12"} adds no timestamp extra.
            for ((key, value) in metadata) {
              when (key) {
                "sourceText" -> {
                  (value as? String)?.let { putExtra("source_text", it) }
                }
                "translatedText" -> {
                  (value as? String)?.let { putExtra("translated_text", it) }
                }
                "sourceLanguage" -> {
                  (value as? String)?.let { putExtra("source_language", it) }
                }
                "targetLanguage" -> {
                  (value as? String)?.let { putExtra("target_language", it) }
                }
              "timestamp" -> {
                (value as? Number)?.let { putExtra("timestamp", it.toLong()) }
              }
              "isIntermediate" -> {
                (value as? Boolean)?.let { putExtra("is_intermediate", it) }
              }
              "showActionButtons" -> {
                (value as? Boolean)?.let { putExtra("show_action_buttons", it) }
              }
              "isRecognizing" -> {
                (value as? Boolean)?.let { putExtra("is_recognizing", it) }
              }
              }
            }
          } else if ("SET_POSITION" == action) {
            // Coordinates are truncated toward zero, so an x of 120.7 arrives as the extra x=120.
            metadata.forEach { (key, value) ->
              when (key) {
                "x" -> {
                  (value as? Number)?.let { putExtra("x", it.toInt()) }
                }
                "y" -> {
                  (value as? Number)?.let { putExtra("y", it.toInt()) }
                }
              }
            }
          }
        }
      }
      
      context.startService(intent)
      true
    } catch (e: Exception) {
      false
    }
  }
  
  private fun stopFloatingWindowService(): Boolean {
    val context = applicationContext ?: return false
    return try {
      val intent = Intent(context, FloatingWindowService::class.java)
      // The Boolean returned by stopService is not used, so true means only that the call did not
      // throw.
      context.stopService(intent)
      true
    } catch (e: Exception) {
      false
    }
  }
  
  private fun handleOverlayPermissionCall(call: MethodCall, result: Result) {
    when (call.method) {
      "hasOverlayPermission" -> {
        result.success(hasOverlayPermission())
      }
      "requestOverlayPermission" -> {
        result.success(requestOverlayPermission())
      }
      else -> {
        result.notImplemented()
      }
    }
  }
  
  private fun hasOverlayPermission(): Boolean {
    val context = applicationContext ?: return false
    return Settings.canDrawOverlays(context)
  }
  
  /**
   * Returns true if the permission is already granted, or if either settings screen could be
   * opened. It does not wait for the user, so Dart must call hasOverlayPermission again later to
   * learn the outcome.
   */
  private fun requestOverlayPermission(): Boolean {
    val context = applicationContext ?: return false
    return try {
      if (hasOverlayPermission()) {
        return true // Already granted
      }
      
      // Try to open overlay permission settings directly
      val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
        // The package: URI asks the settings screen to open on this app's entry instead of the
        // full app list.
        data = Uri.parse("package:${context.packageName}")
      }
      if (startActivitySafe(intent)) {
        return true
      }

      // Fallback to app details settings
      val fallbackIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.parse("package:${context.packageName}")
      }
      startActivitySafe(fallbackIntent)
      
    } catch (e: Exception) {
      false
    }
  }

  private fun startActivitySafe(intent: Intent): Boolean {
    val context = applicationContext ?: return false
    // Starting an activity from the application context, which is not an Activity, requires
    // FLAG_ACTIVITY_NEW_TASK. This flag is added to the caller's Intent itself.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    val pm = context.packageManager
    // Checking for a handler first returns false instead of throwing ActivityNotFoundException
    // when no settings app handles the Intent.
    if (intent.resolveActivity(pm) == null) return false
    return try {
      context.startActivity(intent)
      true
    } catch (_: Exception) {
      false
    }
  }

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    // The sink is stored in the companion object, so there is one per process. A later onListen
    // from any plugin instance replaces it.
    recordingFloatingActionSink = events
  }

  override fun onCancel(arguments: Any?) {
    recordingFloatingActionSink = null
  }

  /**
   * Clears every handler, both shared sinks and the service's channel reference, then nulls the
   * context so that late calls fail softly.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    floatingWindowChannel.setMethodCallHandler(null)
    overlayPermissionChannel.setMethodCallHandler(null)
    FloatingWindowService.setMethodChannel(null)
    recordingFloatingActionsChannel.setStreamHandler(null)
    recordingFloatingActionSink = null
    translationPipActionsChannel.setStreamHandler(null)
    translationPipActionSink = null
    applicationContext = null
  }

  companion object {
    /**
     * Static so that services with no plugin reference can emit. A null value means no Dart
     * listener, and events are then dropped.
     */
    private var recordingFloatingActionSink: EventChannel.EventSink? = null
    private var translationPipActionSink: EventChannel.EventSink? = null
    /**
     * Flutter requires EventSink calls on the platform thread. Posting to the main looper lets
     * services emit from any thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun emitRecordingFloatingAction(action: String) {
      // The sink is read before posting, so an event already queued still reaches a sink that was
      // cancelled in between. Exceptions from that late call are swallowed.
      val sink = recordingFloatingActionSink ?: return
      mainHandler.post {
        try {
          sink.success(action)
        } catch (_: Exception) {
        }
      }
    }

    @JvmStatic
    fun emitTranslationPipAction(action: String) {
      val sink = translationPipActionSink ?: return
      mainHandler.post {
        try {
          sink.success(action)
        } catch (_: Exception) {
        }
      }
    }
  }
}
