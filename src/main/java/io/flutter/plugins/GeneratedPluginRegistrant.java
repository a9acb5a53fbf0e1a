package io.flutter.plugins;

import android.util.Log;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers every Flutter plugin of the app with the engine. FlutterActivity.configureFlutterEngine
 * calls it, so MainActivity's super.configureFlutterEngine registers them all.
 */
@Keep
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.peltelin.user_portrait.UserPortraitPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin user_portrait, com.peltelin.user_portrait.UserPortraitPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.peltelin.microsoft_speech.MicrosoftSpeechPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin microsoft_speech, com.peltelin.microsoft_speech.MicrosoftSpeechPlugin", e);
    }
  }
}
