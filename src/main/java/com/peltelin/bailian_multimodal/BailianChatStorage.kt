/*
 * Keeps per-session chat history in a local SQLite table and hands it back as JSON. Each message
 * is saved as one row keyed by session id. load reads a newest-first page and re-sorts it
 * oldest-first, so a caller can page backwards with offset. trim deletes everything except the
 * newest MAX_PER_SESSION rows of a session. save never trims, so the caller has to call trim to
 * keep that bound. Every public method catches and logs its own exceptions, so failures show up
 * only as -1, an empty or partial array, or no effect.
 */
package com.peltelin.bailian_multimodal

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

/**
 * 百炼对话本地存储 —— 基于 SQLite
 *
 * 消息JSON格式：
 * {"id": 1, "role": "user", "text": "...", "timestamp": 1234567890}
 */
class BailianChatStorage(context: Context) {

    companion object {
        private const val TAG = "BailianChatStorage"
        private const val DB_NAME = "bailian_chat.db"
        private const val DB_VERSION = 1
        private const val TABLE = "messages"
        private const val COL_SESSION = "session_id"
        private const val COL_ROLE = "role"
        private const val COL_TEXT = "text"
        private const val COL_TS = "timestamp"
        private const val COL_ID = "id"
        /**
         * Row cap that trim keeps per session; load has its own default limit.
         */
        private const val MAX_PER_SESSION = 200
    }

    /**
     * The database is opened lazily, on the first writableDatabase or readableDatabase access, so
     * onCreate runs at that first use and not when the class is constructed.
     */
    private val dbHelper = object : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE $TABLE (
                    $COL_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                    $COL_SESSION TEXT NOT NULL,
                    $COL_ROLE TEXT NOT NULL,
                    $COL_TEXT TEXT NOT NULL,
                    $COL_TS INTEGER NOT NULL
                )
                """.trimIndent()
            )
            // The composite index matches the session filter plus id-descending order used by both
            // load and trim's subquery.
            db.execSQL("CREATE INDEX idx_session ON $TABLE ($COL_SESSION, $COL_ID DESC)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Any version bump drops the table, so all stored history is lost.
            db.execSQL("DROP TABLE IF EXISTS $TABLE")
            onCreate(db)
        }
    }

    /** 保存一条消息 */
    fun save(sessionId: String, role: String, text: String): Long {
        // Blank text is rejected before the database is opened, and -1 matches insert's own
        // failure value.
        if (text.isBlank()) return -1
        return try {
            val db = dbHelper.writableDatabase
            val cv = ContentValues().apply {
                put(COL_SESSION, sessionId)
                put(COL_ROLE, role)
                put(COL_TEXT, text)
                put(COL_TS, System.currentTimeMillis())
            }
            // insert returns the new row id, or -1 if the insert fails without throwing.
            db.insert(TABLE, null, cv)
        } catch (e: Exception) {
            Log.d(TAG, "save failed: ${e.message}")
            -1
        }
    }

    /** 加载指定 session 的消息，按时间正序返回 JSONArray */
    fun load(sessionId: String, limit: Int = 200, offset: Int = 0): JSONArray {
        val arr = JSONArray()
        try {
            val db = dbHelper.readableDatabase
            // The inner query picks the page newest-first; the outer query flips it to timestamp
            // order. Example: with 250 rows, limit 200 and offset 0 return ids 51..250 oldest
            // first, and offset 200 returns ids 1..50.
            val cursor = db.rawQuery(
                """
                SELECT * FROM (
                    SELECT $COL_ID, $COL_ROLE, $COL_TEXT, $COL_TS FROM $TABLE
                    WHERE $COL_SESSION = ?
                    ORDER BY $COL_ID DESC LIMIT ? OFFSET ?
                ) tmp ORDER BY $COL_TS ASC
                """.trimIndent(),
                arrayOf(sessionId, limit.toString(), offset.toString())
            )
            // use closes the cursor even if building the JSON throws.
            cursor.use {
                val idxId = it.getColumnIndex(COL_ID)
                val idxRole = it.getColumnIndex(COL_ROLE)
                val idxText = it.getColumnIndex(COL_TEXT)
                val idxTs = it.getColumnIndex(COL_TS)
                while (it.moveToNext()) {
                    val obj = JSONObject()
                    obj.put("id", it.getLong(idxId).toLong())
                    obj.put("role", it.getString(idxRole))
                    obj.put("text", it.getString(idxText))
                    obj.put("timestamp", it.getLong(idxTs).toLong())
                    arr.put(obj)
                }
            }
        } catch (e: Exception) {
            // On failure the rows added so far are still returned, so the array may be empty or
            // partial.
            Log.d(TAG, "load failed: ${e.message}")
        }
        return arr
    }

    /** 删除指定 session 的全部消息 */
    fun clear(sessionId: String) {
        try {
            dbHelper.writableDatabase.delete(TABLE, "$COL_SESSION = ?", arrayOf(sessionId))
        } catch (e: Exception) {
            Log.d(TAG, "clear failed: ${e.message}")
        }
    }

    /** 清理过旧消息，只保留最近 MAX_PER_SESSION 条 */
    fun trim(sessionId: String) {
        try {
            dbHelper.writableDatabase.execSQL(
                """
                DELETE FROM $TABLE WHERE $COL_SESSION = ? AND $COL_ID NOT IN (
                    SELECT $COL_ID FROM $TABLE WHERE $COL_SESSION = ?
                    ORDER BY $COL_ID DESC LIMIT ?
                )
                """.trimIndent(),
                arrayOf(sessionId, sessionId, MAX_PER_SESSION)
            )
        } catch (e: Exception) {
            Log.d(TAG, "trim failed: ${e.message}")
        }
    }
}
