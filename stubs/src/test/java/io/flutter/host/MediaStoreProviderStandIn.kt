// Stand-in for the system media provider (MediaStore), which Robolectric lacks: the audio table
// (content://media/<volume>/audio/media) with the columns rows are given, in SQLite. It starts empty.
package io.flutter.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.MediaStore.Audio.Media

class MediaStoreProviderStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = Helper(context!!).writableDatabase
        return true
    }

    private fun table(uri: Uri): String {
        require(uri.pathSegments.drop(1).take(2) == listOf("audio", "media")) { "Unknown URI $uri" }
        return "audio"
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val id = db.insert(table(uri), null, values)
        return if (id < 0) null else ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) =
        db.update(table(uri), values, selection, selectionArgs)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) =
        db.delete(table(uri), selection, selectionArgs)

    override fun getType(uri: Uri): String? = null

    private class Helper(context: Context) : SQLiteOpenHelper(context, null, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE audio (${Media._ID} INTEGER PRIMARY KEY, ${Media.DISPLAY_NAME} TEXT, ${Media.TITLE} TEXT, " +
                "${Media.MIME_TYPE} TEXT, ${Media.DATA} TEXT, ${Media.DURATION} INTEGER, ${Media.SIZE} INTEGER)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }
}
