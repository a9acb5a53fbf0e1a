/*
 * Keeps one BailianSessionManager per process and routes configuration, greetings, music and chat
 * history through it. Configuration lives in a private SharedPreferences file and is mirrored in
 * volatile fields. configure() saves a new Config and discards the current session when the config
 * differs. start() builds the session lazily from whatever config is in memory or on disk. Session
 * callbacks reach the UI through listenerProxy, which keeps listener exceptions away from the
 * session. Playlist state (JSON tracks plus an index) is stored alongside, and playMusicAtIndex
 * turns a track into an id before calling playMusicById, which uses a short-lived manager when no
 * session exists.
 */
package com.peltelin.bailian_multimodal

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

object BailianNativeBridge {
    private const val TAG = "BailianNativeBridge"

    /**
     * All keys below live in this one preferences file, which clearPersistedConfig wipes as a
     * whole.
     */
    private const val PREF_NAME = "bailian_multimodal_config"
    private const val KEY_API_KEY = "api_key"
    private const val KEY_WORKSPACE_ID = "workspace_id"
    private const val KEY_APP_ID = "app_id"
    private const val KEY_URL = "url"
    private const val KEY_VOICE = "voice"
    private const val KEY_UPSTREAM_SAMPLE_RATE = "upstream_sample_rate"
    private const val KEY_DOWNSTREAM_FORMAT = "downstream_format"
    private const val KEY_DOWNSTREAM_SAMPLE_RATE = "downstream_sample_rate"
    private const val KEY_CONFIG_PRESENT = "config_present"
    private const val KEY_GREETING = "greeting"
    private const val KEY_GREETING_POOL = "greeting_pool"
    /**
     * Joins the greeting pool into one preference string, and loadGreetingPool splits on it, so a
     * greeting that contains this character would come back as two entries.
     */
    private const val GREETING_SEP = "\u0001"

    /**
     * Used until a custom pool is set or restored, and put back by clearPersistedConfig.
     */
    private val defaultGreetingPool = listOf(
        "我在",
        "哈喽",
        "Lumi已就位",
        "欢迎回来，有何吩咐"
    )

    /**
     * Only ever replaced with a whole new list, so start() can read it without the lock and still
     * see either the old pool or the new one.
     */
    @Volatile
    private var greetingPool: List<String> = defaultGreetingPool

    @Synchronized
    fun setGreetingPool(context: Context, pool: List<String>) {
        // Trimming before filtering also drops entries that are only whitespace; for example [" hi
        // ", "  "] becomes ["hi"]. An empty or all-blank input leaves both the in-memory pool and
        // the stored value unchanged.
        val cleaned = pool.map { it.trim() }.filter { it.isNotEmpty() }
        if (cleaned.isEmpty()) return
        greetingPool = cleaned
        // 持久化，重启后保留
        prefs(context).edit()
            .putString(KEY_GREETING_POOL, cleaned.joinToString(GREETING_SEP))
            .apply()
        Log.d(TAG, "greeting pool updated (${cleaned.size} items)")
    }

    /**
     * Replaces the in-memory pool only when the stored string yields at least one non-empty entry;
     * setGreetingPool trims entries before saving them, so no trimming is needed here.
     */
    private fun loadGreetingPool(context: Context) {
        val raw = prefs(context).getString(KEY_GREETING_POOL, null)
        if (raw == null) return
        val list = raw.split(GREETING_SEP).filter { it.isNotEmpty() }
        if (list.isNotEmpty()) {
            greetingPool = list
            Log.d(TAG, "greeting pool restored from prefs (${list.size} items)")
        }
    }

    /**
     * Null until configure() runs or ensureConfigLoaded finds a usable stored config.
     */
    @Volatile
    private var config: BailianSessionManager.Config? = null

    @Volatile
    private var session: BailianSessionManager? = null

    @Volatile
    private var uiListener: BailianSessionManager.Listener? = null

    /**
     * A null or blank argument leaves that value untouched both in memory and in prefs, so the URL
     * and the token can be updated separately; apply() writes asynchronously.
     */
    fun setMusicSearchConfig(context: Context, serverUrl: String?, token: String?) {
        val editor = prefs(context).edit()
        if (!serverUrl.isNullOrBlank()) {
            musicSearchServerUrl = serverUrl
            editor.putString(KEY_MUSIC_SERVER, serverUrl)
        }
        if (!token.isNullOrBlank()) {
            musicSearchToken = token
            editor.putString(KEY_MUSIC_TOKEN, token)
        }
        editor.apply()
        Log.d(
            TAG,
            "音乐搜索配置已持久化: serverUrl=$musicSearchServerUrl hasToken=${!musicSearchToken.isNullOrBlank()} (入参 hasToken=${!token.isNullOrBlank()})"
        )
    }

    fun ensureMusicSearchConfigLoaded(context: Context) {
        // Returns early only when both values are present; otherwise it reloads both from prefs,
        // and blank stored values become null.
        if (!musicSearchServerUrl.isNullOrBlank() && !musicSearchToken.isNullOrBlank()) return
        val sp = prefs(context)
        musicSearchServerUrl = sp.getString(KEY_MUSIC_SERVER, null)?.takeIf { it.isNotBlank() }
        musicSearchToken = sp.getString(KEY_MUSIC_TOKEN, null)?.takeIf { it.isNotBlank() }
        Log.d(
            TAG,
            "音乐搜索配置恢复: serverUrl=$musicSearchServerUrl hasToken=${!musicSearchToken.isNullOrBlank()}"
        )
    }

    // 将会话事件转发给 uiListener，异常只记录不外抛
    private val listenerProxy: BailianSessionManager.Listener = object : BailianSessionManager.Listener {
        // uiListener is read on every event, so swapping it through setUiListener takes effect on
        // the next callback without rebuilding the session.
        override fun onState(state: String) {
            try { uiListener?.onState(state) } catch (t: Throwable) { Log.d(TAG, "onState dispatch failed: ${t.message}") }
        }
        override fun onUserText(text: String, isFinal: Boolean, id: Long) {
            try { uiListener?.onUserText(text, isFinal, id) } catch (t: Throwable) { Log.d(TAG, "onUserText dispatch failed: ${t.message}") }
        }
        override fun onAiText(text: String, isFinal: Boolean, id: Long) {
            try { uiListener?.onAiText(text, isFinal, id) } catch (t: Throwable) { Log.d(TAG, "onAiText dispatch failed: ${t.message}") }
        }
        override fun onSoundLevel(level: Float, source: String) {
            try { uiListener?.onSoundLevel(level, source) } catch (t: Throwable) { Log.d(TAG, "onSoundLevel dispatch failed: ${t.message}") }
        }
        override fun onError(code: String, message: String) {
            try { uiListener?.onError(code, message) } catch (t: Throwable) { Log.d(TAG, "onError dispatch failed: ${t.message}") }
        }
        override fun onMusicPlaylist(tracksJson: String, id: Long) {
            try { uiListener?.onMusicPlaylist(tracksJson, id) } catch (t: Throwable) { Log.d(TAG, "onMusicPlaylist dispatch failed: ${t.message}") }
        }
        override fun onMusicIndexChanged(index: Int) {
            try { uiListener?.onMusicIndexChanged(index) } catch (t: Throwable) { Log.d(TAG, "onMusicIndexChanged dispatch failed: ${t.message}") }
        }
    }

    private const val KEY_MUSIC_SERVER = "music_server_url"
    private const val KEY_MUSIC_TOKEN = "music_token"
    /**
     * Readable from outside but written only by setMusicSearchConfig and
     * ensureMusicSearchConfigLoaded.
     */
    @Volatile var musicSearchServerUrl: String? = null
        private set
    @Volatile var musicSearchToken: String? = null
        private set

    @Synchronized
    fun configure(context: Context, cfg: BailianSessionManager.Config) {
        // After the swap, equals() on Config decides whether the cached session is stale and gets
        // thrown away.
        val previous = config
        config = cfg
        // Saved before any disposal, so prefs hold cfg even if disposing the old session fails.
        persistConfig(context, cfg)
        Log.d(TAG, "config updated: workspace=${cfg.workspaceId} appId=${cfg.appId} voice=${cfg.voice}")

        // 配置发生变化时，销毁旧会话，让下次 start 用新配置重建
        if (previous != cfg) {
            session?.let {
                Log.d(TAG, "config changed, disposing stale session")
                runCatching { it.dispose() }.onFailure { e -> Log.d(TAG, "dispose stale session failed: ${e.message}") }
            }
            // Cleared even when dispose threw, so the next start() always builds a new manager
            // from cfg.
            session = null
        }

        installMusicPlayStartListener()
    }

    @Synchronized
    fun ensureConfigLoaded(context: Context): BailianSessionManager.Config? {
        // Reloads the greeting pool from prefs on every call, even when config is already cached,
        // so a pool saved by setGreetingPool replaces the default after a restart.
        loadGreetingPool(context)
        config?.let {
            installMusicPlayStartListener()
            return it
        }
        // When loadConfig returns null (flag missing or a required field empty), config stays null
        // and the next call reads prefs again.
        config = loadConfig(context)?.also { loaded ->
            Log.d(TAG, "config loaded from preferences: workspace=${loaded.workspaceId} appId=${loaded.appId}")
        } ?: run {
            Log.d(TAG, "no bailian config in preferences")
            null
        }

        installMusicPlayStartListener()
        return config
    }

    fun currentConfig(): BailianSessionManager.Config? = config

    fun setUiListener(listener: BailianSessionManager.Listener?) {
        uiListener = listener
    }

    /**
     * False when there is no session.
     */
    fun isSessionRunning(): Boolean = session?.isRunning == true

    /**
     * Null is stored as an empty string, so this key never holds a null value.
     */
    fun setGreeting(context: Context, greeting: String?) {
        savedGreeting = greeting
        prefs(context).edit().putString(KEY_GREETING, greeting ?: "").apply()
    }

    @Synchronized
    fun start(context: Context, useBleAudio: Boolean, userId: String? = null, greeting: String? = null, promptParams: Map<String, Any?>? = null): Boolean {
        // Falls back to prefs only when nothing is in memory, and returns false without touching
        // the session if neither source has a config.
        val cfg = config ?: ensureConfigLoaded(context)
        if (cfg == null) {
            Log.d(TAG, "start(): bailian config not available, ignore")
            return false
        }
        // An explicit greeting is used and saved. Otherwise one is drawn at random from the pool,
        // which cannot be empty because the default is non-empty, setGreetingPool rejects empty
        // lists and loadGreetingPool ignores them.
        val actual = greeting ?: greetingPool.random()
        if (greeting != null) setGreeting(context, greeting)
        Log.d(TAG, "本次会话欢迎词: $actual")
        // Reuses the cached manager, so a manager built with an older cfg is replaced only after
        // configure() or dispose() clears it.
        val s = session ?: BailianSessionManager(context.applicationContext, cfg, listenerProxy).also { session = it }
        // A thrown exception is handled the same way as a false return.
        val ok = runCatching { s.start(useBleAudio, userId, actual, promptParams) }
            .getOrElse {
                Log.d(TAG, "session.start failed", it)
                false
            }
        // A failed start never leaves a half-started manager cached; the next start() creates a
        // fresh one.
        if (!ok) {
            runCatching { s.dispose() }
            session = null
        }
        return ok
    }

    @Synchronized
    fun stop() {
        // Keeps the manager cached so a later start() can reuse it; only dispose() and configure()
        // drop it.
        val s = session ?: return
        runCatching { s.stop() }
            .onFailure { Log.d(TAG, "session.stop failed: ${it.message}") }
    }

    @Synchronized
    fun sendText(text: String) {
        val s = session
        if (s == null) {
            Log.d(TAG, "sendText ignored: no active session")
            return
        }
        runCatching { s.sendText(text) }
            .onFailure { Log.d(TAG, "session.sendText failed: ${it.message}") }
    }

    @Synchronized
    fun interrupt() {
        val s = session ?: return
        runCatching { s.interrupt() }
            .onFailure { Log.d(TAG, "session.interrupt failed: ${it.message}") }
    }

    @Synchronized
    fun dispose() {
        val s = session ?: return
        // session is set to null even if dispose fails.
        runCatching { s.dispose() }
            .onFailure { Log.d(TAG, "session.dispose failed: ${it.message}") }
        session = null
    }

    @Synchronized
    fun ensureBleCallback(context: Context) {
        Log.d(TAG, "BLE callback disabled in this project, skip registration")
    }

    /**
     * Uses the live session when there is one; otherwise it builds a short-lived manager from the
     * current or stored config, and returns null when no config exists.
     */
    fun fetchMusicUrl(context: Context, id: Long): String? {
        var url: String? = null
        val s = session
        if (s != null) {
            url = s.fetchMusicUrl(id)
        } else {
            val cfg = currentConfig() ?: ensureConfigLoaded(context)
            if (cfg != null) {
                val tempSession = BailianSessionManager(context.applicationContext, cfg, listenerProxy)
                url = tempSession.fetchMusicUrl(id)
            }
        }
        return url
    }

    /**
     * Routes the same way as fetchMusicUrl and returns false when there is neither a session nor a
     * config.
     */
    fun playMusicById(context: Context, id: Long, name: String, singer: String): Boolean {
        var ok = false
        val s = session
        if (s != null) {
            ok = s.playMusicById(id, name, singer)
        } else {
            val cfg = currentConfig() ?: ensureConfigLoaded(context)
            if (cfg != null) {
                val tempSession = BailianSessionManager(context.applicationContext, cfg, listenerProxy)
                ok = tempSession.playMusicById(id, name, singer)
            }
        }
        return ok
    }

    // 音乐播放状态
    @Volatile
    private var musicTracks: JSONArray? = null
    @Volatile
    private var musicIndex: Int = 0
    private const val KEY_MUSIC_TRACKS = "music_tracks_json"
    private const val KEY_MUSIC_INDEX = "music_index"

    /**
     * Reads prefs only once: any non-null musicTracks, even an empty array, skips the read.
     * Malformed stored JSON leaves tracks null and the index unchanged.
     */
    fun ensureMusicStateLoaded(context: Context) {
        if (musicTracks != null) return
        val sp = prefs(context)
        val raw = sp.getString(KEY_MUSIC_TRACKS, null)
        if (raw != null) {
            try {
                musicTracks = JSONArray(raw)
                musicIndex = sp.getInt(KEY_MUSIC_INDEX, 0)
                Log.d(TAG, "音乐状态恢复: ${musicTracks?.length()} 首, index=$musicIndex")
            } catch (t: Throwable) {
                Log.d(TAG, "音乐状态恢复失败: ${t.message}")
            }
        }
    }

    fun getMusicIndex(): Int = musicIndex

    fun setMusicPlaylist(context: Context, tracksJson: String, startIndex: Int = 0) {
        try {
            val arr = JSONArray(tracksJson)
            musicTracks = arr
            // Clamps the start index into the list; for example 5 on a three-track list becomes 2,
            // and any index on an empty list becomes 0.
            musicIndex = startIndex.coerceIn(0, (arr.length() - 1).coerceAtLeast(0))
            prefs(context).edit()
                .putString(KEY_MUSIC_TRACKS, tracksJson)
                .putInt(KEY_MUSIC_INDEX, musicIndex)
                .apply()
        } catch (t: Throwable) {
            // Invalid JSON keeps the previous playlist and index in place.
            Log.d(TAG, "setMusicPlaylist 失败: ${t.message}")
        }
    }

    fun playMusicFromList(context: Context, tracksJson: String, index: Int): Boolean {
        setMusicPlaylist(context, tracksJson, index)
        // Passes the raw index, not the clamped one, so an out-of-range index still stores the
        // playlist but plays nothing and returns false.
        return playMusicAtIndex(context, index)
    }

    fun playMusicAtIndex(context: Context, index: Int): Boolean {
        val tracks = musicTracks
        if (tracks == null) {
            Log.d(TAG, "playMusicAtIndex: 没有 tracks")
            return false
        }
        // The bounds are checked before saving, so a rejected index never changes musicIndex.
        if (index !in 0 until tracks.length()) return false
        musicIndex = index
        // The index is saved before the track is checked, so a missing object or a non-positive id
        // still moves the current position.
        prefs(context).edit().putInt(KEY_MUSIC_INDEX, index).apply()
        val track = tracks.optJSONObject(index) ?: return false
        val id = track.optLong("id")
        val name = track.optString("name")
        val singer = track.optString("singer")
        // optLong yields 0 when id is absent or not numeric, and this check rejects that.
        if (id <= 0) return false
        // 通知 UI 更新索引
        listenerProxy.onMusicIndexChanged(index)
        return playMusicById(context, id, name, singer)
    }

    // 切到下一首/上一首（循环），在后台线程播放
    private fun handleSwitchRequest(context: Context, next: Boolean): Boolean {
        val tracks = musicTracks ?: return false
        val total = tracks.length()
        if (total == 0) return false
        // Wraps around in both directions; with 3 tracks, next from index 2 gives 0 and previous
        // from index 0 gives 2.
        val newIndex = if (next) {
            (musicIndex + 1) % total
        } else {
            if (musicIndex <= 0) total - 1 else musicIndex - 1
        }
        // Playback runs on its own thread, so returning true only means a switch was started, not
        // that the track played.
        val thread = Thread({ playMusicAtIndex(context, newIndex) }, "music-switch")
        thread.start()
        return true
    }

    // 聊天记录存储
    @Volatile
    private var storage: BailianChatStorage? = null

    private fun ensureStorage(context: Context): BailianChatStorage {
        // Built lazily from the application context and reused afterwards.
        return storage ?: BailianChatStorage(context.applicationContext).also { storage = it }
    }

    /**
     * limit and offset are passed straight to the storage load, and the result is returned as its
     * string form.
     */
    fun loadChatHistory(context: Context, sessionId: String, limit: Int = 200, offset: Int = 0): String {
        val m = ensureStorage(context).load(sessionId, limit, offset)
        return m.toString()
    }

    fun clearChatHistory(context: Context, sessionId: String) {
        ensureStorage(context).clear(sessionId)
    }

    @Synchronized
    fun clearPersistedConfig(context: Context) {
        // Clearing the whole file also removes music search settings, playlist state and the saved
        // greeting, but their in-memory copies keep their values; stop() keeps the manager cached.
        runCatching { stop() }
        config = null
        greetingPool = defaultGreetingPool
        prefs(context).edit().clear().apply()
        Log.d(TAG, "bailian config cleared")
    }

    /**
     * Always goes through the application context, so a short-lived Activity context passed in is
     * not held.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    private fun persistConfig(context: Context, cfg: BailianSessionManager.Config) {
        // The presence flag is written in the same batch as the fields, and loadConfig ignores all
        // stored fields unless the flag is set.
        prefs(context).edit()
            .putString(KEY_API_KEY, cfg.apiKey)
            .putString(KEY_WORKSPACE_ID, cfg.workspaceId)
            .putString(KEY_APP_ID, cfg.appId)
            .putString(KEY_URL, cfg.url)
            .putString(KEY_VOICE, cfg.voice)
            .putInt(KEY_UPSTREAM_SAMPLE_RATE, cfg.upstreamSampleRate)
            .putString(KEY_DOWNSTREAM_FORMAT, cfg.downstreamFormat)
            .putInt(KEY_DOWNSTREAM_SAMPLE_RATE, cfg.downstreamSampleRate)
            .putBoolean(KEY_CONFIG_PRESENT, true)
            .apply()
    }

    private fun loadConfig(context: Context): BailianSessionManager.Config? {
        val sp = prefs(context)
        if (!sp.getBoolean(KEY_CONFIG_PRESENT, false)) return null
        val apiKey = sp.getString(KEY_API_KEY, null).orEmpty()
        val workspaceId = sp.getString(KEY_WORKSPACE_ID, null).orEmpty()
        val appId = sp.getString(KEY_APP_ID, null).orEmpty()
        val url = sp.getString(KEY_URL, null).orEmpty()
        // Any empty required field makes the whole stored config unusable, while voice, format and
        // sample rates fall back to defaults.
        if (apiKey.isEmpty() || workspaceId.isEmpty() || appId.isEmpty() || url.isEmpty()) return null
        return BailianSessionManager.Config(
            apiKey = apiKey,
            workspaceId = workspaceId,
            appId = appId,
            url = url,
            voice = sp.getString(KEY_VOICE, "longxiaochun_v2") ?: "longxiaochun_v2",
            upstreamSampleRate = sp.getInt(KEY_UPSTREAM_SAMPLE_RATE, 16000),
            downstreamFormat = sp.getString(KEY_DOWNSTREAM_FORMAT, "pcm") ?: "pcm",
            downstreamSampleRate = sp.getInt(KEY_DOWNSTREAM_SAMPLE_RATE, 48000)
        )
    }

    /**
     * The API key is left out of the dump, and a missing config gives an empty JSON object.
     */
    fun dumpConfigJson(): String {
        val cfg = config ?: return "{}"
        return JSONObject(
            mapOf(
                "workspaceId" to cfg.workspaceId,
                "appId" to cfg.appId,
                "url" to cfg.url,
                "voice" to cfg.voice,
                "upstreamSampleRate" to cfg.upstreamSampleRate,
                "downstreamFormat" to cfg.downstreamFormat,
                "downstreamSampleRate" to cfg.downstreamSampleRate
            )
        ).toString()
    }

    @Volatile
    private var savedGreeting: String? = null

    private fun installMusicPlayStartListener() {
    }
}
