/*
 * Hosts the Flutter UI and connects Android intents and system services to it over method
 * channels. Launch and new intents are sorted into file, deep-link and meeting-wake slots, which
 * are drained after engine setup. An audio URI is copied into app storage on a worker thread; its
 * path, a parsed deep link or a wake signal is then sent to Dart on the deeplink channel, retrying
 * while the engine or the Dart handler is missing. Inbound channels copy bundled assets, forward
 * privacy consent, set alarms and read or write the system calendar, doing slow work on threads
 * and replying on the main looper. Checks on Build fields pick renderer flags before the engine
 * starts.
 */
package com.alretro.linglink

import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.OpenableColumns
import android.util.Log
import androidx.core.view.WindowCompat
import io.flutter.FlutterInjector
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.util.TimeZone

/**
 * Extends FlutterActivity, so the engine, its flutterEngine getter and the getFlutterShellArgs and
 * configureFlutterEngine hooks come from the base class; every field below lives for one activity
 * instance.
 */
class MainActivity: FlutterActivity() {
    private val TAG = "MainActivity"
    /**
     * Read both as a presence flag and as a value: onCreate and onNewIntent stash any intent that
     * has it, while deliverOrQueueIntent treats only the value in NAVIGATE_TO_MEETING_RECORD as
     * the meeting-wake trigger.
     */
    private val EXTRA_NAVIGATE_TO = "com.saitong.voitrans.extra.NAVIGATE_TO"
    /**
     * Boolean extra handled exactly like NAVIGATE_TO = meetingRecord; deliverOrQueueIntent strips
     * both extras once it has acted on them.
     */
    private val EXTRA_BLE_WAKE_MEETING = "com.saitong.voitrans.extra.BLE_WAKE_MEETING"
    private val NAVIGATE_TO_MEETING_RECORD = "meetingRecord"
    private val ROUTE_MEETING_RECORD = "/meeting/record"

    // 存储待处理的意图
    private var pendingShareIntent: Intent? = null
    private var pendingDeepLink: Intent? = null
    private var pendingNavigationIntent: Intent? = null
    /**
     * Engine handed to configureFlutterEngine; the privacy channel prefers it and falls back to
     * the engine its handler was registered with.
     */
    private var attachedFlutterEngine: FlutterEngine? = null
    /**
     * Last deep-link URL waiting for Dart, cleared only when handleDeepLink succeeds, so each
     * retry re-reads it and a newer link replaces one not yet accepted.
     */
    private var pendingDeepLinkUrl: String? = null
    /**
     * Copied audio path waiting for Dart, with the same lifetime as pendingDeepLinkUrl: cleared
     * only on a successful handleSharedFile reply.
     */
    private var pendingSharedFilePath: String? = null
    /**
     * Pause between delivery attempts; with MAX_DELIVERY_RETRIES = 12 a payload gets a first try
     * plus 12 retries, the last about 12 × 300 = 3600 ms after the first.
     */
    private val DELIVERY_RETRY_DELAY_MS = 300L
    private val MAX_DELIVERY_RETRIES = 12

    /**
     * Outbound channel: native code calls handleSharedFile, handleDeepLink and openBleWakeMeeting
     * on it, and no handler is set on it here.
     */
    private val DEEPLINK_CHANNEL = "com.alretro.linglink/deeplink"
    /**
     * Inbound channel answering only onPrivacyAccepted.
     */
    private val PRIVACY_SDK_CHANNEL = "com.alretro.linglink/privacy_sdk"
    /**
     * Inbound channel answering only copyAssetFile.
     */
    private val ASSET_CHANNEL = "com.saitong.voitrans/asset_manager"
    /**
     * Inbound channel for setAlarm, addCalendarEvent and queryCalendarEvents.
     */
    private val SYSTEM_REMINDER_CHANNEL = "com.alretro.linglink/system_reminder"

    /**
     * Sorts the launch intent into pending slots without delivering anything; delivery happens in
     * the delayed drain that configureFlutterEngine posts. super.onCreate runs the engine setup
     * that posts that drain, and its 1000 ms delay means the slots filled after super returns are
     * already set when it reads them. SEND and SEND_MULTIPLE always count as files; a VIEW with
     * data counts as a file only when isLikelyAudio agrees, otherwise as a deep link.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // 允许布局延伸至系统栏区域，配合透明状态栏显示全沉浸式效果
        WindowCompat.setDecorFitsSystemWindows(window, false)

        Log.d(TAG, "🚀 MainActivity onCreate 开始")
        
        // 先调用super，确保FlutterEngine已初始化
        super.onCreate(savedInstanceState)
        
        // 打印调试信息
        intent?.let {
            Log.d(TAG, "Intent action: ${it.action}")
            Log.d(TAG, "Intent data: ${it.data}")
            Log.d(TAG, "Intent extras: ${it.extras}")
        }
        
        // 保存待处理的意图，等待FlutterEngine准备好
        intent?.let { launchIntent ->
            if (launchIntent.action == Intent.ACTION_SEND || launchIntent.action == Intent.ACTION_SEND_MULTIPLE) {
                // 保存分享意图，等待FlutterEngine准备好
                pendingShareIntent = launchIntent
                Log.d(TAG, "📎 暂存分享文件意图，等待Flutter引擎准备完成")
            } else if (launchIntent.action == Intent.ACTION_VIEW && launchIntent.data != null) {
                val launchUri = launchIntent.data
                // isLikelyAudio accepts every content: or file: URI, so any local VIEW lands in
                // the file slot; extractAudioPathFromIntent later decides whether it can really be
                // copied.
                if (launchUri != null && isLikelyAudio(launchIntent, launchUri)) {
                    pendingShareIntent = launchIntent
                    Log.d(TAG, "📎 暂存打开文件意图，等待Flutter引擎准备完成")
                } else {
                    pendingDeepLink = launchIntent
                    Log.d(TAG, "🔗 暂存深链接，等待Flutter引擎准备完成")
                }
            }
        }

        // Checked apart from the action, so one intent can sit in both a file or deep-link slot
        // and the navigation slot; the wake branch of deliverOrQueueIntent clears
        // pendingNavigationIntent, so the drain then skips the second pass.
        if (intent?.hasExtra(EXTRA_NAVIGATE_TO) == true) {
            pendingNavigationIntent = intent
            Log.d(TAG, "🧭 暂存导航意图，等待Flutter引擎准备完成")
        } else if (intent?.getBooleanExtra(EXTRA_BLE_WAKE_MEETING, false) == true) {
            pendingNavigationIntent = intent
            Log.d(TAG, "🧭 暂存导航意图，等待Flutter引擎准备完成")
        }

        // 设置系统日志抑制（通过限制日志级别）
        suppressSystemLogs()
        
        Log.d(TAG, "✅ MainActivity onCreate 完成")
    }

    /**
     * Runs when the activity already exists. setIntent makes getIntent return this intent, so the
     * extra stripping in deliverOrQueueIntent also applies to it, and the intent is delivered at
     * once rather than through the drain. deliverOrQueueIntent classifies the action itself, so
     * SEND_MULTIPLE is still treated as a file there.
     */
    override fun onNewIntent(intent: Intent) {
        Log.d(TAG, "🔗 onNewIntent 被调用")
        super.onNewIntent(intent)
        
        // 更新当前意图
        setIntent(intent)
        
        // 打印新意图信息
        Log.d(TAG, "New Intent action: ${intent.action}")
        Log.d(TAG, "New Intent data: ${intent.data}")
        Log.d(TAG, "New Intent extras: ${intent.extras}")
        
        // 保存待处理的意图
        if (intent.action == Intent.ACTION_SEND) {
            // 保存分享意图，等待处理
            pendingShareIntent = intent
            Log.d(TAG, "📎 暂存分享文件意图，等待Flutter引擎准备完成")
        } else if (intent.action == Intent.ACTION_VIEW && intent.data != null) {
            val intentUri = intent.data
            if (intentUri != null && isLikelyAudio(intent, intentUri)) {
                pendingShareIntent = intent
                Log.d(TAG, "📎 暂存打开文件意图，等待Flutter引擎准备完成")
            } else {
                pendingDeepLink = intent
                Log.d(TAG, "🔗 暂存深链接，等待Flutter引擎准备完成")
            }
        }

        if (intent.hasExtra(EXTRA_NAVIGATE_TO) == true) {
            pendingNavigationIntent = intent
            Log.d(TAG, "🧭 暂存导航意图，等待Flutter引擎准备完成")
        } else if (intent.getBooleanExtra(EXTRA_BLE_WAKE_MEETING, false)) {
            pendingNavigationIntent = intent
            Log.d(TAG, "🧭 暂存导航意图，等待Flutter引擎准备完成")
        }

        // Each delivery path retries on its own when the engine or the Dart handler isn't ready
        // yet.
        deliverOrQueueIntent(intent)
    }

    /**
     * FlutterActivity reads these arguments before the engine starts, so the renderer flag only
     * takes effect when added here.
     */
    override fun getFlutterShellArgs(): FlutterShellArgs {
        val args = super.getFlutterShellArgs()
        if (shouldDisableImpeller()) {
            args.add("--enable-impeller=false")
            Log.d(TAG, "Disable Impeller on ${Build.MANUFACTURER}/${Build.BRAND} hw=${Build.HARDWARE} board=${Build.BOARD}")
        }
        return args
    }

    private fun shouldDisableImpeller(): Boolean {
        // Either check is enough; both read only static Build fields, so the answer is fixed for
        // the process.
        return isHuaweiOrHonor() || isMediaTekDevice()
    }

    private fun isHuaweiOrHonor(): Boolean {
        // Null Build values become empty strings, so contains returns false instead of throwing.
        val manufacturer = Build.MANUFACTURER?.lowercase().orEmpty()
        val brand = Build.BRAND?.lowercase().orEmpty()
        return manufacturer.contains("huawei") ||
            manufacturer.contains("honor") ||
            brand.contains("huawei") ||
            brand.contains("honor") ||
            brand.contains("华为") ||
            brand.contains("荣耀")
    }

    private fun isMediaTekDevice(): Boolean {
        // Joins seven Build fields into one lowercase string, so a substring match in any of them
        // counts; a null field appears as the text null.
        val signal = listOf(
            Build.HARDWARE,
            Build.BOARD,
            Build.MANUFACTURER,
            Build.BRAND,
            Build.PRODUCT,
            Build.DEVICE,
            Build.MODEL,
        )
            .joinToString(" ")
            .lowercase()
        if (signal.contains("mt67") ||
            signal.contains("mt68") ||
            signal.contains("mt81") ||
            signal.contains("mt83") ||
            signal.contains("mt87") ||
            signal.contains("mt88") ||
            signal.contains("mediatek") ||
            signal.contains("mts")
        ) {
            return true
        }
        // Exact match, not substring, on the lowercased manufacturer or brand; a null value
        // becomes an empty string, which is in neither set.
        return setOf("tcl", "tecno", "infinix", "itel", "umidigi").contains(Build.MANUFACTURER?.lowercase() ?: "") ||
            setOf("tcl", "tecno", "infinix", "itel", "umidigi").contains(Build.BRAND?.lowercase() ?: "")
    }
    /**
     * Registers the native channels after super has registered the plugins, then posts the drain
     * of the pending slots one second later. Channel handlers run on the main thread, so file and
     * calendar work moves to a new thread, and its reply is posted back to the main looper, where
     * Flutter expects replies.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        Log.d(TAG, "🔧 configureFlutterEngine 开始")
        attachedFlutterEngine = flutterEngine
        
        // 先调用super，让FlutterEngine注册所有插件
        super.configureFlutterEngine(flutterEngine)
        
        // 注册资源拷贝通道（将 Flutter asset 复制到指定路径）
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, ASSET_CHANNEL)
            .setMethodCallHandler { call, result ->
                if (call.method == "copyAssetFile") {
                    // A missing argument is answered at once with INVALID_ARGS, before any thread
                    // is started.
                    val assetPath = call.argument<String>("assetPath")
                    val targetPath = call.argument<String>("targetPath")
                    if (assetPath == null || targetPath == null) {
                        result.error("INVALID_ARGS", "assetPath or targetPath is null", null)
                        return@setMethodCallHandler
                    }
                    Thread {
                        try {
                            val assets = this.context.assets
                            // The Dart-side asset path is not the APK asset name; the loader's
                            // lookup key maps it to the name AssetManager can open.
                            val assetLookupKey =
                                FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(assetPath)
                            assets.open(assetLookupKey).use { input ->
                                val target = File(targetPath)
                                // Creates missing parent folders; FileOutputStream then creates or
                                // truncates the target, so an existing file is overwritten.
                                target.parentFile?.mkdirs()
                                FileOutputStream(target).use { output ->
                                    val buffer = ByteArray(1024 * 1024)
                                    var len: Int
                                    // read returns -1 at end of stream; the loop copies in chunks
                                    // of up to the 1 MiB buffer.
                                    while (input.read(buffer).also { len = it } > 0) {
                                        output.write(buffer, 0, len)
                                    }
                                    output.flush()
                                }
                            }
                            // The reply is posted to the main looper because a method-channel
                            // result must be sent from the platform thread, not from this worker.
                            Handler(Looper.getMainLooper()).post {
                                result.success(true)
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "❌ Copy asset failed: ${e.message}", e)
                            Handler(Looper.getMainLooper()).post {
                                result.error("COPY_FAILED", e.message, null)
                            }
                        }
                    }.start()
                } else {
                    result.notImplemented()
                }
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PRIVACY_SDK_CHANNEL)
            .setMethodCallHandler { call, result ->
                if (call.method == "onPrivacyAccepted") {
                    try {
                        // Runs synchronously on the main thread; any exception it throws reaches
                        // Dart as PRIVACY_SDK_FAILED.
                        FacebookSdkBootstrap.onPrivacyAccepted(
                            applicationContext,
                            attachedFlutterEngine ?: flutterEngine,
                        )
                        result.success(true)
                    } catch (e: Exception) {
                        Log.e(TAG, "onPrivacyAccepted failed", e)
                        result.error("PRIVACY_SDK_FAILED", e.message, null)
                    }
                } else {
                    result.notImplemented()
                }
            }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, SYSTEM_REMINDER_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "setAlarm" -> {
                        try {
                            // A missing hour or minute defaults to 0, so a call without arguments
                            // asks for a 00:00 alarm; the values are passed on unchecked.
                            val hour = call.argument<Int>("hour") ?: 0
                            val minute = call.argument<Int>("minute") ?: 0
                            val message = call.argument<String>("message") ?: ""
                            val intent = Intent(AlarmClock.ACTION_SET_ALARM).apply {
                                putExtra(AlarmClock.EXTRA_HOUR, hour)
                                putExtra(AlarmClock.EXTRA_MINUTES, minute)
                                putExtra(AlarmClock.EXTRA_MESSAGE, message)
                                // With EXTRA_SKIP_UI false the clock app shows its own screen
                                // rather than setting the alarm silently.
                                putExtra(AlarmClock.EXTRA_SKIP_UI, false)
                                putExtra(AlarmClock.EXTRA_VIBRATE, true)
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            // Throws, for example ActivityNotFoundException, when no app handles
                            // ACTION_SET_ALARM, which ends in SET_ALARM_FAILED; success only means
                            // the clock app was launched.
                            startActivity(intent)
                            result.success(true)
                        } catch (e: Exception) {
                            Log.e(TAG, "setAlarm failed", e)
                            result.error("SET_ALARM_FAILED", e.message, null)
                        }
                    }
                    "addCalendarEvent" -> {
                        Thread {
                            try {
                                val title = call.argument<String>("title") ?: ""
                                val description = call.argument<String>("description") ?: ""
                                // Read as Number because the codec sends small integers as Int and
                                // larger ones as Long; a missing start becomes 0 and a missing end
                                // equals the start.
                                val startMs = call.argument<Number>("startMs")?.toLong() ?: 0L
                                val endMs = call.argument<Number>("endMs")?.toLong() ?: startMs
                                val allDay = call.argument<Boolean>("allDay") ?: false
                                // Returns false when no writable calendar exists or the insert
                                // yields nothing; a missing calendar permission throws instead and
                                // is reported from the catch below.
                                val success = insertCalendarEventSilently(
                                    title = title,
                                    description = description,
                                    startMs = startMs,
                                    endMs = endMs,
                                    allDay = allDay,
                                )
                                // Both outcomes are replied on the main looper; false maps to
                                // ADD_CALENDAR_FAILED with a fixed message, while an exception
                                // uses the same code with its own message.
                                Handler(Looper.getMainLooper()).post {
                                    if (success) {
                                        result.success(true)
                                    } else {
                                        result.error("ADD_CALENDAR_FAILED", "无法写入系统日历（可能未授权或无可用日历）", null)
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "addCalendarEvent failed", e)
                                Handler(Looper.getMainLooper()).post {
                                    result.error("ADD_CALENDAR_FAILED", e.message, null)
                                }
                            }
                        }.start()
                    }
                    "queryCalendarEvents" -> {
                        Thread {
                            try {
                                val windowStartMs = call.argument<Number>("startMs")?.toLong() ?: 0L
                                val windowEndMs = call.argument<Number>("endMs")?.toLong() ?: windowStartMs
                                // maxResults is clamped to 1..40 before the query: 0 becomes 1,
                                // 100 becomes 40, and a missing value means 20. A missing endMs
                                // equals startMs, which yields an empty list.
                                val maxResults = call.argument<Number>("maxResults")?.toInt() ?: 20
                                val events = queryCalendarEventsSilently(
                                    startMs = windowStartMs,
                                    endMs = windowEndMs,
                                    maxResults = maxResults.coerceIn(1, 40),
                                )
                                Handler(Looper.getMainLooper()).post {
                                    // Each event is a map of strings, longs and a boolean, all
                                    // types the standard codec can carry to Dart.
                                    result.success(events)
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "queryCalendarEvents failed", e)
                                Handler(Looper.getMainLooper()).post {
                                    result.error("QUERY_CALENDAR_FAILED", e.message, null)
                                }
                            }
                        }.start()
                    }
                    else -> result.notImplemented()
                }
            }
        Log.d(TAG, "📦 Flutter 插件由 super.configureFlutterEngine 注册")
        

        try {
            // Built with this activity and bound to the same messenger; a failure is only logged,
            // so the intent drain below is still posted.
            val doubaoManager = DoubaoManager(this)
            val messenger = flutterEngine.dartExecutor.binaryMessenger
            doubaoManager.setupChannel(messenger)
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to setup DoubaoManager", e)
        }
        
        // 延迟处理暂存的意图
        Handler(Looper.getMainLooper()).postDelayed({
            // 处理暂存的意图
            pendingShareIntent?.let { shareIntent ->
                Log.d(TAG, "📎 处理待处理的分享/打开文件意图")
                // The drain runs file, then deep link, then navigation; each slot is cleared right
                // after the hand-off, whether or not the asynchronous delivery later succeeds.
                deliverOrQueueIntent(shareIntent)
                pendingShareIntent = null
            }
            
            pendingDeepLink?.let { deepLinkIntent ->
                Log.d(TAG, "🔗 处理待处理的深链接")
                deliverOrQueueIntent(deepLinkIntent)
                pendingDeepLink = null
            }

            // Skipped when an earlier step already handled a wake intent, because that path sets
            // pendingNavigationIntent to null.
            pendingNavigationIntent?.let { navIntent ->
                Log.d(TAG, "🧭 处理待处理的导航意图")
                deliverOrQueueIntent(navIntent)
                pendingNavigationIntent = null
            }
        }, 1000)
        
        Log.d(TAG, "✅ configureFlutterEngine 完成")
    }
    
    /**
     * Routes one intent, ignoring null. The meeting-wake signal takes precedence over any file or
     * link the same intent carries; file-like intents are then copied off the main thread, and
     * everything else is tried as a deep link.
     */
    private fun deliverOrQueueIntent(intent: Intent?) {
        if (intent == null) return
        
        val navigateTo = intent.getStringExtra(EXTRA_NAVIGATE_TO)
        val wakeMeeting = intent.getBooleanExtra(EXTRA_BLE_WAKE_MEETING, false)
        // Triggered by the boolean extra or by NAVIGATE_TO equal to meetingRecord; any other
        // NAVIGATE_TO value falls through to the file and deep-link checks.
        if (wakeMeeting || navigateTo == NAVIGATE_TO_MEETING_RECORD) {
            // Strips the extras from this intent and from the activity's current intent, so
            // handing the same object over again, as the drain can, doesn't open the meeting a
            // second time; exceptions from getIntent are swallowed.
            intent.removeExtra(EXTRA_BLE_WAKE_MEETING)
            intent.removeExtra(EXTRA_NAVIGATE_TO)
            try {
                getIntent()?.removeExtra(EXTRA_BLE_WAKE_MEETING)
                getIntent()?.removeExtra(EXTRA_NAVIGATE_TO)
            } catch (_: Exception) {}
            pendingNavigationIntent = null
            notifyFlutterOpenBleWakeMeeting()
            return
        }
        
        // 处理分享文件
        if (intent.action == Intent.ACTION_SEND ||
            intent.action == Intent.ACTION_SEND_MULTIPLE ||
            (intent.action == Intent.ACTION_VIEW && intent.data?.let { isLikelyAudio(intent, it) } == true)) {
            // The copy runs on a worker thread. If no audio file can be copied, or copying
            // throws, a VIEW intent with data falls through to deep-link handling on the main
            // looper. A VIEW of anything else is handled as a deep link at once, below.
            Thread {
                // Any exception is turned into null, so the main-looper step below only has to
                // tell a copied path from no path.
                val filePath = try {
                    extractAudioPathFromIntent(intent)
                } catch (e: Exception) {
                    Log.e(TAG, "❌ 处理分享/打开文件失败", e)
                    null
                }
                Handler(Looper.getMainLooper()).post {
                    if (filePath != null) {
                        // Stored in the field first, so retries and the success callback work on
                        // the newest path.
                        pendingSharedFilePath = filePath
                        deliverPendingSharedFile()
                    } else {
                        deliverDeepLinkIntent(intent)
                    }
                }
            }.start()
            return
        }

        deliverDeepLinkIntent(intent)
    }

    /**
     * Only VIEW intents with data count; the whole URI string replaces any earlier link not yet
     * accepted, and delivery starts at attempt 0.
     */
    private fun deliverDeepLinkIntent(intent: Intent) {
        // 处理深链接
        if (intent.action == Intent.ACTION_VIEW && intent.data != null) {
            val data: Uri? = intent.data
            Log.d(TAG, "🔗 处理深链接: $data")
            pendingDeepLinkUrl = data.toString()
            deliverPendingDeepLink()
            return
        }

        Log.d(TAG, "🔗 Intent 不是深链接或数据为空")
    }

    /**
     * Sends openBleWakeMeeting with fromBleWake = true. Retries every 300 ms while the engine has
     * no messenger or Dart answers notImplemented, up to attempt 12; a Dart error is only logged
     * and not retried. Nothing is stored, so each call carries its own attempt count.
     */
    private fun notifyFlutterOpenBleWakeMeeting(attempt: Int = 0) {
        val engine = getEngineForMessaging()
        val messenger = engine?.dartExecutor?.binaryMessenger
        if (messenger == null) {
            if (attempt < MAX_DELIVERY_RETRIES) {
                Handler(Looper.getMainLooper()).postDelayed(
                    { notifyFlutterOpenBleWakeMeeting(attempt + 1) },
                    DELIVERY_RETRY_DELAY_MS,
                )
            } else {
                Log.w(TAG, "❌ FlutterEngine 未就绪，放弃 openBleWakeMeeting")
            }
            return
        }
        MethodChannel(messenger, DEEPLINK_CHANNEL).invokeMethod(
            "openBleWakeMeeting",
            mapOf("fromBleWake" to true),
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    Log.d(TAG, "✅ openBleWakeMeeting delivered")
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    Log.e(TAG, "❌ openBleWakeMeeting error: $errorCode $errorMessage")
                }

                override fun notImplemented() {
                    if (attempt < MAX_DELIVERY_RETRIES) {
                        Handler(Looper.getMainLooper()).postDelayed(
                            { notifyFlutterOpenBleWakeMeeting(attempt + 1) },
                            DELIVERY_RETRY_DELAY_MS,
                        )
                    } else {
                        Log.w(TAG, "❌ Flutter 未处理 openBleWakeMeeting")
                    }
                }
            },
        )
    }

    /**
     * Returns the engine from FlutterActivity's getter, which is null while no engine is attached.
     */
    private fun getEngineForMessaging(): FlutterEngine? {
        return flutterEngine
    }

    /**
     * Sends pendingSharedFilePath as handleSharedFile. A null field ends the attempt, which also
     * stops a queued retry once a success has cleared it. A missing messenger or notImplemented
     * schedules attempt + 1 after 300 ms until attempt 12; an error reply keeps the path but stops
     * retrying.
     */
    private fun deliverPendingSharedFile(attempt: Int = 0) {
        val filePath = pendingSharedFilePath ?: return
        val engine = getEngineForMessaging()
        val messenger = engine?.dartExecutor?.binaryMessenger
        if (messenger == null) {
            if (attempt < MAX_DELIVERY_RETRIES) {
                Handler(Looper.getMainLooper()).postDelayed(
                    { deliverPendingSharedFile(attempt + 1) },
                    DELIVERY_RETRY_DELAY_MS,
                )
            } else {
                Log.w(TAG, "❌ FlutterEngine 未就绪，放弃发送分享文件：$filePath")
            }
            return
        }

        MethodChannel(messenger, DEEPLINK_CHANNEL).invokeMethod(
            "handleSharedFile",
            mapOf("filePath" to filePath),
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    // Flutter 已接收并处理，清除待发送 filePath
                    pendingSharedFilePath = null
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    Log.e(TAG, "❌ Flutter 处理分享文件返回错误：$errorCode, $errorMessage")
                }

                override fun notImplemented() {
                    if (attempt < MAX_DELIVERY_RETRIES) {
                        Handler(Looper.getMainLooper()).postDelayed(
                            { deliverPendingSharedFile(attempt + 1) },
                            DELIVERY_RETRY_DELAY_MS,
                        )
                    } else {
                        Log.w(TAG, "❌ Flutter 未注册分享处理器，放弃发送分享文件：$filePath")
                    }
                }
            },
        )
    }
    
    /**
     * Uses the same retry scheme as deliverPendingSharedFile, but for pendingDeepLinkUrl; the URL
     * goes out as the parsed map from buildUrlArguments rather than as a bare string.
     */
    private fun deliverPendingDeepLink(attempt: Int = 0) {
        val url = pendingDeepLinkUrl ?: return
        val engine = getEngineForMessaging()
        val messenger = engine?.dartExecutor?.binaryMessenger
        if (messenger == null) {
            if (attempt < MAX_DELIVERY_RETRIES) {
                Handler(Looper.getMainLooper()).postDelayed(
                    { deliverPendingDeepLink(attempt + 1) },
                    DELIVERY_RETRY_DELAY_MS,
                )
            } else {
                Log.w(TAG, "❌ FlutterEngine 未就绪，放弃发送深链接：$url")
            }
            return
        }

        MethodChannel(messenger, DEEPLINK_CHANNEL).invokeMethod(
            "handleDeepLink",
            buildUrlArguments(url),
            object : MethodChannel.Result {
                override fun success(result: Any?) {
                    // Flutter 已接收并处理，清除待发送 URL
                    pendingDeepLinkUrl = null
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    Log.e(TAG, "❌ Flutter 处理深链接返回错误：$errorCode, $errorMessage")
                }

                override fun notImplemented() {
                    if (attempt < MAX_DELIVERY_RETRIES) {
                        // Flutter 端尚未注册处理器时延迟重试
                        Handler(Looper.getMainLooper()).postDelayed(
                            { deliverPendingDeepLink(attempt + 1) },
                            DELIVERY_RETRY_DELAY_MS,
                        )
                    } else {
                        Log.w(TAG, "❌ Flutter 未注册深链接处理器，放弃发送深链接：$url")
                    }
                }
            },
        )
    }

    /**
     * 从 Intent 中提取音频文件：
     * - 处理 ACTION_SEND / ACTION_SEND_MULTIPLE 中的 EXTRA_STREAM
     * - 处理 ACTION_VIEW
     * 返回复制到应用内部目录后的绝对路径，失败返回 null。
     */
    private fun extractAudioPathFromIntent(intent: Intent): String? {
        val uri: Uri? = when (intent.action) {
            Intent.ACTION_SEND -> {
                // The typed getParcelableExtra overloads exist only from API 33, so the untyped
                // calls are used and their deprecation warning suppressed.
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                    ?: intent.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                @Suppress("DEPRECATION")
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.firstOrNull()
                    ?: intent.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
            }
            Intent.ACTION_VIEW -> intent.data
            else -> null
        }

        if (uri == null || !isLikelyAudio(intent, uri)) return null
        // Only file: URIs are checked here; a content: URI is copied through the resolver wherever
        // its provider stores the data.
        if ("file".equals(uri.scheme, ignoreCase = true) && isInAppPrivateStorage(uri)) return null
        return copyUriToCache(uri)
    }

    /**
     * Canonical paths resolve .. and symlinks before comparing, and the separator suffix keeps a
     * sibling with the same prefix out: with data dir /data/user/0/com.a,
     * /data/user/0/com.ab/x.mp3 is outside and /data/user/0/com.a/files/x.mp3 is inside. A URI
     * without a path counts as private and so is refused.
     */
    private fun isInAppPrivateStorage(uri: Uri): Boolean {
        val path = uri.path ?: return true
        val target = File(path).canonicalPath
        val dirs = mutableListOf<String?>(applicationInfo.dataDir)
        // The device-protected data dir exists from API 24 (N), so it is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) dirs += applicationInfo.deviceProtectedDataDir
        return dirs.filterNotNull().any { dir ->
            val base = File(dir).canonicalPath
            target == base || target.startsWith(base + File.separator)
        }
    }

    private fun isLikelyAudio(intent: Intent, uri: Uri): Boolean {
        val mime = intent.type ?: ""
        if (mime.startsWith("audio/")) return true
        val scheme = uri.scheme ?: ""
        return when (scheme) {
            "content", "file" -> true
            else -> {
                // 兜底：常见音频文件后缀
                val s = uri.toString().lowercase()
                s.endsWith(".wav") || s.endsWith(".mp3") || s.endsWith(".m4a") || s.endsWith(".aac")
            }
        }
    }

    /**
     * Copies the URI's bytes to filesDir/shared_audio/audio_<millis>.<ext> and returns the
     * absolute path. It returns null when nothing could be opened, nothing was written or any step
     * throws; an empty output file is deleted.
     */
    private fun copyUriToCache(uri: Uri): String? {
        return try {
            val resolver = applicationContext.contentResolver
            // 尝试推断扩展名
            var displayName: String = "shared_audio"
            // DISPLAY_NAME is used only to pick an extension; when the query gives no cursor, row
            // or column, the name stays shared_audio.
            resolver.query(uri, null, null, null, null)?.use { cursor ->
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (nameIndex >= 0 && cursor.moveToFirst()) {
                    cursor.getString(nameIndex)?.let { displayName = it }
                }
            }
            // The four known extensions are lowercased; any other name keeps the text after its
            // last dot, and a name with no dot gives audio: clip.MP3 gives mp3, take.ogg gives
            // ogg, shared_audio gives audio.
            val ext = when {
                displayName.endsWith(".wav", true) -> "wav"
                displayName.endsWith(".mp3", true) -> "mp3"
                displayName.endsWith(".m4a", true) -> "m4a"
                displayName.endsWith(".aac", true) -> "aac"
                else -> displayName.substringAfterLast('.', "audio")
            }

            val outDir = File(applicationContext.filesDir, "shared_audio")
            if (!outDir.exists()) outDir.mkdirs()
            // The file name comes from the current time, not from the source name.
            val outFile = File(outDir, "audio_${System.currentTimeMillis()}.$ext")

            // ContentResolver opens content:, file: and android.resource: URIs; other schemes
            // throw, and the catch below turns that into null.
            resolver.openInputStream(uri)?.use { input ->
                FileOutputStream(outFile).use { output ->
                    val buffer = ByteArray(8 * 1024)
                    var len: Int
                    while (input.read(buffer).also { len = it } > 0) {
                        output.write(buffer, 0, len)
                    }
                }
            } ?: run {
                // The return null leaves copyUriToCache itself, not just the run block.
                outFile.delete()
                return null
            }

            // A zero-length copy counts as a failure and is removed.
            if (outFile.exists() && outFile.length() > 0) outFile.absolutePath else {
                outFile.delete()
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "复制分享文件到缓存失败: ${e.message}", e)
            null
        }
    }

    private fun pushRouteToFlutter(route: String) {
        try {
            val engine = flutterEngine
            if (engine == null) {
                Log.w(TAG, "❌ FlutterEngine 为空，无法 pushRoute")
                return
            }
            Handler(Looper.getMainLooper()).post {
                try {
                    engine.navigationChannel.pushRoute(route)
                } catch (e: Exception) {
                    Log.e(TAG, "❌ pushRoute 失败", e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ pushRouteToFlutter 出错", e)
        }
    }
    
    private fun buildUrlArguments(urlString: String): Map<String, Any?> {
        return try {
            val uri = Uri.parse(urlString)
            val queryMap = uri.queryParameterNames.associateWith { key ->
                uri.getQueryParameter(key)
            }
            mapOf(
                "url" to urlString,
                "scheme" to uri.scheme,
                "host" to uri.host,
                "path" to uri.path,
                "query" to uri.query,
                "queryParameters" to queryMap,
            )
        } catch (e: Exception) {
            mapOf("url" to urlString)
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Returns up to maxResults events that overlap the window from startMs up to endMs, ordered by
     * start, or an empty list when endMs is not after startMs.
     */
    private fun queryCalendarEventsSilently(
        startMs: Long,
        endMs: Long,
        maxResults: Int,
    ): List<Map<String, Any>> {
        if (endMs <= startMs) return emptyList()

        val projection = arrayOf(
            CalendarContract.Events._ID,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.CALENDAR_DISPLAY_NAME,
        )
        // Matches events that start inside the window, or start before it and are still running at
        // its start: for a 09:00–10:00 window, a 09:30 event and an 08:00–09:15 event match, while
        // an 08:00–09:00 event doesn't, since its end isn't after 09:00.
        val selection =
            "(${CalendarContract.Events.DTSTART} >= ? AND ${CalendarContract.Events.DTSTART} < ?) " +
                "OR (${CalendarContract.Events.DTSTART} < ? AND ${CalendarContract.Events.DTEND} > ?)"
        val selectionArgs = arrayOf(
            startMs.toString(),
            endMs.toString(),
            startMs.toString(),
            startMs.toString(),
        )
        val sortOrder = "${CalendarContract.Events.DTSTART} ASC"
        // Sets capacity only; the loop stops adding once the list holds maxResults entries.
        val events = ArrayList<Map<String, Any>>(maxResults)
        contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            sortOrder,
        )?.use { cursor ->
            val titleCol = cursor.getColumnIndex(CalendarContract.Events.TITLE)
            val descriptionCol = cursor.getColumnIndex(CalendarContract.Events.DESCRIPTION)
            val locationCol = cursor.getColumnIndex(CalendarContract.Events.EVENT_LOCATION)
            val startCol = cursor.getColumnIndex(CalendarContract.Events.DTSTART)
            val endCol = cursor.getColumnIndex(CalendarContract.Events.DTEND)
            val allDayCol = cursor.getColumnIndex(CalendarContract.Events.ALL_DAY)
            val calendarCol = cursor.getColumnIndex(CalendarContract.Events.CALENDAR_DISPLAY_NAME)
            while (cursor.moveToNext() && events.size < maxResults) {
                // A row is skipped only when the cursor has no DTSTART column; missing text
                // columns become empty strings, a missing DTEND reuses the start, and allDay is
                // true only for a stored 1.
                if (startCol < 0) continue
                events += mapOf(
                    "title" to ((if (titleCol >= 0) cursor.getString(titleCol) else "") ?: ""),
                    "description" to ((if (descriptionCol >= 0) cursor.getString(descriptionCol) else "") ?: ""),
                    "location" to ((if (locationCol >= 0) cursor.getString(locationCol) else "") ?: ""),
                    "calendar" to ((if (calendarCol >= 0) cursor.getString(calendarCol) else "") ?: ""),
                    "startMs" to cursor.getLong(startCol),
                    "endMs" to (if (endCol >= 0) cursor.getLong(endCol) else cursor.getLong(startCol)),
                    "allDay" to (allDayCol >= 0 && cursor.getInt(allDayCol) == 1),
                )
            }
        }
        return events
    }

    /**
     * Writes one event to the calendar from resolveWritableCalendarId, then a reminder at 0
     * minutes, so an alert fires at the start time. It returns false when no calendar qualifies,
     * the insert returns no URI or the new id isn't positive; the reminder insert's result is not
     * checked, so true only means the event exists.
     */
    private fun insertCalendarEventSilently(
        title: String,
        description: String,
        startMs: Long,
        endMs: Long,
        allDay: Boolean,
    ): Boolean {
        val calendarId = resolveWritableCalendarId() ?: return false
        val values = ContentValues().apply {
            put(CalendarContract.Events.DTSTART, startMs)
            put(CalendarContract.Events.DTEND, endMs)
            put(CalendarContract.Events.TITLE, title)
            put(CalendarContract.Events.DESCRIPTION, description)
            put(CalendarContract.Events.CALENDAR_ID, calendarId)
            // Uses the device's default zone id; the calendar provider requires a time zone when
            // an event is inserted.
            put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            put(CalendarContract.Events.ALL_DAY, if (allDay) 1 else 0)
            // Marks the event as having the reminder that is inserted just below.
            put(CalendarContract.Events.HAS_ALARM, 1)
        }
        val eventUri = contentResolver.insert(CalendarContract.Events.CONTENT_URI, values) ?: return false
        val eventId = ContentUris.parseId(eventUri)
        if (eventId <= 0L) return false

        val reminderValues = ContentValues().apply {
            put(CalendarContract.Reminders.EVENT_ID, eventId)
            put(CalendarContract.Reminders.MINUTES, 0)
            put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
        }
        contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, reminderValues)
        return true
    }

    /**
     * Scans visible calendars the app may at least contribute to and returns the first primary
     * one, else the first qualifying row, else null. The provider decides the row order, so it
     * decides which fallback is picked.
     */
    private fun resolveWritableCalendarId(): Long? {
        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.IS_PRIMARY,
        )
        val selection =
            "${CalendarContract.Calendars.VISIBLE} = 1 AND " +
                "${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ${CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR}"
        contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            projection,
            selection,
            null,
            null,
        )?.use { cursor ->
            val idCol = cursor.getColumnIndex(CalendarContract.Calendars._ID)
            val primaryCol = cursor.getColumnIndex(CalendarContract.Calendars.IS_PRIMARY)
            var fallbackId: Long? = null
            while (cursor.moveToNext()) {
                if (idCol < 0) continue
                val id = cursor.getLong(idCol)
                // A missing IS_PRIMARY column makes every row non-primary, so the first row is
                // used.
                val isPrimary = primaryCol >= 0 && cursor.getInt(primaryCol) == 1
                if (isPrimary) return id
                if (fallbackId == null) fallbackId = id
            }
            return fallbackId
        }
        return null
    }
    
    /**
     * For each listed tag, sets the Java system property log.tag.<tag> to ERROR for this process
     * and then tries the reflective call below; afterwards sets log.tag to WARN. Exceptions are
     * swallowed per tag and for the whole block, so this step can't abort onCreate.
     */
    private fun suppressSystemLogs() {
        // 通过系统属性限制日志级别，减少系统日志输出
        val logTags = arrayOf(
            "MediaCodec",
            "CCodec",
            "CCodecBufferChannel",
            "OpusManager",
            "MediaCodecList",
            "MediaPlayer",
            "AudioTrack",
            "AudioManager",
            "AudioFlinger",
            "AudioService",
            "AudioEffect",
            "AppOpsManager",
            "AudioRecord",
            "OpenGLRenderer",
            "Choreographer",
            "InputMethodManager",
            "ViewRootImpl",
            "Surface",
            "BufferQueueProducer",
            "ActivityManager",
            "WindowManager",
            "SensorManager"
        )
        
        try {
            // 将各标签的日志级别设为ERROR
            logTags.forEach { tag ->
                try {
                    val logTag = tag
                    val logLevel = "ERROR" // 只显示错误
                    
                    // 尝试设置进程内系统属性
                    val fieldName = "log.tag.$logTag"
                    System.setProperty(fieldName, logLevel)
                    
                    // 也可以尝试设置其他相关属性
                    setLogLevelViaReflection(tag, Log.ERROR)
                } catch (e: Exception) {
                    // 忽略，某些设备可能不支持
                }
            }
            
            // 设置全局日志级别
            System.setProperty("log.tag", "WARN")
        } catch (e: Exception) {
            // 静默失败
        }
    }
    
    /**
     * Looks up a static setLogLevel(String, int) on android.util.Log by reflection and invokes it
     * with the tag and level; if the method is absent or the call fails, the exception is ignored.
     */
    private fun setLogLevelViaReflection(tag: String, level: Int) {
        try {
            val logClass = Class.forName("android.util.Log")
            val isLoggableMethod = logClass.getDeclaredMethod("isLoggable", String::class.java, Int::class.javaPrimitiveType)
            isLoggableMethod.isAccessible = true
            
            // 设置日志级别（如果设备支持）
            val setLogLevelMethod = logClass.getDeclaredMethod("setLogLevel", String::class.java, Int::class.javaPrimitiveType)
            setLogLevelMethod.isAccessible = true
            setLogLevelMethod.invoke(null, tag, level)
        } catch (e: Exception) {
            // 忽略，系统可能不支持
        }
    }
}
