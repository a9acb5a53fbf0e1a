// Stand-in for the Dart side of the Flutter app. It starts the program as Android does (MainActivity
// under Robolectric, MyApp as application, plugins registered by GeneratedPluginRegistrant), calls
// the platform channels, listens on event channels and answers platform-to-Dart calls. FlutterHost
// and the tests both drive the app through it.
package io.flutter.host

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import com.alretro.linglink.MainActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

class DartSide private constructor(val controller: ActivityController<MainActivity>) {
    /** Every line the Dart side saw: replies, errors, events and platform-to-Dart calls. */
    val log = CopyOnWriteArrayList<String>()
    /** Platform-to-Dart calls, as (channel, method, arguments). */
    val platformCalls = CopyOnWriteArrayList<Triple<String, String, Any?>>()
    /** Answers the Dart side gives to platform-to-Dart calls, by method; absent means success(null). */
    val dartAnswers = HashMap<String, Reply>()
    private val events = HashMap<String, CopyOnWriteArrayList<Any?>>()
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private var serviceStartId = 0
    var echo: ((String) -> Unit)? = null

    val activity: MainActivity get() = controller.get()
    val engine: FlutterEngine get() = activity.flutterEngine!!
    val context: Context get() = RuntimeEnvironment.getApplication()
    private val executor: DartExecutor get() = engine.dartExecutor

    sealed class Reply {
        data class Success(val value: Any?) : Reply()
        data class Error(val code: String, val message: String?, val details: Any?) : Reply()
        object NotImplemented : Reply()
    }

    init {
        hookDartReceiver()
    }

    private fun hookDartReceiver() {
        executor.setDartReceiver { channel, call, result ->
            platformCalls += Triple(channel, call.method, call.arguments)
            record("dart<- $channel ${call.method} ${format(call.arguments)}")
            when (val answer = dartAnswers[call.method]) {
                null -> result.success(null)
                is Reply.Success -> result.success(answer.value)
                is Reply.Error -> result.error(answer.code, answer.message, answer.details)
                Reply.NotImplemented -> result.notImplemented()
            }
        }
    }

    private fun record(line: String) {
        log += line
        echo?.invoke(line)
    }

    /** Calls a platform method and waits (running the main looper) until it is answered. */
    fun call(channel: String, method: String, args: Any? = null, timeoutMs: Long = 10_000): Reply {
        var reply: Reply? = null
        send(channel, method, args) { reply = it }
        waitUntil(timeoutMs) { reply != null }
        idle()
        return reply ?: Reply.Error("TIMEOUT", "no reply within $timeoutMs ms", null).also {
            record("timeout $channel $method")
        }
    }

    /** Calls a platform method without waiting (e.g. one answered after the user acts); the answer comes to [onReply]. */
    fun send(channel: String, method: String, args: Any? = null, onReply: (Reply) -> Unit = {}) {
        executor.dartCall(channel, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) {
                onReply(Reply.Success(result))
                record("reply $channel $method: ${format(result)}")
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                onReply(Reply.Error(errorCode, errorMessage, errorDetails))
                record("error $channel $method: $errorCode ${errorMessage ?: ""} ${format(errorDetails)}".trimEnd())
            }

            override fun notImplemented() {
                onReply(Reply.NotImplemented)
                record("notImplemented $channel $method")
            }
        })
    }

    /** Listens on an event channel; the returned list fills with its events. */
    fun listen(channel: String, args: Any? = null): List<Any?> {
        val list = events.getOrPut(channel) { CopyOnWriteArrayList() }
        val attached = executor.dartListen(channel, args, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                list += event
                record("event $channel: ${format(event)}")
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                list += Reply.Error(errorCode, errorMessage, errorDetails)
                record("event-error $channel: $errorCode ${errorMessage ?: ""}".trimEnd())
            }

            override fun endOfStream() {
                record("event-end $channel")
            }
        })
        if (!attached) record("no stream handler on $channel")
        return list
    }

    fun cancel(channel: String, args: Any? = null) = executor.dartCancel(channel, args)

    fun events(channel: String): List<Any?> = events[channel] ?: emptyList()

    /** Runs the main looper, advancing its clock, for [ms] milliseconds of real and looper time. */
    fun pause(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) step()
        idle()
    }

    /** Runs the main looper until [done] holds or [timeoutMs] passes. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            step()
        }
        return true
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        runServices()
        Thread.sleep(10)
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        runServices()
    }

    /** Runs the services the app started and stops the ones it stopped, as the system would. */
    private fun runServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            val controller = services.getOrPut(cls.name) { Robolectric.buildService(cls, intent).create() }
            controller.withIntent(intent).startCommand(0, ++serviceStartId)
        }
        while (true) {
            val intent = app.nextStoppedService ?: break
            services.remove(intent.component?.className)?.destroy()
        }
        services.entries.removeAll { (_, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() }
        }
        StandIns.bindTextToSpeech()
    }

    /** The running instance of a service the app started, if any. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Service> service(cls: Class<T>): T? = services[cls.name]?.get() as T?

    /** Answers the activity the app started for a result (e.g. a system consent screen). */
    fun answerActivityResult(resultCode: Int, data: Intent?) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: return
        shadowOf(activity).receiveResult(request.intent, resultCode, data)
        idle()
    }

    /** The user answers the app's last permission request: grants or denies all it asked for. */
    fun answerPermissionRequest(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        val results = IntArray(request.requestedPermissions.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        // The answer comes back as the system's permission screen's result, as on a device.
        val screen = shadowOf(activity).nextStartedActivityForResult ?: return
        shadowOf(activity).receiveResult(screen.intent, android.app.Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
        idle()
    }

    /** The windows on screen, the latest last (the activity's own and overlays other apps see). */
    fun windows(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(Context.WINDOW_SERVICE)).views

    /** The overlays the app put on screen: each one's position and the texts it shows. */
    fun overlays(): List<String> = windows().mapNotNull { window ->
        val params = window.layoutParams as? WindowManager.LayoutParams
        if (params?.type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) return@mapNotNull null
        fun texts(v: View): List<String> = if (v.visibility != View.VISIBLE) emptyList() else if (v is TextView) listOf(v.text.toString())
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList()
        "overlay at ${params.x},${params.y}: " + texts(window).joinToString(" | ")
    }

    /** Taps the on-screen view showing [text] (the latest window first), or its nearest clickable parent. */
    fun tap(text: String): Boolean {
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var view = windows().reversed().firstNotNullOfOrNull { find(it) } ?: return false
        while (!view.hasOnClickListeners()) view = view.parent as? View ?: return false
        view.performClick()
        idle()
        return true
    }

    /** Delivers a new intent to the running MainActivity (onNewIntent). */
    fun newIntent(intent: Intent) {
        controller.newIntent(intent)
        idle()
    }

    fun broadcast(intent: Intent) {
        context.sendBroadcast(intent)
        idle()
    }

    /** The next activity the app started, if any (e.g. the alarm clock). */
    fun nextStartedActivity(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    fun finish() {
        controller.pause().stop().destroy()
        services.values.forEach { it.destroy() }
        services.clear()
    }

    companion object {
        /** Starts the program: MainActivity, optionally with [intent], through onResume. */
        fun start(intent: Intent? = null, echo: ((String) -> Unit)? = null): DartSide {
            StandIns.install()
            val launch = (intent ?: Intent(Intent.ACTION_MAIN)).setClass(
                RuntimeEnvironment.getApplication(), MainActivity::class.java)
            val dart = DartSide(Robolectric.buildActivity(MainActivity::class.java, launch).create())
            dart.echo = echo
            dart.controller.start().resume().visible()
            dart.idle()
            return dart
        }

        /** JSON as Flutter's standard codec delivers it; a string "bytes:<path>" becomes that file's bytes. */
        fun fromJson(value: Any?): Any? = when (value) {
            null, JSONObject.NULL -> null
            is JSONObject -> HashMap<String, Any?>().also { m -> value.keys().forEach { m[it] = fromJson(value.get(it)) } }
            is JSONArray -> ArrayList<Any?>().also { l -> for (i in 0 until value.length()) l += fromJson(value.get(i)) }
            is Int -> value
            is Long -> if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value
            is Number -> value.toDouble()
            is String -> if (value.startsWith("bytes:")) File(value.removePrefix("bytes:")).readBytes() else value
            else -> value
        }

        fun parseArgs(text: String?): Any? {
            val t = text?.trim().orEmpty()
            if (t.isEmpty()) return null
            return fromJson(JSONArray("[$t]").get(0))
        }

        /** An intent from JSON: action, data, type, stream (a URI or a list), extras, flags. */
        fun intentFrom(json: JSONObject): Intent {
            val intent = Intent()
            json.optString("action").takeIf { it.isNotEmpty() }?.let { intent.action = it }
            val data = json.optString("data").takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }
            val type = json.optString("type").takeIf { it.isNotEmpty() }
            when {
                data != null && type != null -> intent.setDataAndType(data, type)
                data != null -> intent.data = data
                type != null -> intent.type = type
            }
            when (val stream = json.opt("stream")) {
                is String -> intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(stream))
                is JSONArray -> intent.putParcelableArrayListExtra(
                    Intent.EXTRA_STREAM, ArrayList((0 until stream.length()).map { Uri.parse(stream.getString(it)) }))
            }
            json.optJSONObject("extras")?.let { extras ->
                extras.keys().forEach { key ->
                    when (val v = fromJson(extras.get(key))) {
                        is Boolean -> intent.putExtra(key, v)
                        is Int -> intent.putExtra(key, v)
                        is Long -> intent.putExtra(key, v)
                        is Double -> intent.putExtra(key, v)
                        is ByteArray -> intent.putExtra(key, v)
                        is String if v.startsWith("device:") -> intent.putExtra(key, BluetoothStandIn.device(v.removePrefix("device:")))
                        else -> intent.putExtra(key, v?.toString())
                    }
                }
            }
            return intent
        }

        fun format(value: Any?): String = when (value) {
            null -> "null"
            // Long strings (base64 audio) print as their start and length.
            is String -> if (value.length > 200) "\"${value.take(24)}...\" (${value.length} chars)" else "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""
            is ByteArray -> if (value.size in 1..16) "bytes[${value.size}: ${value.joinToString(" ") { "%02X".format(it) }}]" else "bytes[${value.size}]"
            is ShortArray -> "shorts[${value.size}]"
            is FloatArray -> "floats[${value.size}]"
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${format(it.key.toString())}: ${format(it.value)}" }
            is Collection<*> -> value.joinToString(", ", "[", "]") { format(it) }
            is Array<*> -> value.joinToString(", ", "[", "]") { format(it) }
            is Intent -> value.toUri(0) + (value.extras?.let { b -> " " + format(b.keySet().associateWith { b.get(it) }) } ?: "")
            else -> value.toString()
        }
    }
}
