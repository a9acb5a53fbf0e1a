// Base of the stand-ins for system content providers that Robolectric lacks: an in-memory SQLite
// database made from the given schema, with each URI mapped to its table.
package io.flutter.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

abstract class SqliteProviderStandIn(private vararg val schema: String) : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context!!, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                schema.forEach(db::execSQL)
                seed(db)
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }.writableDatabase
        return true
    }

    protected abstract fun table(uri: Uri): String

    /** The table or view queries read; the written table unless a provider joins more in. */
    protected open fun queryTable(uri: Uri) = table(uri)

    protected open fun seed(db: SQLiteDatabase) = Unit

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        db.query(queryTable(uri), projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val id = db.insert(table(uri), null, values)
        return if (id < 0) null else ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) =
        db.update(table(uri), values, selection, selectionArgs)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) =
        db.delete(table(uri), selection, selectionArgs)

    override fun getType(uri: Uri): String? = null
}
