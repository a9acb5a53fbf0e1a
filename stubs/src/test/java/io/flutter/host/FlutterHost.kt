// The program's start command and the Dart side's stand-in: starts MainActivity under Robolectric,
// then runs a script of Dart-side actions, one per line, printing every reply, error, event and
// platform-to-Dart call. Run: mvn -q test -Dtest=FlutterHost -Dhost.script=stubs/host/example.txt
//
// Verbs:
//   start [intent json]            start MainActivity with this intent (only as the first action)
//   call <channel> <method> [json] call a platform method and print its answer
//   send <channel> <method> [json] call it without waiting (answered after a user action); the answer prints when it comes
//   listen <channel> [json]        listen on an event channel; its events print as they come
//   cancel <channel>               cancel that listening
//   wait <ms>                      run the main looper for that long
//   intent <json>                  deliver a new intent to MainActivity (onNewIntent)
//   broadcast <json>               send a broadcast intent
//   answer <method> <json>         the Dart side's answer to that platform-to-Dart call
//   file <path> <text>             write a text file
//   activity                       print the activity intents the app started
//   server <name>                  start a stand-in server; ${name} becomes its URL
//   grant <permission>...          the user grants these permissions (SYSTEM_ALERT_WINDOW: draw overlays)
//   permission <granted|denied>    the user answers the app's last permission request
//   tap <text>                     the user taps the on-screen view showing that text
//   overlays                       print the overlays on screen: position and texts
//   clipboard                      print what the clipboard holds
//   volume <uuid> <state> [dir]    a removable USB volume in that Environment state ("removed": gone), files in dir
//   location <lat> <lng>           the GPS provider reports that position
//   result <code> [intent json]    answer the activity the app started for a result
//   consent                        the user allows the screen capture the app asked for
//   wav <path> <ms> [rate] [channels] [noise]  write a WAV: a 440 Hz tone in 200 ms bursts, with noise
//                                  (a .pcm path gets the raw PCM, as the Dart side pushes it)
//   ingress <wav path>             the device delivers that WAV's PCM to the app in 40 ms chunks
//   wakeup <started> [forceMeeting] [forceAi]  the device signals a wake start (true) or end (false)
//   notifications                  print the notifications the app shows
//   insert <uri> <json>            insert a row into a content provider (e.g. MediaStore audio)
//   played                         print how many PCM bytes the app's AudioTracks played since the last `played`
//   mic <ms>                       a quiet room where someone speaks for that long (mic 0: silence)
//   pcm <path> <speechMs> <silenceMs>  write 16 kHz 16-bit mono PCM (a tone, then silence; WAV if .wav)
//   router                         print the PCM that reaches AstOutputPcmRouter (channel, size)
//   opus <dir> <ms> [rate] [channels]  write the test tone as 20 ms Opus packets <dir>/0.opus, 1.opus, ...
//   bluetooth <json>               the phone's Bluetooth: {"state", "devices": [{"address", "name", "profiles"}]}
//   device on|off|state            the earbuds (EarbudStandIn): power them, print the state they hold
//   device wake [end] | device control <sub> <value>   a wake start/end or a 0x9F control report from the earbuds
// Intent json: {"action", "data", "type", "stream": uri or [uris], "extras": {}}; an extra "device:<MAC>" is that BluetoothDevice.
// ${files} and ${cache} are the app's files and cache directories.
package io.flutter.host

import android.app.NotificationManager
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.location.Location
import android.location.LocationManager
import com.peltelin.native_audio_bridge.DeviceToAstAudioIngress
import com.peltelin.native_audio_bridge.AstOutputPcmRouter
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSettings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FlutterHost {
    private val vars = HashMap<String, String>()
    private val played = java.util.concurrent.atomic.AtomicLong()

    @Test
    fun run() {
        val path = System.getProperty("host.script") ?: error("set -Dhost.script=<script file>")
        val lines = File(path).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        var dart: DartSide? = null
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size.toLong()) }
        for (raw in lines) {
            val d = dart
            val line = expand(raw)
            val (verb, rest) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
            if (d == null && (verb == "file" || verb == "wav" || verb == "opus")) {
                run(null, line)
                continue
            }
            if (d == null) {
                val intent = if (verb == "start" && rest.isNotBlank()) DartSide.intentFrom(JSONObject(rest)) else null
                println("> start ${intent?.let { DartSide.format(it) } ?: ""}".trimEnd())
                dart = DartSide.start(intent) { println("  $it") }
                vars["files"] = dart.context.filesDir.absolutePath
                vars["cache"] = dart.context.cacheDir.absolutePath
                println("  started ${dart.activity.javaClass.simpleName}, application ${dart.context.javaClass.simpleName}")
                println("  engine shell args ${DartSide.format(dart.engine.shellArgs)}")
                println("  plugins ${dart.engine.pluginClasses.joinToString(", ") { it.simpleName }}")
                if (verb == "start") continue
            }
            run(dart!!, expand(raw))
        }
        dart?.pause(200)
        EarbudStandIn.powerOff()
    }

    private fun expand(line: String) = Regex("\\$\\{(\\w+)}").replace(line) { vars[it.groupValues[1]] ?: it.value }

    private fun run(d: DartSide?, line: String) {
        println("> $line")
        val parts = line.split(Regex("\\s+"), 4)
        val verb = parts[0]
        val rest = line.substringAfter(verb).trim()
        if (verb == "file") {
            File(parts[1]).apply { parentFile?.mkdirs() }.writeText(rest.substringAfter(parts[1]).trim())
            return
        }
        if (verb == "opus") {
            val a = rest.split(Regex("\\s+"))
            val rate = a.getOrNull(2)?.toInt() ?: 16000
            val channels = a.getOrNull(3)?.toInt() ?: 1
            TestAudio.opusPackets(TestAudio.pcm(a[1].toInt(), rate, channels), rate, channels)
                .forEachIndexed { i, p -> File(a[0], "$i.opus").apply { parentFile?.mkdirs() }.writeBytes(p) }
            return
        }
        if (verb == "wav") {
            val a = rest.split(Regex("\\s+"))
            val rate = a.getOrNull(2)?.toInt() ?: 16000
            val channels = a.getOrNull(3)?.toInt() ?: 1
            if (a[0].endsWith(".pcm")) File(a[0]).apply { parentFile?.mkdirs() }.writeBytes(TestAudio.pcm(a[1].toInt(), rate, channels, a.getOrNull(4)?.toInt() ?: 0))
            else TestAudio.wav(File(a[0]), TestAudio.pcm(a[1].toInt(), rate, channels, a.getOrNull(4)?.toInt() ?: 0), rate, channels)
            return
        }
        val dart = d!!
        when (verb) {
            "call" -> dart.call(parts[1], parts[2], DartSide.parseArgs(parts.getOrNull(3)))
            "send" -> dart.send(parts[1], parts[2], DartSide.parseArgs(parts.getOrNull(3)))
            "listen" -> dart.listen(parts[1], DartSide.parseArgs(rest.substringAfter(parts[1]).trim()))
            "cancel" -> dart.cancel(parts[1])
            "wait" -> dart.pause(parts[1].toLong())
            "intent" -> dart.newIntent(DartSide.intentFrom(JSONObject(rest)))
            "broadcast" -> dart.broadcast(DartSide.intentFrom(JSONObject(rest)))
            "answer" -> dart.dartAnswers[parts[1]] = rest.substringAfter(parts[1]).trim().let {
                if (it == "notImplemented") DartSide.Reply.NotImplemented else DartSide.Reply.Success(DartSide.parseArgs(it))
            }
            "activity" -> generateSequence { dart.nextStartedActivity() }.forEach { println("  started activity ${DartSide.format(it)}") }
            "insert" -> {
                val values = ContentValues()
                JSONObject(rest.substringAfter(parts[1]).trim()).let { j -> j.keys().forEach { values.put(it, j.get(it).toString()) } }
                println("  inserted ${dart.context.contentResolver.insert(Uri.parse(parts[1]), values)}")
            }
            "mic" -> MicStandIn.speak(parts[1].toLong())
            "router" -> AstOutputPcmRouter.registerOutputMirror { data, channel, _ -> println("  router $channel bytes[${data.size}]") }
            "pcm" -> AzureStandIn.writePcm(File(parts[1]), parts[2].toInt(), parts[3].toInt())
            "bluetooth" -> BluetoothStandIn.setUp(JSONObject(rest))
            "device" -> when (parts[1]) {
                "on" -> EarbudStandIn.powerOn()
                "off" -> EarbudStandIn.powerOff()
                "wake" -> EarbudStandIn.wake(parts.getOrNull(2) != "end")
                "control" -> EarbudStandIn.control(parts[2].toInt(), parts[3].toInt())
                else -> println("  device ${EarbudStandIn.state}")
            }.also { dart.idle() }
            "server" -> vars[parts[1]] = StandInServers.start(parts[1]).also { println("  server ${parts[1]} at $it") }
            "grant" -> rest.split(Regex("\\s+")).toTypedArray().let { permissions ->
                shadowOf(dart.context as android.app.Application).grantPermissions(*permissions)
                if (android.Manifest.permission.SYSTEM_ALERT_WINDOW in permissions) ShadowSettings.setCanDrawOverlays(true)
            }
            "overlays" -> dart.overlays().forEach { println("  $it") }
            "clipboard" -> (dart.context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager).primaryClip
                ?.let { clip -> (0 until clip.itemCount).forEach { println("  clip ${clip.description.label}: ${clip.getItemAt(it).uri ?: clip.getItemAt(it).text}") } }
            "permission" -> dart.answerPermissionRequest(parts[1] == "granted")
            "tap" -> if (!dart.tap(rest)) println("  nothing on screen shows \"$rest\"")
            "volume" -> ExternalStorageProviderStandIn.setVolume(dart.context, parts[1], parts[2], parts.getOrNull(3)?.let { File(it) })
            "location" -> shadowOf(dart.context.getSystemService(LocationManager::class.java)).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply { latitude = parts[1].toDouble(); longitude = parts[2].toDouble(); time = System.currentTimeMillis() }
            ).also { dart.idle() }
            "result" -> dart.answerActivityResult(parts[1].toInt(), rest.substringAfter(parts[1]).trim().takeIf { it.isNotEmpty() }?.let { DartSide.intentFrom(JSONObject(it)) })
            "consent" -> dart.answerActivityResult(android.app.Activity.RESULT_OK, MediaProjectionStandIn.consentResult())
            "ingress" -> {
                val wav = File(parts[1]).readBytes()
                val channels = wav[22].toInt()
                wav.copyOfRange(44, wav.size).toList().chunked(16 * 40 * 2 * channels).forEach {
                    DeviceToAstAudioIngress.deliverStereoPcm(it.toByteArray(), channels)
                    dart.pause(40)
                }
            }
            "wakeup" -> DeviceToAstAudioIngress.deliverWakeupSignalReceived(
                parts[1].toBoolean(), parts.getOrNull(2).toBoolean(), parts.getOrNull(3).toBoolean()).also { dart.idle() }
            "notifications" -> (dart.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .activeNotifications.forEach { n -> println("  notification ${n.id}: ${n.notification.extras.getCharSequence("android.title")} / ${n.notification.extras.getCharSequence("android.text")}") }
            "played" -> println("  played ${played.getAndSet(0)} bytes of PCM")
            else -> println("  unknown verb $verb")
        }
    }
}
