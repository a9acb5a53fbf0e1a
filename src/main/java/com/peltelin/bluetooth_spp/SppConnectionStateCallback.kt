/*
 * Translates SPP transport events into SppService updates. For every connection state,
 * SppService's connection check and device bookkeeping are updated first. A detailed state event
 * and then a connection-count event are published after that. Incoming bytes go to the primary or
 * secondary receive queue by comparing the sender address with prepareDevice, currentDevice and
 * secondaryDeviceMac.
 */
package com.peltelin.bluetooth_spp

import android.bluetooth.BluetoothProfile
import android.util.Log

/**
 * SPP链路状态回调实现类。
 *
 * 功能说明：
 * - 统一处理连接建立、断开、连接错误、接收数据等 SPP 传输层事件；
 * - 根据 deviceAddress 区分主/副设备通道；
 * - 激活接收队列处理管线。
 */
internal class SppConnectionStateCallback : SppConnectionManager.SppConnectionCallback {
    /**
     * SPP 链路连接状态变更回调。
     */
    override fun onConnectionStateChanged(state: Int, deviceAddress: String) {
        Log.d("SppService", "SPP连接状态变化: $state, 设备地址: $deviceAddress")
        when (state) {
            BluetoothProfile.STATE_CONNECTED -> {
                SppService.checkSppConnectionCompletion(true)
                // When the connected address matches prepareDevice and call-translation mode is
                // not 2, the secondary device is closed; in mode 2 it stays open.
                if (SppService.matchesDeviceAddress(deviceAddress, SppService.prepareDevice) && SppService.getCallTranslationMode() != 2) {
                    SppService.deviceController.closeSecondaryDevice()
                }
                SppService.tryActivateSppReceivePipeline()
                SppService.notifySppConnectionStateChangedDetail(state, deviceAddress, null)
                SppService.notifySppConnectionsCountChangedInternal()
            }
            BluetoothProfile.STATE_DISCONNECTED, BluetoothProfile.STATE_DISCONNECTING -> {
                Log.d("SppService", "SPP连接断开: $deviceAddress")
                SppService.handleSppDeviceDisconnected(deviceAddress)
                SppService.notifySppConnectionStateChangedDetail(state, deviceAddress, null)
                SppService.notifySppConnectionsCountChangedInternal()
            }
            // 4：连接错误
            4 -> {
                Log.d("SppService", "SPP连接错误，停止音频合成线程")
                // State 4 is handled like onConnectionError below: the pending connection check
                // fails and the device is cleaned up as if it had disconnected.
                SppService.checkSppConnectionCompletion(false)
                SppService.handleSppDeviceDisconnected(deviceAddress)
                SppService.notifySppConnectionStateChangedDetail(state, deviceAddress, null)
                SppService.notifySppConnectionsCountChangedInternal()
            }
            else -> {
                SppService.notifySppConnectionStateChangedDetail(state, deviceAddress, null)
                SppService.notifySppConnectionsCountChangedInternal()
            }
        }
    }

    /**
     * 接收到 SPP 原始字节流后的入口。
     */
    override fun onDataReceived(data: ByteArray, deviceAddress: String) {
        // Data is dropped without logging when the address is empty, the pipeline is not ready, or
        // the address matches no known device. Primary matches are checked first, so an address
        // equal to both a primary and the secondary device goes to the primary queue.
        if (!deviceAddress.isNullOrEmpty()) {
            if (SppService.isSppReceivePipelineReady()) {
                if (SppService.matchesDeviceAddress(deviceAddress, SppService.prepareDevice) || SppService.matchesDeviceAddress(deviceAddress, SppService.currentDevice)) {
                    SppService.addSppDataToReceiveQueue(data)
                } else if (SppService.matchesDeviceAddress(deviceAddress, SppService.secondaryDeviceMac)) {
                    SppService.addSecondarySppDataToReceiveQueue(data)
                }
                return
            }
        }
    }

    /**
     * SPP 链路错误回调。
     */
    override fun onConnectionError(error: String, deviceAddress: String) {
        Log.d("SppService", "SPP连接错误: $error, 设备地址: $deviceAddress")
        SppService.checkSppConnectionCompletion(false)
        SppService.handleSppDeviceDisconnected(deviceAddress)
        // The error text is passed along with code 4, the same code onConnectionStateChanged
        // treats as a connection error.
        SppService.notifySppConnectionStateChangedDetail(4, deviceAddress, error)
        SppService.notifySppConnectionsCountChangedInternal()
    }
}
