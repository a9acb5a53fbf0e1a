/*
 * Routes Flutter method-channel calls from the bluetooth_unified channel to either the SPP or the
 * BLE service, plus a few companion-registration and scan helpers. Most device commands go through
 * onActiveTransport, which asks preferSpp on every call which link to use. preferSpp reads the
 * live connection states of both services and only falls back to the stored reconnect hint on
 * BleCompanionManager when neither link is ahead. Meeting live Opus decoding is started before
 * live recording opens and stopped before the codec closes, with the ingress pause flag cleared
 * both times. The object keeps no state of its own, so each decision reflects the link states at
 * that moment.
 */
package com.peltelin.bluetooth_unified.host

import android.util.Log
import com.peltelin.bluetooth_ble.BleCompanionManager
import com.peltelin.bluetooth_ble.BleService
import com.peltelin.bluetooth_spp.SppService
import com.peltelin.native_audio_bridge.DeviceToAstAudioIngress
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Unified [bluetooth_unified] method-channel router.
 *
 * Device commands go to the active transport. It is inferred from per-link connection state
 * ([SppService.isConnected] / [BleService.isConnected]), falling back to the registration's
 * background reconnect transport hint.
 */
object BluetoothUnifiedMethodRouter {

    /** States 2 and 5 mean the link is ready; 1 means it is still connecting. */
    private fun isLinkReady(state: Int?): Boolean =
        state == 2 || state == 5

    /**
     * Widens isLinkReady to also accept the connecting state, so a link counts as active from the
     * start of connecting until it is ready; a null state is neither ready nor active.
     */
    private fun isLinkActive(state: Int?): Boolean =
        isLinkReady(state) || state == 1

    /**
     * Which transport should receive device commands right now?
     * 1. A **ready** link wins, SPP checked first.
     * 2. Else a link that is **connecting/ready** while the other is not wins.
     * 3. Else registration hint ([BleCompanionManager.getBackgroundReconnectUseSpp]).
     */
    private fun preferSpp(bleCompanionManager: BleCompanionManager): Boolean {
        // Both states are read fresh on every call, so the transport choice can change between two
        // consecutive commands as links connect or drop.
        val sppState = SppService.isConnected()
        val bleState = BleService.isConnected()
        // SPP is checked first, so if both links are ready SPP wins, e.g. spp=2 and ble=5 gives
        // true.
        if (isLinkReady(sppState)) return true
        if (isLinkReady(bleState)) return false
        // Reached only when neither link is ready; e.g. spp=1 (connecting) and ble=0 gives true,
        // while spp=1 and ble=1 falls through both checks to the hint.
        if (isLinkActive(sppState) && !isLinkActive(bleState)) return true
        if (isLinkActive(bleState) && !isLinkActive(sppState)) return false
        // Used when both links are idle or both are connecting, so the choice then depends only on
        // what was registered for background reconnect.
        return bleCompanionManager.getBackgroundReconnectUseSpp()
    }

    /** Connection state of whichever link [preferSpp] resolves to. */
    private fun activeConnectionState(bleCompanionManager: BleCompanionManager): Int {
        // A null BLE state is turned into 0 here so the method can return a non-null Int over the
        // channel; preferSpp itself still sees the raw nullable value.
        val sppState = SppService.isConnected()
        val bleState = BleService.isConnected() ?: 0
        // Reports the preferred link's state unless that link is idle and the other is active, in
        // which case the other link's state is returned; e.g. with both idle and the hint set to
        // SPP, the SPP state (0) is returned.
        return if (preferSpp(bleCompanionManager)) {
            if (isLinkActive(sppState) || !isLinkActive(bleState)) sppState else bleState
        } else {
            if (isLinkActive(bleState) || !isLinkActive(sppState)) bleState else sppState
        }
    }

    /** Route device command to the link indicated by [preferSpp]. */
    private inline fun <T> onActiveTransport(
        bleCompanionManager: BleCompanionManager,
        spp: () -> T,
        ble: () -> T,
    ): T {
        // The choice is made once, before the log line, so the branch taken below always matches
        // the logged useSpp value.
        val useSpp = preferSpp(bleCompanionManager)
        // The states in this log come from separate isConnected calls made after the choice, so
        // they show the states just after the decision rather than the exact values preferSpp
        // used.
        Log.i("BleCmdRouter", "[BleCmd] onActiveTransport " +
            "useSpp=$useSpp " +
            "sppState=${SppService.isConnected()} " +
            "bleState=${BleService.isConnected()}")
        // Only one lambda runs; because the function is inline, the command's return value passes
        // straight back to the caller as T without boxing a wrapper.
        return if (useSpp) spp() else ble()
    }

    /**
     * Unpauses meeting live Opus and starts Opus stream decoding on every link that is ready.
     */
    private fun armMeetingLiveOpusOnReadyTransports() {
        // The pause flag is cleared before any decoder is started, so audio can flow as soon as a
        // decoder comes up.
        DeviceToAstAudioIngress.setMeetingLiveOpusPaused(false)
        // Only links in a ready state are armed; a link that is still connecting (state 1) is
        // skipped and has no decoder started here.
        val sppReady = isLinkReady(SppService.isConnected())
        val bleReady = isLinkReady(BleService.isConnected())
        if (sppReady) {
            try {
                // These arguments match the defaults the startOpusStreamDecoding method branch
                // uses when the caller passes none. Each start has its own try so a failure on SPP
                // does not stop the BLE attempt.
                SppService.startOpusStreamDecoding(false, 1, 16000, 40)
            } catch (e: Exception) {
                Log.w("BleCmdRouter", "pre-arm SPP Opus failed: ${e.message}")
            }
        }
        if (bleReady) {
            try {
                BleService.startOpusStreamDecoding(false, 1, 16000, 40)
            } catch (e: Exception) {
                Log.w("BleCmdRouter", "pre-arm BLE Opus failed: ${e.message}")
            }
        }
        Log.i("BleCmdRouter", "[BleCmd] armMeetingLiveOpus sppReady=$sppReady bleReady=$bleReady")
    }

    /**
     * Stops decoding on both services whatever their link state, each in its own try, so an
     * exception from one stop still lets the other stop and the final flag reset run.
     */
    private fun stopMeetingLiveOpusOnAllTransports() {
        try {
            SppService.stopOpusStreamDecoding()
        } catch (e: Exception) {
            Log.w("BleCmdRouter", "stop SPP Opus failed: ${e.message}")
        }
        try {
            BleService.stopOpusStreamDecoding()
        } catch (e: Exception) {
            Log.w("BleCmdRouter", "stop BLE Opus failed: ${e.message}")
        }
        // The ingress pause flag ends up cleared after stopping, the same value
        // armMeetingLiveOpusOnReadyTransports sets before starting.
        DeviceToAstAudioIngress.setMeetingLiveOpusPaused(false)
    }

    /**
     * Dispatches on the method name; every branch replies through result once when its calls
     * return normally, and any name not listed gets notImplemented. Values returned by
     * device-controller calls are passed to result.success unchanged, so they must be types the
     * Flutter standard codec can encode.
     */
    fun handle(call: MethodCall, result: MethodChannel.Result, bleCompanionManager: BleCompanionManager) {
        when (call.method) {
            "getProductPid" -> {
                // A missing PID is reported as an empty string rather than null.
                result.success(bleCompanionManager.getPairedPid() ?: "")
            }
            "connect" -> {
                // The address argument takes priority; without it the stored paired MAC is used.
                // If both are null or empty, no connect is attempted but the call still succeeds
                // with null.
                val address = call.argument<String>("address") ?: bleCompanionManager.getPairedMacAddress()
                val pid = call.argument<String>("pid")
                if (!address.isNullOrEmpty()) {
                    // A blank PID is not stored, and the PID is stored before preferSpp runs
                    // below.
                    if (!pid.isNullOrBlank()) bleCompanionManager.overwritePairedPid(pid, address)
                    // The PID is passed only to the SPP connect; the BLE connect takes just the
                    // address.
                    if (preferSpp(bleCompanionManager)) {
                        SppService.connect(address, pid)
                    } else {
                        BleService.connect(address)
                    }
                }
                // Replies null whether or not a connect was started, so callers learn the outcome
                // from the connection state methods, not from this result.
                result.success(null)
            }
            "disconnect" -> {
                // Best-effort disconnect of both transports.
                try { SppService.disconnect() } catch (_: Exception) {}
                // Exceptions from either disconnect are swallowed so the second disconnect and the
                // reply always run.
                try { BleService.disconnect() } catch (_: Exception) {}
                result.success(null)
            }
            "getBatteryLevel" -> {
                // Uses the same getBatteryInfo call as the getBatteryInfo method, so both method
                // names return the same value.
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getBatteryInfo() }, { BleService.deviceController.getBatteryInfo() }))
            }
            "openA2DPDecoder" -> {
                Log.d("openA2DPDecoder", "openA2DPDecoder")
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.openCallTranslation() }, { BleService.deviceController.openCallTranslation() }))
            }
            "setEqualizerValue" -> {
                // A missing list becomes empty and a missing mode becomes 0; both are forwarded to
                // the device controller without range checks.
                val values = call.argument<List<Int>>("values") ?: emptyList()
                val mode = call.argument<Int>("mode") ?: 0
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.setEqualizerValue(mode, values) }, { BleService.deviceController.setEqualizerValue(mode, values) }))
            }
            "getEqConfig" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getEqConfig() }, { BleService.deviceController.getEqConfig() }))
            }
            "toggleTranslationStatus" -> {
                // Accepts either a bare integer argument or a map with a status entry; e.g.
                // arguments 3 gives 3, a map with status 3 gives 3, and a map whose status is the
                // string "3" fails the Int cast and gives 0.
                val status: Int = when (val arg = call.arguments) {
                    is Int -> arg
                    is Map<*, *> -> (arg["status"] as? Int) ?: 0
                    else -> 0
                }
                result.success(onActiveTransport(
                    bleCompanionManager,
                    { SppService.deviceController.toggleTranslationStatus(status) },
                    { BleService.deviceController.toggleTranslationStatus(status) },
                ))
            }
            "setWakeup" -> {
                val wakeup = call.argument<Boolean>("wakeup")
                if (wakeup != null) {
                    // Only the BLE service has this flag set; a null or missing wakeup argument
                    // leaves the current value unchanged.
                    BleService.isWakeup = wakeup
                }
                // Replies with an empty string rather than a boolean, whether or not the flag
                // changed.
                result.success("")
            }
            "openEncoder" -> {
                // Arming runs before the device is told to open live recording, so decoders on
                // ready links are running and unpaused when the recording is opened.
                armMeetingLiveOpusOnReadyTransports()
                result.success(onActiveTransport(
                    bleCompanionManager,
                    { SppService.deviceController.openLiveRecording() },
                    { BleService.deviceController.openLiveRecording() },
                ))
            }
            "openDecoder" -> {
                result.success(onActiveTransport(
                    bleCompanionManager,
                    { SppService.deviceController.openAudioVideoRecording() },
                    { BleService.deviceController.openAudioVideoRecording() },
                ))
            }
            "openCallRecordDecoder" -> {
                result.success(onActiveTransport(
                    bleCompanionManager,
                    { SppService.deviceController.openCallRecording() },
                    { BleService.deviceController.openCallRecording() },
                ))
            }
            "pauseLiveRecording" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.pauseLiveRecording() }, { BleService.deviceController.pauseLiveRecording() }))
            }
            "resumeLiveRecording" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.resumeLiveRecording() }, { BleService.deviceController.resumeLiveRecording() }))
            }
            "closeCodec" -> {
                // Decoding on both links stops before closeCodec is sent to the active transport,
                // and the order is not reversed.
                stopMeetingLiveOpusOnAllTransports()
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.closeCodec() }, { BleService.deviceController.closeCodec() }))
            }
            "setWorkMode" -> {
                val mode = call.argument<Int>("mode") ?: 0
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.setWorkMode(mode) }, { BleService.deviceController.setWorkMode(mode) }))
            }
            "getWorkMode" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getWorkMode() }, { BleService.deviceController.getWorkMode() }))
            }
            "getTranslationMode" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getTranslationMode() }, { BleService.deviceController.getTranslationMode() }))
            }
            "setNoiseReductionLevel" -> {
                val level = call.argument<Int>("level") ?: 0
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.setNoiseReductionLevel(level) }, { BleService.deviceController.setNoiseReductionLevel(level) }))
            }
            "getNoiseReductionLevel" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getNoiseReductionLevel() }, { BleService.deviceController.getNoiseReductionLevel() }))
            }
            "getNoiseReductionLevels" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getNoiseReductionLevels() }, { BleService.deviceController.getNoiseReductionLevels() }))
            }
            "getBatteryInfo" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getBatteryInfo() }, { BleService.deviceController.getBatteryInfo() }))
            }
            "getVolumeInfo" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getVolumeInfo() }, { BleService.deviceController.getVolumeInfo() }))
            }
            "setAutoShutdown" -> {
                val minutes = call.argument<Int>("minutes") ?: 0
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.setAutoShutdown(minutes) }, { BleService.deviceController.setAutoShutdown(minutes) }))
            }
            "factoryReset" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.factoryReset() }, { BleService.deviceController.factoryReset() }))
            }
            "getHeadsetStatus" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getHeadsetStatus() }, { BleService.deviceController.getHeadsetStatus() }))
            }
            "getBluetoothName" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getBluetoothName() }, { BleService.deviceController.getBluetoothName() }))
            }
            "setBluetoothName" -> {
                val name = call.argument<String>("name") ?: ""
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.setBluetoothName(name) }, { BleService.deviceController.setBluetoothName(name) }))
            }
            "getFirmwareCrc" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getFirmwareCrc() }, { BleService.deviceController.getFirmwareCrc() }))
            }
            "getLicense" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getLicense() }, { BleService.deviceController.getLicense() }))
            }
            "getProductId" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getProductId() }, { BleService.deviceController.getProductId() }))
            }
            "getEarDetectionStatus" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getEarDetectionStatus() }, { BleService.deviceController.getEarDetectionStatus() }))
            }
            "setKeySetting" -> {
                val keyType = call.argument<Int>("type") ?: 0
                val function = call.argument<Int>("function") ?: 0
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.setKeySetting(keyType, function) }, { BleService.deviceController.setKeySetting(keyType, function) }))
            }
            "getKeyConfig" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getKeyConfig() }, { BleService.deviceController.getKeyConfig() }))
            }
            "getAncMode" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getAncMode() }, { BleService.deviceController.getAncMode() }))
            }
            "getAncFadeParams" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getAncFadeParams() }, { BleService.deviceController.getAncFadeParams() }))
            }
            "getTransparencyLevel" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getTransparencyLevel() }, { BleService.deviceController.getTransparencyLevel() }))
            }
            "getTransparencyLevels" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getTransparencyLevels() }, { BleService.deviceController.getTransparencyLevels() }))
            }
            "setAncMode" -> {
                val mode = call.argument<Int>("mode") ?: 0
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.setAncMode(mode) }, { BleService.deviceController.setAncMode(mode) }))
            }
            "getDualConnectionStatus" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getDualConnectionStatus() }, { BleService.deviceController.getDualConnectionStatus() }))
            }
            "getTwsStatus" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getTwsStatus() }, { BleService.deviceController.getTwsStatus() }))
            }
            "getDeviceFunctionInfo" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getDeviceFunctionInfo() }, { BleService.deviceController.getDeviceFunctionInfo() }))
            }
            "getDynamicBassRange" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getDynamicBassRange() }, { BleService.deviceController.getDynamicBassRange() }))
            }
            "getDynamicBassSwitch" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getDynamicBassSwitch() }, { BleService.deviceController.getDynamicBassSwitch() }))
            }
            "getDynamicBassLevel" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getDynamicBassLevel() }, { BleService.deviceController.getDynamicBassLevel() }))
            }
            "getAutoAnswerStatus" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getAutoAnswerStatus() }, { BleService.deviceController.getAutoAnswerStatus() }))
            }
            "getVoiceRecognitionStatus" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getVoiceRecognitionStatus() }, { BleService.deviceController.getVoiceRecognitionStatus() }))
            }
            "getWearingStatus" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getWearingStatus() }, { BleService.deviceController.getWearingStatus() }))
            }
            "getSound3D" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getSound3D() }, { BleService.deviceController.getSound3D() }))
            }
            "getPromptToneConfig" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getPromptToneConfig() }, { BleService.deviceController.getPromptToneConfig() }))
            }
            "getPlaybackStatus" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getPlaybackStatus() }, { BleService.deviceController.getPlaybackStatus() }))
            }
            "getStorageFileList" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getStorageFileList() }, { BleService.deviceController.getStorageFileList() }))
            }
            "getStorageFileSize" -> {
                val name = call.argument<String>("fileName") ?: ""
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getStorageFileSize(name) }, { BleService.deviceController.getStorageFileSize(name) }))
            }
            "getStorageFile" -> {
                val name = call.argument<String>("fileName") ?: ""
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getStorageFile(name) }, { BleService.deviceController.getStorageFile(name) }))
            }
            "deleteStorageFile" -> {
                val name = call.argument<String>("fileName") ?: ""
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.deleteStorageFile(name) }, { BleService.deviceController.deleteStorageFile(name) }))
            }
            "deleteAllStorageFiles" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.deleteAllStorageFiles() }, { BleService.deviceController.deleteAllStorageFiles() }))
            }
            "getLedStatus" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getLedStatus() }, { BleService.deviceController.getLedStatus() }))
            }
            "setLedEnabled" -> {
                val enabled = call.argument<Boolean>("enabled") ?: false
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.setLedEnabled(enabled) }, { BleService.deviceController.setLedEnabled(enabled) }))
            }
            "setFindEarphonesEnabled" -> {
                val enabled = call.argument<Boolean>("enabled") ?: false
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.setFindEarphonesEnabled(enabled) }, { BleService.deviceController.setFindEarphonesEnabled(enabled) }))
            }
            "getTwsSupport" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getTwsSupport() }, { BleService.deviceController.getTwsSupport() }))
            }
            "getAllEqParams" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getAllEqParams() }, { BleService.deviceController.getAllEqParams() }))
            }
            "getMaxPacketLength" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.getMaxPacketLength() }, { BleService.deviceController.getMaxPacketLength() }))
            }
            "getConnectedEar" -> {
                result.success(onActiveTransport(
                    bleCompanionManager,
                    { SppService.deviceController.getConnectedEar() },
                    { BleService.deviceController.getConnectedEar() },
                ))
            }
            "getConnectedPhones" -> {
                result.success(onActiveTransport(
                    bleCompanionManager,
                    { SppService.deviceController.getConnectedPhones() },
                    { BleService.deviceController.getConnectedPhones() },
                ))
            }
            "getDeviceVersion" -> {
                result.success(onActiveTransport(
                    bleCompanionManager,
                    { SppService.deviceController.getDeviceVersion() },
                    { BleService.deviceController.getDeviceVersion() },
                ))
            }
            "startOpusStreamDecoding" -> {
                // Defaults are false, 1 channel, 16000 sample rate and packet size 40, the same
                // values used when arming meeting live Opus; unlike arming, only the transport
                // chosen by preferSpp is started.
                val hasHeader = call.argument<Boolean>("hasHeader") ?: false
                val channel = call.argument<Int>("channel") ?: 1
                val sampleRate = call.argument<Int>("sampleRate") ?: 16000
                val packetSize = call.argument<Int>("packetSize") ?: 40
                result.success(onActiveTransport(
                    bleCompanionManager,
                    { SppService.startOpusStreamDecoding(hasHeader, channel, sampleRate, packetSize) },
                    { BleService.startOpusStreamDecoding(hasHeader, channel, sampleRate, packetSize) },
                ))
            }
            "stopOpusStreamDecoding" -> {
                result.success(onActiveTransport(bleCompanionManager, { SppService.stopOpusStreamDecoding() }, { BleService.stopOpusStreamDecoding() }))
            }
            "setLdacEnabled" -> {
                val enabled = call.argument<Boolean>("enabled") ?: false
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.setLdacEnabled(enabled) }, { BleService.deviceController.setLdacEnabled(enabled) }))
            }
            "startOtaUpgrade" -> {
                val filePath = call.argument<String>("filePath")
                val deviceVersion = call.argument<String>("version")
                // Both the file path and the version string are required; an empty string passes
                // this check and is forwarded.
                if (filePath == null || deviceVersion == null) {
                    result.error("INVALID_PARAM", "文件路径或版本号不能为空", null)
                    // Returns from handle itself, so no success reply follows the error.
                    return
                }
                result.success(onActiveTransport(
                    bleCompanionManager,
                    { SppService.deviceController.startOtaUpgrade(filePath, deviceVersion) },
                    { BleService.deviceController.startOtaUpgrade(filePath, deviceVersion) },
                ))
            }
            "stopOtaUpgrade" -> {
                result.success(onActiveTransport(
                    bleCompanionManager,
                    { SppService.deviceController.stopOtaUpgrade() },
                    { BleService.deviceController.stopOtaUpgrade() },
                ))
            }
            "connectBle" -> {
                // Bypasses preferSpp and always uses BLE; the address key is tried first and
                // deviceId is the fallback key.
                val deviceId = call.argument<String>("address") ?: call.argument<String>("deviceId")
                if (deviceId.isNullOrEmpty()) {
                    result.success(false)
                } else {
                    BleService.connect(deviceId)
                    // True means only that a connect was started, not that the link is up.
                    result.success(true)
                }
            }
            "disconnectBle" -> {
                BleService.disconnect()
                result.success(true)
            }
            "isConnected" -> {
                // Both isConnected and isBleConnected return the state of the preferred link,
                // which may be the SPP state despite the method name.
                result.success(activeConnectionState(bleCompanionManager))
            }
            "isBleConnected" -> {
                result.success(activeConnectionState(bleCompanionManager))
            }
            "startBleScan" -> {
                Log.d("startBleScan", "startBleScan")
                val uuids = call.argument<List<String>>("uuids") ?: emptyList()
                // The timeout argument is in milliseconds and widened to Long; when absent the
                // scan runs 15000 ms.
                val scanDurationMillis = call.argument<Int>("timeout")?.toLong() ?: 15_000L
                val force = call.argument<Boolean>("force") ?: false
                result.success(BleService.startScan(uuids, scanDurationMillis, force))
            }
            "startScan" -> {
                Log.d("startScan", "startScan")
                val uuids = call.argument<List<String>>("uuids") ?: emptyList()
                val force = call.argument<Boolean>("force") ?: false
                // No duration is passed, so BleService.startScan's own default applies rather than
                // the 15000 ms used by startBleScan.
                result.success(BleService.startScan(uuids, force = force))
            }

            "stopBleScan" -> {
                BleService.stopScan()
                result.success(true)
            }
            "stopScan" -> {
                BleService.stopScan()
                result.success(true)
            }
            "getDeviceInfo" -> {
                val deviceName = call.argument<String>("deviceName")
                if (deviceName.isNullOrEmpty()) {
                    // A null or empty name replies null without querying BleService; getDeviceList
                    // below replies an empty list in the same case.
                    result.success(null)
                } else {
                    result.success(BleService.getDeviceInfo(deviceName))
                }
            }
            "getDeviceList" -> {
                val deviceName = call.argument<String>("deviceName")
                if (deviceName.isNullOrEmpty()) {
                    result.success(emptyList<Any>())
                } else {
                    result.success(BleService.getDeviceInfos(deviceName))
                }
            }
            "startSppScan" -> {
                // SPP scans default to 10000 ms, shorter than the BLE default in startBleScan.
                val scanDurationMillis = call.argument<Int>("timeout")?.toLong() ?: 10_000L
                result.success(SppService.startScan(scanDurationMillis))
            }
            "stopSppScan" -> {
                SppService.stopScan()
                result.success(true)
            }
            "connectSpp" -> {
                val deviceId = call.argument<String>("address")
                // The PID is passed to connect even when it is blank; only storing it is skipped.
                val pid = call.argument<String?>("pid")
                if (deviceId.isNullOrEmpty()) {
                    result.success(false)
                } else {
                    // Register the PID for this address before connecting.
                    if (!pid.isNullOrBlank()) {
                        bleCompanionManager.overwritePairedPid(pid, deviceId)
                    }
                    SppService.connect(deviceId, pid)
                    result.success(true)
                }
            }
            "disconnectSpp" -> {
                SppService.disconnect()
                result.success(true)
            }
            "registerBackgroundScan" -> {
                val macAddress = call.argument<String>("macAddress")
                val name = call.argument<String>("name")
                val uuids = call.argument<List<String>>("uuids")
                // Every argument here may be null and is forwarded unchanged; the reconnect flag
                // is the registration hint that preferSpp later falls back to.
                val useSppForBackgroundReconnect = call.argument<Boolean>("useSppForBackgroundReconnect")
                Log.d(
                    "registerBackgroundScan",
                    "macAddress: $macAddress, name: $name, uuids: $uuids, " +
                        "useSppForBackgroundReconnect=$useSppForBackgroundReconnect"
                )
                bleCompanionManager.registerBackgroundScan(macAddress, name, uuids, useSppForBackgroundReconnect)
                result.success(true)
            }
            "unregisterBackgroundScan" -> {
                bleCompanionManager.unregisterBackgroundScan()
                result.success(true)
            }
            "isCompanionSupported" -> {
                result.success(bleCompanionManager.isCompanionDeviceManagerSupported())
            }
            "clearAssociations" -> {
                // The background scan is unregistered before the stored UUID, MAC and name are
                // cleared; the stored PID is not among the values cleared here.
                bleCompanionManager.unregisterBackgroundScan()
                bleCompanionManager.clearPairedUuid()
                bleCompanionManager.clearPairedMacAddress()
                bleCompanionManager.clearPairedName()
                result.success(true)
            }
            "getPairedMacAddress" -> {
                result.success(bleCompanionManager.getPairedMacAddress())
            }
            "savePairedMacAddress" -> {
                val macAddress = call.argument<String>("macAddress")
                // Only a null address is rejected; an empty string is saved as given.
                if (macAddress == null) {
                    result.error("INVALID_ARGUMENT", "MAC地址参数不能为空", null)
                } else {
                    bleCompanionManager.savePairedMacAddress(macAddress)
                    result.success(true)
                }
            }
            "verifyDeviceCanPair" -> {
                // Replies true without inspecting the call or any device.
                result.success(true)
            }
            "closeSecondaryDevice" -> {
                // Routed like the other device commands, so it goes to whichever link preferSpp
                // picks at this moment.
                result.success(onActiveTransport(bleCompanionManager, { SppService.deviceController.closeSecondaryDevice() }, { BleService.deviceController.closeSecondaryDevice() }))
            }
            else -> result.notImplemented()
        }
    }
}
