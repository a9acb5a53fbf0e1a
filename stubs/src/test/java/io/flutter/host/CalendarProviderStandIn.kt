// Stand-in for the system calendar provider (com.android.calendar), which Robolectric lacks: the
// Calendars, Events and Reminders tables with the columns the app reads and writes, in SQLite. It
// holds one visible, owner-access, primary calendar.
package io.flutter.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders

class CalendarProviderStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = Helper(context!!).writableDatabase
        return true
    }

    private fun table(uri: Uri) = when (uri.pathSegments.firstOrNull()) {
        "calendars" -> "Calendars"
        "events" -> "Events"
        "reminders" -> "Reminders"
        else -> throw IllegalArgumentException("Unknown URI $uri")
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        // Events are read with their calendar's display name, as the real provider's view gives them.
        val from = if (table(uri) == "Events") "EventsView" else table(uri)
        return db.query(from, projection, selection, selectionArgs, null, null, sortOrder)
    }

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
            db.execSQL("CREATE TABLE Calendars (${Calendars._ID} INTEGER PRIMARY KEY, ${Calendars.CALENDAR_DISPLAY_NAME} TEXT, " +
                "${Calendars.VISIBLE} INTEGER, ${Calendars.CALENDAR_ACCESS_LEVEL} INTEGER, ${Calendars.IS_PRIMARY} INTEGER)")
            db.execSQL("CREATE TABLE Events (${Events._ID} INTEGER PRIMARY KEY, ${Events.CALENDAR_ID} INTEGER, ${Events.TITLE} TEXT, " +
                "${Events.DESCRIPTION} TEXT, ${Events.EVENT_LOCATION} TEXT, ${Events.DTSTART} INTEGER, ${Events.DTEND} INTEGER, " +
                "${Events.ALL_DAY} INTEGER, ${Events.EVENT_TIMEZONE} TEXT, ${Events.HAS_ALARM} INTEGER)")
            db.execSQL("CREATE TABLE Reminders (${Reminders._ID} INTEGER PRIMARY KEY, ${Reminders.EVENT_ID} INTEGER, " +
                "${Reminders.MINUTES} INTEGER, ${Reminders.METHOD} INTEGER)")
            db.execSQL("CREATE VIEW EventsView AS SELECT Events.*, Calendars.${Calendars.CALENDAR_DISPLAY_NAME} AS " +
                "${Events.CALENDAR_DISPLAY_NAME} FROM Events LEFT JOIN Calendars ON Events.${Events.CALENDAR_ID} = Calendars.${Calendars._ID}")
            db.insert("Calendars", null, ContentValues().apply {
                put(Calendars.CALENDAR_DISPLAY_NAME, "Personal")
                put(Calendars.VISIBLE, 1)
                put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER)
                put(Calendars.IS_PRIMARY, 1)
            })
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }
}
