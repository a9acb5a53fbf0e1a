/*
 * Calls SpotifySdkHelper from the running activity under Robolectric and checks, through
 * PlayerApi.received, which player commands reach the Spotify app. setUp empties that list, since
 * it is read through the class and persists between tests.
 */
package de.sytenix.spotify_sdk

import com.spotify.android.appremote.api.PlayerApi
import com.spotify.android.appremote.api.SpotifyAppRemote
import com.spotify.sdk.android.auth.AuthorizationClient
import io.flutter.host.DartSide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Nothing in the app calls the helper yet: this test is its caller, from the running MainActivity. */
@RunWith(RobolectricTestRunner::class)
class SpotifySdkHelperTest {
    private lateinit var dart: DartSide

    @Before
    fun setUp() {
        dart = DartSide.start()
        PlayerApi.received.clear()
    }

    @After
    fun tearDown() = dart.finish()

    @Test
    fun helperLogsInConnectsAndControlsTheSpotifyApp() {
        val helper = SpotifySdkHelper(dart.activity)
        assertTrue(helper.initialize("client-1", "linglink://spotify"))
        val login = shadowOf(dart.activity).nextStartedActivityForResult
        // initialize starts the login activity for result with request code 1337, passing the
        // client id as an extra.
        assertEquals(AuthorizationClient.ACTION_LOGIN to 1337, login.intent.action to login.requestCode)
        assertEquals("client-1", login.intent.getStringExtra("client_id"))
        // Idling lets the connection finish before play is sent.
        dart.idle()
        helper.play("spotify:track:4uLU6hMCjMI75M1A2tKUQC")
        helper.pause()
        // After disconnecting, the following pause is not recorded.
        helper.disconnectFromSpotify()
        helper.pause()
        assertEquals(listOf("play spotify:track:4uLU6hMCjMI75M1A2tKUQC", "pause"), PlayerApi.received)
    }

    @Test
    fun withoutAnActivityOrTheSpotifyAppNothingPlays() {
        // A context that is not an activity makes initialize throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { SpotifySdkHelper(dart.context).initialize("client-1", "linglink://spotify") }
        // With the Spotify package removed, connecting and then playing record nothing.
        shadowOf(dart.context.packageManager).removePackage(SpotifyAppRemote.SPOTIFY_PACKAGE_NAME)
        val helper = SpotifySdkHelper(dart.activity)
        helper.connectToSpotify("client-1", "linglink://spotify")
        dart.idle()
        helper.play("spotify:track:4uLU6hMCjMI75M1A2tKUQC")
        assertEquals(emptyList<String>(), PlayerApi.received)
    }
}
