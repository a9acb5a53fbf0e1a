/*
 * Bridges Android removable-storage detection and folder-access grants to Flutter over one method
 * channel and one event channel. Storage-volume callbacks, media broadcasts and USB broadcasts all
 * feed into emitMountedIfReady or scheduleEjected. Those two share dedupe and timer state on the
 * main-thread handler and push maps to the event sink. When a USB device appears before its volume
 * mounts, a self-reposting runnable polls until a mount or a timeout. requestAccess launches the
 * system folder picker and holds its Result until onActivityResult persists the chosen tree URI
 * and answers it.
 */
package com.peltelin.usb_storage

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

/**
 * Engine attachment must come before any channel call or broadcast, because it sets the context
 * and registers the receivers. Activity attachment is separate and is needed only by
 * requestAccess.
 */
class UsbStoragePlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler,
    ActivityAware, PluginRegistry.ActivityResultListener {

    companion object {
        private const val CHANNEL_METHODS = "com.peltelin.usb_storage/methods"
        private const val CHANNEL_EVENTS = "com.peltelin.usb_storage/events"
        /**
         * Checked in onActivityResult to tell the folder-picker result apart from results meant
         * for other listeners.
         */
        private const val REQUEST_OPEN_TREE = 0x5553 // 'US'

        /**
         * Polling timing: the first check runs 800 ms after the wait starts, then every 500 ms for
         * up to 60 checks. The last check therefore lands at 800 + 59 × 500 = 30,300 ms, just
         * before mount_timeout is sent.
         */
        private const val MOUNT_POLL_INITIAL_DELAY_MS = 800L
        private const val MOUNT_POLL_INTERVAL_MS = 500L
        private const val MOUNT_POLL_MAX_ATTEMPTS = 60
    }

    private val tag = "UsbStoragePlugin"
    /**
     * Every timer and every event delivery is posted through this main-looper handler, so the
     * debounce and polling fields below are touched from one thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private lateinit var context: Context
    private lateinit var methods: MethodChannel
    private lateinit var events: EventChannel
    /**
     * Null while no Dart listener is subscribed; events that reach the sink during that time are
     * dropped.
     */
    private var eventSink: EventChannel.EventSink? = null
    private var mediaReceiver: BroadcastReceiver? = null
    private var usbReceiver: BroadcastReceiver? = null
    private var volumeCallback: StorageManager.StorageVolumeCallback? = null

    private var activity: Activity? = null
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * Holds the Result of the one requestAccess in flight. While it is non-null, further requests
     * are rejected with BUSY until onActivityResult or a launch failure clears it.
     */
    private var pendingAccessResult: MethodChannel.Result? = null
    private var pendingAccessVolumeUuid: String? = null

    /** Last UUID/id we already emitted as mounted (dedupe). */
    private var lastMountedVolumeKey: String? = null
    /**
     * Ejected event still waiting out its 300 ms debounce; a confirmed mount or a newer removal
     * signal removes it from the handler.
     */
    private var pendingEjectRunnable: Runnable? = null
    private var waitMountRunnable: Runnable? = null
    /**
     * Set from the first attaching event until a mount, a timeout or an ejected event clears it,
     * so a restarted wait does not send a second initial attaching event.
     */
    private var isWaitingForMount = false

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext

        methods = MethodChannel(binding.binaryMessenger, CHANNEL_METHODS)
        methods.setMethodCallHandler(this)

        events = EventChannel(binding.binaryMessenger, CHANNEL_EVENTS)
        events.setStreamHandler(this)

        registerMediaReceiver()
        registerVolumeCallback()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Timers are cancelled first so no posted runnable fires into an engine whose receivers
        // and channels are already gone.
        cancelPendingWork()
        unregisterVolumeCallback()
        unregisterMediaReceiver()
        methods.setMethodCallHandler(null)
        events.setStreamHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // Reuses the full activity detach, but pendingAccessResult and pendingAccessVolumeUuid are
        // not cleared here, so a request started before the configuration change stays pending.
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        activity = null
    }

    // region EventChannel

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        // The sink is stored before the snapshot is emitted because emitEvent reads it only when
        // its posted runnable runs.
        eventSink = events
        // A new listener gets an immediate status snapshot, so it learns the current state without
        // waiting for the next broadcast.
        val volume = UsbStorageHelper.findMountedRemovableVolume(context)
        val status = mutableMapOf<String, Any?>(
            "type" to "status",
            "hasRemovableStorage" to (volume != null),
            "hasAccess" to UsbStorageHelper.hasAccess(context)
        )
        if (volume != null) {
            status.putAll(UsbStorageHelper.volumeInfo(context, volume))
        }
        emitEvent(status)
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    // endregion

    // region MethodChannel

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any exception thrown inside a branch, including the missing-fileUri check, becomes a
        // USB_STORAGE_ERROR reply carrying the exception message.
        try {
            when (call.method) {
                "listRemovableVolumes" -> {
                    result.success(UsbStorageHelper.listRemovableVolumes(context))
                }
                "hasRemovableStorage" -> {
                    result.success(UsbStorageHelper.hasRemovableStorage(context))
                }
                "hasAccess" -> {
                    val volumeUuid = call.argument<String>("volumeUuid")
                    result.success(UsbStorageHelper.hasAccess(context, volumeUuid))
                }
                "getRootUri" -> {
                    val volumeUuid = call.argument<String>("volumeUuid")
                    result.success(UsbStorageHelper.getRootUri(context, volumeUuid))
                }
                "requestAccess" -> requestAccess(result, call.argument("volumeUuid"))
                "releaseAccess" -> {
                    val volumeUuid = call.argument<String>("volumeUuid")
                    UsbStorageHelper.releaseAccess(context, volumeUuid)
                    // Access is re-queried after the release rather than assumed false, and the
                    // event is queued before the reply is sent.
                    emitEvent(
                        mapOf(
                            "type" to "access_changed",
                            "hasAccess" to UsbStorageHelper.hasAccess(context, volumeUuid),
                            "volumeUuid" to volumeUuid,
                        )
                    )
                    result.success(null)
                }
                "copyToCache" -> {
                    val fileUri = call.argument<String>("fileUri")
                        ?: throw IllegalArgumentException("fileUri is required")
                    val fileName = call.argument<String>("fileName")
                    val volumeUuid = call.argument<String>("volumeUuid")
                    result.success(UsbStorageHelper.copyToCache(context, fileUri, fileName, volumeUuid))
                }
                "listFiles" -> {
                    val directoryUri = call.argument<String>("directoryUri")
                    val volumeUuid = call.argument<String>("volumeUuid")
                    result.success(UsbStorageHelper.listFiles(context, directoryUri, volumeUuid))
                }
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            Log.e(tag, "method ${call.method} failed", e)
            result.error("USB_STORAGE_ERROR", e.message, null)
        }
    }

    private fun requestAccess(result: MethodChannel.Result, volumeUuid: String?) {
        val act = activity ?: run {
            result.error("NO_ACTIVITY", "Activity is not available", null)
            return
        }
        // Only one picker may be open because the answer travels back through the single
        // pendingAccessResult slot.
        if (pendingAccessResult != null) {
            result.error("BUSY", "Another requestAccess is in progress", null)
            return
        }

        // The volume must already be mounted before the picker is launched. USB_NOT_READY lets the
        // caller retry after a mounted event arrives.
        val volume = UsbStorageHelper.findVolumeByUuid(context, volumeUuid)
        if (volume == null) {
            result.error("USB_NOT_READY", "Removable USB volume is not mounted yet", null)
            return
        }

        // Pending state is set before launching so onActivityResult can find it. If the launch
        // throws, the state is cleared again so later calls are not rejected with BUSY.
        pendingAccessResult = result
        pendingAccessVolumeUuid = volumeUuid

        val intent = UsbStorageHelper.buildOpenDocumentTreeIntent(context, volumeUuid)

        try {
            act.startActivityForResult(intent, REQUEST_OPEN_TREE)
        } catch (e: Exception) {
            pendingAccessResult = null
            pendingAccessVolumeUuid = null
            result.error("PICKER_FAILED", e.message, null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returning false leaves results with other request codes to the other registered
        // listeners.
        if (requestCode != REQUEST_OPEN_TREE) return false

        // The pending slot is emptied before any branch runs, so every outcome below, including
        // the exception paths, frees it for the next requestAccess.
        val pending = pendingAccessResult
        val pendingVolume = pendingAccessVolumeUuid
        pendingAccessResult = null
        pendingAccessVolumeUuid = null

        // With nothing pending, the result is still claimed as handled, but nothing is answered.
        if (pending == null) {
            return true
        }

        // Cancelling the picker, or a result that carries no URI, answers null rather than an
        // error.
        if (resultCode != Activity.RESULT_OK || data?.data == null) {
            pending.success(null)
            return true
        }

        try {
            val treeUri = data.data!!
            UsbStorageHelper.persistTreeUri(context, treeUri, pendingVolume)
            // When the request named no volume, the event key is derived from the picked tree URI
            // instead.
            val volumeKey = pendingVolume ?: UsbStorageHelper.volumeKeyFromTreeUri(treeUri)
            emitEvent(
                mapOf(
                    "type" to "access_changed",
                    "hasAccess" to true,
                    "rootUri" to treeUri.toString(),
                    "volumeUuid" to volumeKey,
                )
            )
            pending.success(treeUri.toString())
        } catch (e: IllegalArgumentException) {
            Log.w(tag, "invalid tree uri (likely phone storage)", e)
            pending.error("NOT_USB_STORAGE", e.message, null)
        } catch (e: Exception) {
            Log.e(tag, "persist tree uri failed", e)
            pending.error("PERSIST_FAILED", e.message, null)
        }

        return true
    }

    // endregion

    // region Volume detection

    private fun registerVolumeCallback() {
        // StorageVolumeCallback exists only from API 30; older releases rely on the broadcasts
        // alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        if (volumeCallback != null) return

        val storageManager = context.getSystemService(StorageManager::class.java) ?: return

        val callback = object : StorageManager.StorageVolumeCallback() {
            override fun onStateChanged(volume: StorageVolume) {
                // Non-removable volumes are ignored. States not listed below, such as
                // MEDIA_CHECKING, produce no event.
                if (!volume.isRemovable) return
                when (volume.state) {
                    Environment.MEDIA_MOUNTED -> {
                        emitMountedIfReady(volume, "StorageVolumeCallback")
                    }
                    Environment.MEDIA_EJECTING,
                    Environment.MEDIA_UNMOUNTED,
                    Environment.MEDIA_REMOVED,
                    Environment.MEDIA_BAD_REMOVAL -> scheduleEjected("StorageVolumeCallback")
                }
            }
        }
        volumeCallback = callback

        // The main executor runs the callback on the same thread as the handler runnables, so the
        // shared fields need no locking.
        storageManager.registerStorageVolumeCallback(context.mainExecutor, callback)
    }

    private fun unregisterVolumeCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val callback = volumeCallback ?: return
        context.getSystemService(StorageManager::class.java)?.let { manager ->
            try {
                manager.unregisterStorageVolumeCallback(callback)
            } catch (_: Exception) {
            }
        }
        volumeCallback = null
    }

    private fun registerMediaReceiver() {
        // Both receivers are registered together, so one non-null field means registration has
        // already happened.
        if (mediaReceiver != null || usbReceiver != null) return

        mediaReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                val action = intent?.action ?: return
                when (action) {
                    Intent.ACTION_MEDIA_MOUNTED -> {
                        // A media broadcast can arrive before the helper sees a mounted removable
                        // volume; in that case the polling wait takes over.
                        val volume = UsbStorageHelper.findMountedRemovableVolume(context)
                        if (volume != null) {
                            emitMountedIfReady(volume, Intent.ACTION_MEDIA_MOUNTED)
                        } else {
                            startWaitingForRemovableMount(Intent.ACTION_MEDIA_MOUNTED)
                        }
                    }
                    Intent.ACTION_MEDIA_UNMOUNTED,
                    Intent.ACTION_MEDIA_REMOVED,
                    Intent.ACTION_MEDIA_EJECT -> scheduleEjected(action)
                }
            }
        }

        usbReceiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                val action = intent?.action ?: return
                when (action) {
                    UsbManager.ACTION_USB_DEVICE_ATTACHED -> onUsbDeviceAttached(action)
                    UsbManager.ACTION_USB_DEVICE_DETACHED -> scheduleEjected(action)
                }
            }
        }

        val mediaFilter = IntentFilter().apply {
            addAction(Intent.ACTION_MEDIA_MOUNTED)
            addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            addAction(Intent.ACTION_MEDIA_EJECT)
            addAction(Intent.ACTION_MEDIA_REMOVED)
            // Media broadcasts carry the mount point as a file URI. An IntentFilter with actions
            // but no data scheme does not match intents that carry data, so these broadcasts would
            // never arrive without this line.
            addDataScheme("file")
        }
        val usbFilter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }

        // The registerReceiver overload with an export flag is used from API 33; earlier releases
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mediaReceiver, mediaFilter, Context.RECEIVER_NOT_EXPORTED)
            context.registerReceiver(usbReceiver, usbFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(mediaReceiver, mediaFilter)
            context.registerReceiver(usbReceiver, usbFilter)
        }
    }

    private fun unregisterMediaReceiver() {
        // Each receiver is unregistered in its own try, so a failure on one does not skip the
        // other.
        mediaReceiver?.let {
            try {
                context.unregisterReceiver(it)
            } catch (_: Exception) {
            }
        }
        usbReceiver?.let {
            try {
                context.unregisterReceiver(it)
            } catch (_: Exception) {
            }
        }
        mediaReceiver = null
        usbReceiver = null
    }

    /**
     * USB host: flash drives often mount late with no MEDIA_MOUNTED yet — poll until ready.
     */
    private fun onUsbDeviceAttached(action: String) {
        val volume = UsbStorageHelper.findMountedRemovableVolume(context)
        if (volume != null) {
            emitMountedIfReady(volume, action)
            return
        }
        startWaitingForRemovableMount(action)
    }

    private fun startWaitingForRemovableMount(fromAction: String = "poll") {
        // A wait that is already running is left untouched, so repeated attach or media broadcasts
        // do not reset its attempt count.
        if (isWaitingForMount && waitMountRunnable != null) {
            return
        }

        if (!isWaitingForMount) {
            emitEvent(
                mapOf(
                    "type" to "attaching",
                    "action" to fromAction,
                    "hasRemovableStorage" to false,
                    "diskReady" to false,
                )
            )
        }

        // Any leftover runnable is removed before a new one is posted, so only one poll chain runs
        // at a time.
        waitMountRunnable?.let { mainHandler.removeCallbacks(it) }
        isWaitingForMount = true

        // The counter is captured by this runnable alone, so each new wait starts again from zero.
        var attempts = 0
        val runnable = object : Runnable {
            override fun run() {
                val volume = UsbStorageHelper.findMountedRemovableVolume(context)
                // On success the wait flags are cleared before emitting. emitMountedIfReady would
                // also clear them, but it returns early for duplicates and non-ready volumes.
                if (volume != null) {
                    waitMountRunnable = null
                    isWaitingForMount = false
                    emitMountedIfReady(volume, "wait_removable_mount")
                    return
                }
                attempts++
                if (attempts % 2 == 0) {
                    emitEvent(
                        mapOf(
                            "type" to "attaching",
                            "action" to "polling",
                            "hasRemovableStorage" to false,
                            "diskReady" to false,
                            "attempt" to attempts,
                        )
                    )
                }
                // After the 60th failed check, the chain stops reposting itself and reports
                // mount_timeout once.
                if (attempts < MOUNT_POLL_MAX_ATTEMPTS) {
                    mainHandler.postDelayed(this, MOUNT_POLL_INTERVAL_MS)
                } else {
                    waitMountRunnable = null
                    isWaitingForMount = false
                    Log.w(tag, "removable volume not mounted after polling")
                    emitEvent(
                        mapOf(
                            "type" to "mount_timeout",
                            "hasRemovableStorage" to false,
                            "diskReady" to false,
                        )
                    )
                }
            }
        }
        waitMountRunnable = runnable

        mainHandler.postDelayed(runnable, MOUNT_POLL_INITIAL_DELAY_MS)
    }

    /**
     * Single source of truth for "mounted" events — called from broadcasts, the volume callback and polling.
     */
    private fun emitMountedIfReady(volume: StorageVolume, action: String) {
        // Volumes that are not both mounted and removable are ignored here, even when the caller
        // already checked them.
        if (volume.state != Environment.MEDIA_MOUNTED || !volume.isRemovable) {
            return
        }
        // A confirmed mount supersedes any removal still waiting out the debounce.
        pendingEjectRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingEjectRunnable = null

        // The dedupe key is the volume UUID, or the helper's "id" field when the UUID is null. A
        // null key never matches, so such a volume is reported on every signal.
        val volumeKey = volume.uuid ?: UsbStorageHelper.volumeInfo(context, volume)["id"]?.toString()
        // Duplicate signals for one mount produce a single mounted event. For example,
        // MEDIA_MOUNTED followed by the volume callback for UUID X only logs a skip the second
        // time. The key resets only when an ejected event fires.
        if (volumeKey != null && volumeKey == lastMountedVolumeKey) {
            Log.d(tag, "skip duplicate mounted for $volumeKey ($action)")
            return
        }
        lastMountedVolumeKey = volumeKey

        // A confirmed mount ends any polling wait still in progress.
        waitMountRunnable?.let { mainHandler.removeCallbacks(it) }
        waitMountRunnable = null
        isWaitingForMount = false

        val payload = mutableMapOf<String, Any?>(
            "type" to "mounted",
            "action" to action,
            "hasRemovableStorage" to true,
            "diskReady" to true,
            "hasAccess" to UsbStorageHelper.hasAccess(context),
        )
        // Fields from the helper are merged last, so they overwrite any same-named key set above.
        payload.putAll(UsbStorageHelper.volumeInfo(context, volume))
        Log.i(tag, "emit mounted volume=$volumeKey via $action")
        emitEvent(payload)
    }

    /**
     * Removal signals are debounced by 300 ms. For example, MEDIA_EJECT, then MEDIA_UNMOUNTED,
     * then MEDIA_REMOVED in quick succession collapse into one ejected event carrying the last
     * action.
     */
    private fun scheduleEjected(action: String) {
        pendingEjectRunnable?.let { mainHandler.removeCallbacks(it) }
        val runnable = Runnable {
            pendingEjectRunnable = null
            // Clearing the key lets the next mount of the same drive be reported again.
            lastMountedVolumeKey = null
            isWaitingForMount = false
            waitMountRunnable?.let { mainHandler.removeCallbacks(it) }
            waitMountRunnable = null

            // hasRemovableStorage and hasAccess are re-queried when the event fires, so they
            // reflect whatever removable volume is still present after the debounce.
            emitEvent(
                mapOf(
                    "type" to "ejected",
                    "action" to action,
                    "hasRemovableStorage" to UsbStorageHelper.hasRemovableStorage(context),
                    "diskReady" to false,
                    "hasAccess" to UsbStorageHelper.hasAccess(context),
                )
            )
        }
        pendingEjectRunnable = runnable
        mainHandler.postDelayed(runnable, 300)
    }

    private fun cancelPendingWork() {
        // Called on engine detach so no posted wait or eject runnable fires after the plugin is
        // torn down.
        waitMountRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingEjectRunnable?.let { mainHandler.removeCallbacks(it) }
        waitMountRunnable = null
        pendingEjectRunnable = null
        isWaitingForMount = false
    }

    private fun emitEvent(event: Map<String, Any?>) {
        // Delivery is deferred to the main looper, and the sink is read at that moment. Events
        // queued before onCancel but run after it are therefore dropped.
        mainHandler.post {
            eventSink?.success(event)
        }
    }

    // endregion
}
