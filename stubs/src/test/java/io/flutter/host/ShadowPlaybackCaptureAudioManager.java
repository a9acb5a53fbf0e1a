// Stand-in for the system audio service's playback-capture registration, which Robolectric lacks:
// an AudioPolicy for MediaProjection playback capture is accepted, so the capture AudioRecord is
// created (its audio then comes from Robolectric's AudioRecord source, see StandIns).
package io.flutter.host;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class ShadowPlaybackCaptureAudioManager extends ShadowAudioManager {
    @Implementation
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
        policy.setRegistration("playback-capture-" + System.identityHashCode(policy));
        return AudioManager.SUCCESS;
    }
}
