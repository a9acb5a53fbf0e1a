/*
 * Wraps the platform LocationManager in a process-wide singleton that answers one-shot location
 * requests from a shared queue of callbacks. requestLocation checks context, permission,
 * initialization and provider state, then either serves a fix cached within five minutes or queues
 * the caller, arms a 60-second timeout and registers network and GPS listeners from an IO
 * coroutine. Fixes arrive on the main looper and pass through handleLocationResult, whose accuracy
 * and elapsed-time tiers decide whether to accept them. The first accepted fix cancels the
 * timeout, removes both listeners, refreshes the cache, then notifies and clears every queued
 * callback; a timeout or start failure drains the queue with an error instead. initialize must run
 * before requestLocation.
 */
package com.peltelin.location_service

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationProvider
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * 原生定位服务
 * 提供网络和GPS混合定位功能
 */
object NativeLocationService {
    private const val TAG = "NativeLocationService"
    private const val PERMISSION_REQUEST_CODE = 1002
    /**
     * Measured from the latest startLocationTimeout call, so a new request restarts the full 60
     * seconds for every caller already waiting.
     */
    private const val LOCATION_TIMEOUT_MS = 60000L // 60秒超时
    private var locationTimeoutHandler: android.os.Handler? = null // 实例级别的handler
    private const val MIN_TIME_BETWEEN_UPDATES = 5000L // 5秒更新间隔
    private const val MIN_DISTANCE_CHANGE_FOR_UPDATES = 10f // 10米距离变化更新
    /**
     * Only changes which log line an accepted GPS fix produces, because GPS fixes up to 100 m are
     * accepted either way.
     */
    private const val HIGH_ACCURACY_THRESHOLD = 50f // 50米精度阈值

    private var locationManager: LocationManager? = null
    private var appContext: Context? = null
    /**
     * Callers waiting for the current fix; a single accepted fix answers all of them, and success,
     * timeout and start failure each empty the list.
     */
    private val serviceCallbacks = mutableListOf<LocationCallback>()
    /**
     * Timestamp is the moment of acceptance, not the fix time, and drives the five-minute reuse
     * window in requestLocation.
     */
    private var cachedLocationData: LocationData? = null
    private var initialized = false
    /**
     * Baseline for the network acceptance tiers; reset by every request that is not served from
     * the cache.
     */
    private var locationStartTime: Long = 0L

    // GPS和网络定位监听器
    private var gpsLocationListener: LocationListener? = null
    private var networkLocationListener: LocationListener? = null

    /**
     * Error codes used here: -1 no context, -2 no permission, -3 not initialized, -4 both
     * providers off, -5 listener start threw, -6 providers off at start or timed out.
     */
    interface LocationCallback {
        fun onLocationSuccess(latitude: Double, longitude: Double)

        fun onLocationError(errorCode: Int, errorMessage: String)
    }

    /**
     * 初始化定位服务
     */
    fun initialize(context: Context) {
        // Repeated calls are ignored; after cleanup resets the flag, calling this again
        // reinitializes.
        if (initialized) {
            Log.d(TAG, "原生定位服务已初始化")
            return
        }

        // The application context outlives any activity passed in and is what the permission
        // checks, the Geocoder and the listener setup use later.
        this.appContext = context.applicationContext
        this.locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        if (locationManager == null) {
            Log.d(TAG, "无法获取LocationManager")
            return
        }

        initialized = true
        Log.d(TAG, "原生定位服务初始化完成")
    }

    /**
     * 检查GPS定位是否可用
     */
    private fun isGpsEnabled(): Boolean {
        return locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false
    }

    /**
     * 检查网络定位是否可用
     */
    private fun isNetworkEnabled(): Boolean {
        return locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ?: false
    }

    /**
     * 请求定位
     */
    fun requestLocation(callback: LocationCallback) {
        // After cleanup the context stays set, so requests fail here with -3 rather than -1 until
        // initialize runs again.
        val context = appContext
        if (context == null) {
            callback.onLocationError(-1, "定位服务未初始化")
            return
        }

        // 检查权限
        if (!checkPermissions(context)) {
            callback.onLocationError(-2, "没有定位权限")
            return
        }

        // 检查初始化状态
        if (!initialized) {
            callback.onLocationError(-3, "定位服务未初始化")
            return
        }

        // 检查定位服务是否可用
        if (!isGpsEnabled() && !isNetworkEnabled()) {
            callback.onLocationError(-4, "GPS和网络定位都不可用，请检查设置")
            return
        }

        // 检查是否有缓存的定位结果（5分钟内有效）
        if (cachedLocationData != null &&
            System.currentTimeMillis() - cachedLocationData!!.timestamp < 5 * 60 * 1000
        ) {
            // Example: a fix accepted at 10:00 is returned immediately at 10:04 with no provider
            // activity, while a request at 10:06 starts a new search.
            callback.onLocationSuccess(cachedLocationData!!.latitude, cachedLocationData!!.longitude)
            return
        }

        // 添加回调
        serviceCallbacks.add(callback)

        // 记录开始时间
        locationStartTime = System.currentTimeMillis()

        // 启动超时保护
        startLocationTimeout()

        // 在后台线程中开始定位
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // A second request before the first finishes removes the earlier listeners before
                // registering new ones, and restarts both the timeout and locationStartTime.
                startLocationUpdates()
            } catch (e: Exception) {
                // 移除超时保护
                stopLocationTimeout()
                // Every queued caller is told here, since the pending timeout has already been
                // cancelled.
                val pending = serviceCallbacks.toList()
                serviceCallbacks.clear()
                for (queued in pending) {
                    queued.onLocationError(-5, "启动定位失败: ${e.message}")
                }
            }
        }
    }

    /**
     * 启动定位更新 - 混合定位模式：网络和GPS同时启动
     */
    @Synchronized
    private fun startLocationUpdates() {
        // These early returns notify no one, so queued callers then hear only from the timeout.
        val context = appContext ?: return
        val locationManager = this.locationManager ?: return

        // 检查权限
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.d(TAG, "没有定位权限")
            return
        }

        // Clears listeners left by an earlier request so repeated calls never leave two listeners
        // on the same provider.
        stopLocationUpdates()
        Log.d(TAG, "=== 启动混合定位模式 ===")
        Log.d(TAG, "网络定位可用: ${isNetworkEnabled()}")
        Log.d(TAG, "GPS定位可用: ${isGpsEnabled()}")

        // 🌐 第一步：启动网络定位
        if (isNetworkEnabled()) {
            Log.d(TAG, "🌐 启动网络定位（优先）")
            networkLocationListener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    Log.d(TAG, "🌐 网络定位更新: 精度=${location.accuracy}米")
                    handleLocationResult(location, "NETWORK")
                }

                override fun onProviderEnabled(provider: String) {
                    Log.d(TAG, "网络提供者已启用: $provider")
                }

                override fun onProviderDisabled(provider: String) {
                    Log.d(TAG, "网络提供者已禁用: $provider")
                }

                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                    Log.d(TAG, "网络状态变化: $provider, status: $status")
                }
            }

            // Updates are throttled to at least 5 s and 10 m apart and are delivered on the main
            // thread, even though this method runs on an IO thread.
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                MIN_TIME_BETWEEN_UPDATES,
                MIN_DISTANCE_CHANGE_FOR_UPDATES,
                networkLocationListener!!,
                Looper.getMainLooper()
            )
            Log.d(TAG, "✅ 网络定位已启动")
        }

        // 🛰️ 第二步：启动GPS定位（高精度）
        if (isGpsEnabled()) {
            Log.d(TAG, "🛰️ 启动GPS定位（补充）")
            gpsLocationListener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    Log.d(TAG, "🛰️ GPS定位更新: 精度=${location.accuracy}米")
                    handleLocationResult(location, "GPS")
                }

                override fun onProviderEnabled(provider: String) {
                    Log.d(TAG, "GPS提供者已启用: $provider")
                }

                override fun onProviderDisabled(provider: String) {
                    Log.d(TAG, "GPS提供者已禁用: $provider")
                }

                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
                    when (status) {
                        LocationProvider.AVAILABLE -> Log.d(TAG, "GPS状态: 可用")
                        LocationProvider.OUT_OF_SERVICE -> Log.d(TAG, "GPS状态: 服务中断")
                        LocationProvider.TEMPORARILY_UNAVAILABLE -> Log.d(TAG, "GPS状态: 暂时不可用")
                    }
                }
            }

            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                MIN_TIME_BETWEEN_UPDATES,
                MIN_DISTANCE_CHANGE_FOR_UPDATES,
                gpsLocationListener!!,
                Looper.getMainLooper()
            )
            Log.d(TAG, "✅ GPS定位已启动")
        } else {
            Log.d(TAG, "GPS未启用，仅使用网络定位")
        }

        // 如果两种定位都不可用，通知错误
        if (!isNetworkEnabled() && !isGpsEnabled()) {
            Log.d(TAG, "❌ 所有定位服务都不可用")
            stopLocationTimeout()
            val pending = serviceCallbacks.toList()
            serviceCallbacks.clear()
            for (callback in pending) {
                callback.onLocationError(-6, "定位服务不可用")
            }
        }
    }

    /**
     * 处理定位结果 - 按来源和精度决定是否接受
     */
    private fun handleLocationResult(location: Location, provider: String) {
        Log.d(TAG, "定位结果: 来源=$provider, 精度=${location.accuracy}米, 坐标=(${location.latitude}, ${location.longitude})")

        // 判断是否接受当前定位结果
        val shouldAccept = when (provider) {
            "NETWORK" -> {
                // 网络定位：如果精度合理就接受
                if (location.accuracy <= 200) { // 200米内都接受
                    Log.d(TAG, "✅ 接受网络定位: ${location.accuracy}米")
                    true
                } else if (location.accuracy <= 1000) {
                    // 精度在200-1000米之间，5秒后接受
                    Log.d(TAG, "⚠️ 接受中等精度网络定位: ${location.accuracy}米")
                    if (System.currentTimeMillis() - locationStartTime > 5000) { // 5秒后强制接受
                        true
                    } else {
                        Log.d(TAG, "等待更高精度定位中...")
                        false
                    }
                } else if (location.accuracy <= 3000) { // 3公里以内
                    Log.d(TAG, "⚠️ 网络定位精度较低: ${location.accuracy}米")
                    // 如果等了超过10秒，就接受更低精度的结果
                    if (System.currentTimeMillis() - locationStartTime > 10000) {
                        Log.d(TAG, "接受低精度网络定位")
                        true
                    } else {
                        false
                    }
                } else {
                    Log.d(TAG, "网络定位精度过低(${location.accuracy}米)，继续等待")
                    false
                }
            }

            "GPS" -> {
                // GPS定位：100米内接受
                if (location.accuracy <= HIGH_ACCURACY_THRESHOLD) {
                    Log.d(TAG, "✅ 接受高精度GPS定位: ${location.accuracy}米")
                    true
                } else if (location.accuracy <= 100f) { // 放宽到100米
                    Log.d(TAG, "✅ 接受GPS定位: ${location.accuracy}米")
                    true
                } else {
                    Log.d(TAG, "GPS定位精度不足(${location.accuracy}米)，继续等待")
                    false
                }
            }

            else -> false
        }

        // A rejected fix changes nothing, and the listeners stay registered for the next update or
        // the timeout.
        if (shouldAccept) {
            processLocationSuccess(location)
        }
    }

    /**
     * 处理定位成功
     */
    private fun processLocationSuccess(location: Location) {
        // 移除超时保护
        stopLocationTimeout()

        // 停止定位更新（避免重复触发）
        stopLocationUpdates()

        // 获取地址信息
        getAddressFromLocation(location)

        // 创建定位数据
        cachedLocationData = LocationData(
            location.latitude,
            location.longitude,
            System.currentTimeMillis()
        )

        // 通知所有回调
        for (callback in serviceCallbacks) {
            // Each callback is guarded so that one throwing does not stop the later callbacks from
            // being notified.
            try {
                callback.onLocationSuccess(location.latitude, location.longitude)
            } catch (e: Exception) {
                Log.d(TAG, "服务回调失败: ${e.message}", e)
            }
        }

        // 清空回调列表，避免重复触发
        serviceCallbacks.clear()
    }

    /**
     * 停止定位更新
     */
    @Synchronized
    private fun stopLocationUpdates() {
        // Each listener field is nulled after removal, so calling this again, as the timeout and
        // the next request do, removes nothing twice.
        val locationManager = this.locationManager ?: return

        // 停止GPS监听
        gpsLocationListener?.let {
            locationManager.removeUpdates(it)
            gpsLocationListener = null
        }

        // 停止网络监听
        networkLocationListener?.let {
            locationManager.removeUpdates(it)
            networkLocationListener = null
        }

        Log.d(TAG, "已停止定位更新")
    }

    /**
     * 从位置信息获取地址
     */
    private fun getAddressFromLocation(location: Location): String {
        // Resolves at most one address and yields its first address line, or an empty string when
        // there is no context or the lookup throws; API 33 and later take the listener overload.
        return try {
            val context = appContext ?: return ""
            val geocoder = Geocoder(context, Locale.getDefault())
            var address = ""

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                geocoder.getFromLocation(
                    location.latitude,
                    location.longitude,
                    1
                ) { addresses ->
                    if (addresses.isNotEmpty()) {
                        address = addresses[0].getAddressLine(0) ?: ""
                    }
                }
            } else {
                @Suppress("DEPRECATION")
                val addresses =
                    geocoder.getFromLocation(location.latitude, location.longitude, 1)
                if (addresses != null && addresses.isNotEmpty()) {
                    address = addresses[0].getAddressLine(0) ?: ""
                }
            }
            address
        } catch (e: Exception) {
            Log.d(TAG, "获取地址失败: ${e.message}")
            ""
        }
    }

    /**
     * 检查权限
     */
    private fun checkPermissions(context: Context): Boolean {
        // Either coarse or fine permission is enough to proceed; the fine grant is not required.
        return hasFineLocationPermission(context) || hasCoarseLocationPermission(context)
    }

    private fun hasFineLocationPermission(context: Context): Boolean {
        return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
    }

    private fun hasCoarseLocationPermission(context: Context): Boolean {
        return PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    }

    private fun hasBackgroundLocationPermission(context: Context): Boolean {
        // Below API 29 there is no separate background permission, so true is returned.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )
        } else {
            // Android 9.0及以下不需要单独的后台定位权限
            true
        }
    }

    /**
     * 启动定位超时保护
     */
    private fun startLocationTimeout() {
        // 移除之前的超时保护
        stopLocationTimeout()

        // 创建新的超时保护
        locationTimeoutHandler = android.os.Handler(Looper.getMainLooper())
        // Runs on the main thread after 60 s unless cancelled: it removes the listeners, reports
        // -6 to each waiting caller, clears the queue and drops the handler.
        locationTimeoutHandler?.postDelayed({
            Log.d(TAG, "定位超时，停止定位请求")
            // 停止所有定位请求
            stopLocationUpdates()

            // 通知所有等待的回调超时错误
            for (callback in serviceCallbacks) {
                try {
                    callback.onLocationError(-6, "定位超时，未能在60秒内获取到位置")
                } catch (e: Exception) {
                    Log.d(TAG, "超时回调失败: ${e.message}", e)
                }
            }
            serviceCallbacks.clear()
            locationTimeoutHandler = null
        }, LOCATION_TIMEOUT_MS)
    }

    /**
     * 停止定位超时保护
     */
    private fun stopLocationTimeout() {
        // A null token removes every pending post on this handler, which cancels the one timeout
        // runnable it holds.
        locationTimeoutHandler?.removeCallbacksAndMessages(null)
        locationTimeoutHandler = null
    }

    /**
     * 清理资源
     */
    fun cleanup() {
        // The manager and context references are kept; only listeners, timeout, queue, cache and
        // the initialized flag are reset.
        stopLocationUpdates()
        stopLocationTimeout()
        serviceCallbacks.clear()
        cachedLocationData = null
        initialized = false
        Log.d(TAG, "原生定位服务已清理")
    }

    /**
     * 定位数据类
     */
    data class LocationData(
        val latitude: Double,
        val longitude: Double,
        val timestamp: Long,
    )

}
