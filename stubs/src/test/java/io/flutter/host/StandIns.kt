// Installs the stand-ins the Android host lacks under Robolectric (system content providers),
// before the program starts.
package io.flutter.host

import android.provider.CalendarContract
import android.provider.MediaStore
import org.robolectric.Robolectric

object StandIns {
    fun install() {
        Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
        Robolectric.setupContentProvider(MediaStoreProviderStandIn::class.java, MediaStore.AUTHORITY)
    }
}
