/*
 * Keeps BleService's SPP session in step with SppConnectionManager events: the current device
 * address, the SPP data processing thread and the audio mixer. On a connect (state 2), the address
 * becomes currentDevice only if it equals prepareDevice. Disconnects (state 3) and connection
 * errors tear down only when the address equals currentDevice. Every state change and error is
 * then reported to BleService with a refreshed connection count, and received data is accepted
 * only from currentDevice.
 */
package com.peltelin.bluetooth_ble

import android.util.Log
import com.peltelin.bluetooth_spp.SppConnectionManager

/**
 * BleService 的 SppConnectionCallback 实现
 * 处理所有来自 SppConnectionManager 的回调
 */
class BleServiceSppConnectionCallback : SppConnectionManager.SppConnectionCallback {
    
    override fun onConnectionStateChanged(state: Int, deviceAddress: String) {
        Log.d(BleService.TAG, "SPP连接状态变化: $state, 设备地址: $deviceAddress")
        
        // 2: 已连接, 3: 已断开, 4: 错误
        when (state) {
            2 -> {
                // Completion is reported on every connect, even one from an address other than
                // prepareDevice.
                BleService.checkSppConnectionCompletion(true)
                Log.d(BleService.TAG, "SPP连接成功，启动音频合成线程")
                if (BleService.prepareDevice == deviceAddress) {
                    BleService.currentDevice = deviceAddress
                    Log.d(BleService.TAG, "SPP连接成功，启动音频合成线程${BleService.currentDevice}")
                    BleService.startSppDataProcessThreadIfNeeded()
                    // The mixer starts only in call translation mode and only when one exists.
                    if(BleService.isCallTranslationMode && BleService.audioMixer!=null){
                        BleService.audioMixer.start()
                    }
                    else{
                        Log.d(BleService.TAG, "当前非通话翻译模式，跳过音频混音器启动")
                    }
                    // The secondary device is closed for every callTranslationMode value except 2.
                    if(BleService.callTranslationMode != 2){
                        BleService.deviceController.closeSecondaryDevice()
                    }
                }
            }
            3 -> {
                Log.d(BleService.TAG, "SPP连接断开，停止音频合成线程")
                // The non-empty check stops an event with a blank address from matching when no
                // device is current.
                if(BleService.currentDevice == deviceAddress && BleService.currentDevice != ""){
                    if(BleService.audioMixer!=null){
                        BleService.audioMixer!!.stop()
                    }
                    Log.d(BleService.TAG, "SPP连接断开，停止音频合成线程${BleService.currentDevice},deviceAddress${deviceAddress}")
                    BleService.currentDevice = ""
                    BleService.stopSppDataProcessThread()
                }
            }
            // An error only reports a failed completion; currentDevice and the data thread stay as
            // they are.
            4 -> {
                Log.d(BleService.TAG, "SPP连接错误，停止音频合成线程")
                BleService.checkSppConnectionCompletion(false)
            }
        }
        
        // 通知蓝牙服务状态变化
        BleService.notifySppConnectionStateChangedDetail(
            state,
            deviceAddress,
            null,
        )
        
        // 通知连接数量变化
        BleService.notifySppConnectionsCountChangedInternal()
    }
    
    override fun onDataReceived(data: ByteArray, deviceAddress: String) {
        // 仅接收当前设备的数据
        if(deviceAddress == BleService.currentDevice){
            BleService.addSppDataToReceiveQueue(data)
        }
    }
    
    override fun onConnectionError(error: String, deviceAddress: String) {
        Log.d(BleService.TAG, "SPP连接错误: $error, 设备地址: $deviceAddress")
        
        // 停止音频合成线程
        Log.d(BleService.TAG, "SPP连接出错，停止音频合成线程")
        BleService.audioMixer!!.stop()
        // Same guard as the disconnect branch: the session is cleared only for the current,
        // non-empty device.
        if(BleService.currentDevice == deviceAddress && BleService.currentDevice != ""){
            BleService.currentDevice = ""
            BleService.stopSppDataProcessThread()
        }
        
        // 通知蓝牙服务状态变化
        BleService.notifySppConnectionStateChangedDetail(
            4,
            deviceAddress,
            error,
        )
        
        // 通知连接数量变化
        BleService.notifySppConnectionsCountChangedInternal()
    }
}
