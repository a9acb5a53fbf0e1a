// Stand-in for the system calendar provider (com.android.calendar), which Robolectric lacks: the
// Calendars, Events and Reminders tables with the columns the app reads and writes, in SQLite. It
// holds one visible, owner-access, primary calendar.
package io.flutter.host

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders

class CalendarProviderStandIn : SqliteProviderStandIn(
    "CREATE TABLE Calendars (${Calendars._ID} INTEGER PRIMARY KEY, ${Calendars.CALENDAR_DISPLAY_NAME} TEXT, " +
        "${Calendars.VISIBLE} INTEGER, ${Calendars.CALENDAR_ACCESS_LEVEL} INTEGER, ${Calendars.IS_PRIMARY} INTEGER)",
    "CREATE TABLE Events (${Events._ID} INTEGER PRIMARY KEY, ${Events.CALENDAR_ID} INTEGER, ${Events.TITLE} TEXT, " +
        "${Events.DESCRIPTION} TEXT, ${Events.EVENT_LOCATION} TEXT, ${Events.DTSTART} INTEGER, ${Events.DTEND} INTEGER, " +
        "${Events.ALL_DAY} INTEGER, ${Events.EVENT_TIMEZONE} TEXT, ${Events.HAS_ALARM} INTEGER)",
    "CREATE TABLE Reminders (${Reminders._ID} INTEGER PRIMARY KEY, ${Reminders.EVENT_ID} INTEGER, " +
        "${Reminders.MINUTES} INTEGER, ${Reminders.METHOD} INTEGER)",
    "CREATE VIEW EventsView AS SELECT Events.*, Calendars.${Calendars.CALENDAR_DISPLAY_NAME} AS " +
        "${Events.CALENDAR_DISPLAY_NAME} FROM Events LEFT JOIN Calendars ON Events.${Events.CALENDAR_ID} = Calendars.${Calendars._ID}",
) {
    override fun table(uri: Uri) = when (uri.pathSegments.firstOrNull()) {
        "calendars" -> "Calendars"
        "events" -> "Events"
        "reminders" -> "Reminders"
        else -> throw IllegalArgumentException("Unknown URI $uri")
    }

    // Events are read with their calendar's display name, as the real provider's view gives them.
    override fun queryTable(uri: Uri) = if (table(uri) == "Events") "EventsView" else table(uri)

    override fun seed(db: SQLiteDatabase) {
        db.insert("Calendars", null, ContentValues().apply {
            put(Calendars.CALENDAR_DISPLAY_NAME, "Personal")
            put(Calendars.VISIBLE, 1)
            put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER)
            put(Calendars.IS_PRIMARY, 1)
        })
    }
}
