// Stand-in for the system media provider (MediaStore), which Robolectric lacks: the audio table
// (content://media/<volume>/audio/media) with the columns rows are given, in SQLite. It starts empty.
package io.flutter.host

import android.net.Uri
import android.provider.MediaStore.Audio.Media

class MediaStoreProviderStandIn : SqliteProviderStandIn(
    "CREATE TABLE audio (${Media._ID} INTEGER PRIMARY KEY, ${Media.DISPLAY_NAME} TEXT, ${Media.TITLE} TEXT, " +
        "${Media.MIME_TYPE} TEXT, ${Media.DATA} TEXT, ${Media.DURATION} INTEGER, ${Media.SIZE} INTEGER)",
) {
    override fun table(uri: Uri): String {
        require(uri.pathSegments.drop(1).take(2) == listOf("audio", "media")) { "Unknown URI $uri" }
        return "audio"
    }
}
