/*
 * Adds a fixed list of Flutter plugin instances to an engine's plugin registry, in the order
 * written. Each add has its own try block. A plugin whose construction or attachment throws an
 * Exception is logged under one tag and skipped, and the rest still register. Nothing is returned
 * and no such failure reaches the caller, so a plugin that failed to load shows up only as an
 * error in the log.
 */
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
  /**
   * Shared tag for every failure logged below, so filtering the log on it lists each plugin that
   * did not register.
   */
  private static final String TAG = "GeneratedPluginRegistrant";

  /**
   * Builds new plugin instances on each call, so calling it again on the same engine hands the
   * registry second copies of classes it already holds.
   */
  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    try {
      // Only Exception is caught. An Error such as a missing class or native library is not
      // caught, and it stops every registration after this point.
      flutterEngine.getPlugins().add(new com.peltelin.user_portrait.UserPortraitPlugin());
    } catch (Exception e) {
      // The message names both the plugin key and its class, and the exception is passed on so its
      // stack trace is logged too.
      Log.e(TAG, "Error registering plugin user_portrait, com.peltelin.user_portrait.UserPortraitPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.peltelin.native_audio_bridge.NativeAudioBridgePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin native_audio_bridge, com.peltelin.native_audio_bridge.NativeAudioBridgePlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.peltelin.native_system_audio.NativeSystemAudioPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin native_system_audio, com.peltelin.native_system_audio.NativeSystemAudioPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.peltelin.audio_enhance.AudioEnhancePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin audio_enhance, com.peltelin.audio_enhance.AudioEnhancePlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.peltelin.speech_bridge.SpeechBridgePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin speech_bridge, com.peltelin.speech_bridge.SpeechBridgePlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.peltelin.realtime_bridge.RealtimeBridgePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin realtime_bridge, com.peltelin.realtime_bridge.RealtimeBridgePlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.peltelin.aliyun_speech.AliyunSpeechPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin aliyun_speech, com.peltelin.aliyun_speech.AliyunSpeechPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.peltelin.aliyun_realtime.AliyunRealtimePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin aliyun_realtime, com.peltelin.aliyun_realtime.AliyunRealtimePlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.peltelin.doubao_speech.DoubaoSpeechPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin doubao_speech, com.peltelin.doubao_speech.DoubaoSpeechPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.peltelin.iflytek_speech.IflytekSpeechPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin iflytek_speech, com.peltelin.iflytek_speech.IflytekSpeechPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.peltelin.bailian_multimodal.BailianMultimodalPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin bailian_multimodal, com.peltelin.bailian_multimodal.BailianMultimodalPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.peltelin.microsoft_speech.MicrosoftSpeechPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin microsoft_speech, com.peltelin.microsoft_speech.MicrosoftSpeechPlugin", e);
    }
    try {
      // This entry comes from a different package from its neighbours but is registered the same
      // way; NativePluginTest exercises its channels.
      flutterEngine.getPlugins().add(new com.example.native_plugin.NativePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin native_plugin, com.example.native_plugin.NativePlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.peltelin.usb_storage.UsbStoragePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin usb_storage, com.peltelin.usb_storage.UsbStoragePlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.peltelin.location_service.LocationServicePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin location_service, com.peltelin.location_service.LocationServicePlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.peltelin.classic_bluetooth.ClassicBluetoothPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin classic_bluetooth, com.peltelin.classic_bluetooth.ClassicBluetoothPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.peltelin.bluetooth_ble.BluetoothBlePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin bluetooth_ble, com.peltelin.bluetooth_ble.BluetoothBlePlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.peltelin.bluetooth_spp.BluetoothSppPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin bluetooth_spp, com.peltelin.bluetooth_spp.BluetoothSppPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.peltelin.bluetooth_unified.BluetoothUnifiedPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin bluetooth_unified, com.peltelin.bluetooth_unified.BluetoothUnifiedPlugin", e);
    }
    // Each add is independent of the others, so another plugin would go in its own try block like
    // these.
    try {
      flutterEngine.getPlugins().add(new com.peltelin.jl_opus.OpusPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin jl_opus, com.peltelin.jl_opus.OpusPlugin", e);
    }
  }
}
