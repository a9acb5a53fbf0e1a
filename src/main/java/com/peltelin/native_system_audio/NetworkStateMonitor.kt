/*
 * Tracks whether an internet-capable network is available by registering a ConnectivityManager
 * callback and forwarding changes to one listener. initialize stores the listener and registers.
 * The callback keeps a set of networks reported available plus one boolean flag, and onAvailable,
 * onLost and onCapabilitiesChanged update them. dispose unregisters and clears both.
 * checkNetworkStatus is a separate one-shot query of the active network, and isNetworkRelatedError
 * matches keywords in error text.
 */
package com.peltelin.native_system_audio

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log

/**
 * 网络状态监听器，管理网络状态变化的回调
 */
class NetworkStateMonitor(private val context: Context) {
    
    private val tag = "NetworkStateMonitor"
    
    /**
     * 网络状态变化监听器接口
     */
    interface NetworkStateListener {
        fun onNetworkAvailable()
        fun onNetworkLost()
    }
    
    private var networkStateListener: NetworkStateListener? = null
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private val availableNetworks = mutableSetOf<Network>()
    /**
     * Starts true, so before any callback the monitor assumes connectivity, and
     * onCapabilitiesChanged reports a loss only when this flag changes from true.
     */
    private var isNetworkAvailable = true
    
    /**
     * 初始化网络监听
     */
    fun initialize(listener: NetworkStateListener? = null) {
        this.networkStateListener = listener
        initNetworkMonitoring()
    }
    
    /**
     * 检查当前网络状态
     */
    fun checkNetworkStatus(): Boolean {
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork
            if (activeNetwork == null) {
                false
            } else {
                val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
                if (capabilities == null) {
                    false
                } else {
                    // This query requires VALIDATED as well as INTERNET, while the registered
                    // callback tracks only INTERNET, so the two can disagree on a network that is
                    // connected but not validated.
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                }
            }
        } catch (e: Exception) {
            Log.d(tag, "检查网络状态失败: ${e.message}")
            false
        }
    }
    
    /**
     * 初始化网络状态监听
     */
    private fun initNetworkMonitoring() {
        try {
            connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            
            networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    Log.d(tag, "网络连接可用")
                    // Adding a network already in the set leaves it unchanged, but the listener is
                    // still told onNetworkAvailable each time.
                    availableNetworks.add(network)
                    isNetworkAvailable = true
                    networkStateListener?.onNetworkAvailable()
                }
                
                override fun onLost(network: Network) {
                    super.onLost(network)
                    Log.d(tag, "网络连接丢失")
                    availableNetworks.remove(network)
                    // For example, with Wi-Fi and cellular both available, losing Wi-Fi returns
                    // here and the flag stays true.
                    if (availableNetworks.isNotEmpty()) return
                    isNetworkAvailable = false
                    networkStateListener?.onNetworkLost()
                }
                
                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                    super.onCapabilitiesChanged(network, networkCapabilities)
                    val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    Log.d(tag, "网络能力变化，是否有网络: $hasInternet")
                    
                    // Only changes of the flag notify the listener, and this check looks at the
                    // single network reported here without consulting availableNetworks.
                    if (hasInternet && !isNetworkAvailable) {
                        isNetworkAvailable = true
                        networkStateListener?.onNetworkAvailable()
                    } else if (!hasInternet && isNetworkAvailable) {
                        isNetworkAvailable = false
                        networkStateListener?.onNetworkLost()
                    }
                }
            }
            
            val networkRequest = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            
            // One flag covers every network matching the request; onNetworkLost is reported
            // only once none of them remains.
            connectivityManager?.registerNetworkCallback(networkRequest, networkCallback!!)
        } catch (e: Exception) {
            Log.d(tag, "初始化网络监听失败: ${e.message}")
        }
    }
    
    /**
     * 清理资源
     */
    fun dispose() {
        // If registration failed in initNetworkMonitoring, the callback may still be set, but when
        // it was never created there is nothing to unregister.
        networkCallback?.let {
            connectivityManager?.unregisterNetworkCallback(it)
            networkCallback = null
        }
        connectivityManager = null
        availableNetworks.clear()
        networkStateListener = null
    }
    
    /**
     * 判断错误是否与网络相关
     */
    fun isNetworkRelatedError(reason: String, errorDetails: String): Boolean {
        // Matching is a case-insensitive substring test; reason "Socket closed" becomes "socket
        // closed", which contains "socket", so the result is true.
        val networkKeywords = arrayOf(
            "network", "connection", "timeout", "unreachable",
            "dns", "socket", "ssl", "tls", "certificate",
            "网络", "连接", "超时", "不可达"
        )
        
        // The two strings are joined with a space, so reason "time" with details "out" gives "time
        // out", which does not match "timeout".
        val combined = "$reason $errorDetails".lowercase()
        return networkKeywords.any { combined.contains(it.lowercase()) }
    }
}
