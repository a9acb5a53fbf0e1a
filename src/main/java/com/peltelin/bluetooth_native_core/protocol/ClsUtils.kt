package com.peltelin.bluetooth_native_core.protocol

import android.bluetooth.BluetoothDevice

/**
 * 通过反射调用 BluetoothDevice 的配对方法（setPasskey 为隐藏方法），返回系统的结果
 */
object ClsUtils {
    fun setPin(btClass: Class<out BluetoothDevice>, btDevice: BluetoothDevice, pin: String): Boolean =
        btClass.getMethod("setPin", ByteArray::class.java).invoke(btDevice, pin.toByteArray()) as Boolean

    fun setPasskey(btClass: Class<out BluetoothDevice>, btDevice: BluetoothDevice, passkey: Int): Boolean =
        btClass.getMethod("setPasskey", Int::class.javaPrimitiveType).invoke(btDevice, passkey) as Boolean

    fun setPairingConfirmation(btClass: Class<out BluetoothDevice>, btDevice: BluetoothDevice, confirm: Boolean): Boolean =
        btClass.getMethod("setPairingConfirmation", Boolean::class.javaPrimitiveType).invoke(btDevice, confirm) as Boolean
}
