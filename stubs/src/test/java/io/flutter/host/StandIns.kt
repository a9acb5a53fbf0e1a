// Installs the stand-ins the Android host lacks under Robolectric (system content providers, the
// microphone), before the program starts.
package io.flutter.host

import android.provider.CalendarContract
import org.robolectric.Robolectric

object StandIns {
    fun install() {
        Robolectric.setupContentProvider(CalendarProviderStandIn::class.java, CalendarContract.AUTHORITY)
        MicStandIn.install()
    }
}
