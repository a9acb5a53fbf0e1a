/*
 * Gets one device location for Flutter method-channel calls through the platform LocationManager
 * and handles the location permission checks and requests around it. initialize stores the
 * application context and LocationManager. getCurrentLocation checks permissions and the location
 * switch, then calls requestLocation. requestLocation either answers from a five-minute cache or
 * queues the callback, arms a 60-second timeout and, on the main looper, registers GPS and network
 * listeners and tries the last known fix. The first fix goes through handleLocationResult, which
 * stops the timer, removes the listener, refreshes the cache and answers the whole queue; if the
 * timer fires first, the queue gets error -5 instead. Only one system permission request runs at a
 * time, and callers arriving meanwhile wait in a list that onRequestPermissionsResult answers with
 * the same result.
 */
package com.peltelin.location_service

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodChannel

//定位服务（处理用户后台授权问题）
object LocationService {

    private const val TAG = "LocationService"
    /**
     * Used by startLocationTimeout: 60000 ms is the longest a queued caller waits before getting
     * error -5.
     */
    private const val LOCATION_TIMEOUT_MS = 60000L // 60秒超时
    /**
     * onRequestPermissionsResult only handles this code, so the host activity must forward its
     * permission results here.
     */
    const val PERMISSION_REQUEST_CODE = 1001

    // Application context for application
    internal var appcontext: Context? = null
    /**
     * Set only after the LocationManager lookup succeeds, so appcontext can be non-null while this
     * is still false; requestLocation then answers -3.
     */
    internal var initialized = false
    private var locationManager: LocationManager? = null

    /**
     * Non-null only while the permission monitor runs; startPermissionMonitor uses it as its guard
     * against starting twice.
     */
    internal var permissionRetryHandler: Handler? = null
    private var permissionRetryRunnable: Runnable? = null

    // 缓存location数据
    private var cachedLocationData: LocationData? = null

    // location请求参数
    private var locationStartTime: Long = 0

    /**
     * The caller whose system permission dialog is outstanding; anyone asking meanwhile goes into
     * pendingPermissionCallbacks.
     */
    private var permissionRequestCallback: MethodChannel.Result? = null
    private val pendingPermissionCallbacks = mutableListOf<MethodChannel.Result>()

    /**
     * Callers waiting for a fix. They share one timeout and one listener registration, and
     * handleLocationResult or failQueuedCallbacks empties the list.
     */
    private val serviceCallbacks = mutableListOf<LocationCallback>()
    private var locationTimeoutHandler: Handler? = null

    /**
     * 判断App当前是否在前台运行
     */
   fun isAppInForeground(context: Context): Boolean {
        try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // A null process list counts as not foreground.
            val appProcesses = am.runningAppProcesses ?: return false
            val pkgName = context.packageName
            for (appProcess in appProcesses) {
                // Only this app's own process name at IMPORTANCE_FOREGROUND counts; any other
                // importance, such as visible or service, counts as background.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    appProcess.processName == pkgName) {
                    return true
                }
            }
        } catch (e: Exception) {
            // A failed check returns false, so the app is treated as background and on Android 10+
            // needs background permission.
            Log.d(TAG, "检查应用状态失败: ${e.message}", e)
        }
        return false
    }

    fun initialize(context: Context) {
        // Repeat calls do nothing once setup has succeeded, but a failed setup can be retried.
        if (initialized) {
            Log.d(TAG, "定位服务已初始化")
            return
        }

        // Keeps the application context, not the passed one, so the long-lived object does not
        // hold on to an Activity.
        appcontext = context.applicationContext

        try {
            // 使用原生LocationManager
            locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            initialized = true
            Log.d(TAG, "定位服务初始化完成 - 使用原生LocationManager")
        } catch (e: Exception) {
            Log.d(TAG, "定位初始化失败: ${e.message}", e)
        }
    }

    /**
     * Rejections come in this order: -1 no context, -2 missing permission, -6 location switched
     * off, -3 not initialized. Then a cache hit answers at once. Otherwise the callback is queued
     * and later gets a fix, -4 if startup throws, or -5 on timeout.
     */
    fun requestLocation(callback: LocationCallback) {
        val context = appcontext ?: run {
            callback.onLocationError(-1, "定位服务未初始化")
            return
        }

        // 检查定位权限
        if (!hasForegroundLocationPermission(context)) {
            callback.onLocationError(-2, "定位权限没有")
            return
        }

        // 在Android 10+ 且 应用后台运行
        if (!isAppInForeground(context)) {
            // Below Android 10 the background check is skipped; hasBackgroundLocationPermission
            // would return true there anyway.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!hasBackgroundLocationPermission(context)) {
                    callback.onLocationError(-2, "后台定位权限需要打开始终定位权限才可，请打开app重新设置权限后再使用")
                    return
                }
            }
        }

        // 检查定位服务是否开启
        if (!isLocationServiceEnabled(context)) {
            callback.onLocationError(-6, "定位服务未开启，请在系统设置中打开位置服务开关")
            return
        }

        // Reached when appcontext was stored but the LocationManager lookup in initialize threw.
        if (!initialized) {
            callback.onLocationError(-3, "定位服务未初始化")
            return
        }

        // 检查缓存是否有效（5分钟内）
        cachedLocationData?.let { cached ->
            val now = System.currentTimeMillis()
            // 300000 ms is five minutes. For example, a fix cached at time t is served to a
            // request at t+299999, while one at t+300000 starts a fresh lookup.
            if (now - cached.timestamp < 300000) { // 5分钟缓存
                callback.onLocationSuccess(cached.latitude, cached.longitude)
                return
            }
        }

        // 添加回调到队列
        serviceCallbacks.add(callback)

        // 记录开始定位时间
        locationStartTime = System.currentTimeMillis()

        // 启动60秒超时计时器
        startLocationTimeout()

        // 在主线程调用location请求
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            try {
                // Registration and the immediate last-known result run on the main looper, the
                // same one the listener and timer use, so queued callers are answered on the main
                // thread.
                requestLocationUpdates(context)
            } catch (e: Exception) {
                // A failure to start stops the shared timeout and answers every queued caller.
                stopLocationTimeout()
                failQueuedCallbacks(-4, "启动定位失败: ${e.message}", "服务回调失败")
            }
        }
    }

    /** Answers every queued caller with the error, each removed once answered. */
    private fun failQueuedCallbacks(code: Int, message: String, logLabel: String) {
        // Each callback is removed after it is called, even if it throws, so it gets exactly this
        // one answer.
        val callbacks = serviceCallbacks.iterator()
        while (callbacks.hasNext()) {
            val callback = callbacks.next()
            try {
                callback.onLocationError(code, message)
            } catch (e: Exception) {
                Log.d(TAG, "$logLabel: ${e.message}", e)
            }
            callbacks.remove()
        }
    }

    private fun requestLocationUpdates(context: Context) {
        val hasFinePermission = (ActivityCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED)

        val hasCoarsePermission = (ActivityCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED)

        // With neither permission this returns silently, leaving queued callers to be answered
        // only by the 60-second timeout.
        if (!hasFinePermission && !hasCoarsePermission) {
            return
        }

        // GPS定位配置
        if (locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) {
            locationManager?.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                2000L, // 2秒
                10F,   // 10米
                locationListener,
                Looper.getMainLooper()
            )
        }

        // 网络定位配置
        if (locationManager?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true) {
            locationManager?.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                2000L, // 2秒
                10F,   // 10米
                locationListener,
                Looper.getMainLooper()
            )
        }

        // 定位结果
        val gpsLocation = locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        val networkLocation = locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

        // Picks the newer fix by Location.time. On equal times the network fix wins, since the
        // comparison is strictly greater.
        val bestLocation = when {
            gpsLocation != null && networkLocation != null -> {
                // 选择时间更新的定位
                if (gpsLocation.time > networkLocation.time) gpsLocation else networkLocation
            }
            gpsLocation != null -> gpsLocation
            networkLocation != null -> networkLocation
            else -> null
        }

        bestLocation?.let { location ->
            // 检查位置是否在有效时间内（5分钟）
            val currentTime = System.currentTimeMillis()
            // A last-known fix five minutes old or older is ignored, and the listeners keep
            // waiting for a live one.
            if (currentTime - location.time < 300000) { // 5分钟
                handleLocationResult(location)
            }
        }
    }

    // 定位监听器
    private val locationListener = object : LocationListener {
        // The first fix from either provider ends the whole request, because handleLocationResult
        // removes this listener.
        override fun onLocationChanged(location: Location) {
            handleLocationResult(location)
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }

        override fun onProviderEnabled(provider: String) {
            // 提供程序启用
        }

        override fun onProviderDisabled(provider: String) {
            // 提供程序禁用
        }
    }

    /**
     * A null location is ignored. The cache stores the time of storing, not Location.time, so a
     * four-minute-old last-known fix can still be served from the cache for five more minutes.
     */
    private fun handleLocationResult(location: Location?) {
        location?.let {
            // 在调用日志中添加定位来源
            val locationSource = location.provider
            Log.d(TAG, "定位结果: 来源=$locationSource, 精度=${it.accuracy}米, 坐标=(${it.latitude}, ${it.longitude})")

            // The timer is stopped before callers are answered, so it cannot later fail callers
            // that joined after this fix.
            stopLocationTimeout()

            // 停止更新
            try {
                if (locationManager != null) {
                    locationManager?.removeUpdates(locationListener)
                }
            } catch (e: Exception) {
                Log.d(TAG, "停止定位失败: ${e.message}", e)
            }

            // 保存到缓存
            cachedLocationData = LocationData(
                latitude = it.latitude,
                longitude = it.longitude,
                timestamp = System.currentTimeMillis()
            )

            // 通知所有回调
            val callbacks = serviceCallbacks.iterator()
            // Every queued caller gets the same coordinates and is removed; an exception from one
            // caller is logged and does not stop the rest.
            while (callbacks.hasNext()) {
                val callback = callbacks.next()
                try {
                    callback.onLocationSuccess(it.latitude, it.longitude)
                } catch (e: Exception) {
                    Log.d(TAG, "服务回调失败: ${e.message}", e)
                }
                callbacks.remove()
            }
        }
    }

    /**
     * 启动权限监控
     */
    private fun startPermissionMonitor() {
        // The monitor starts only when none is running. It rechecks every 5000 ms until
        // checkPermissions returns 0 while setup is still pending, then initializes and stops
        // itself.
        if (permissionRetryHandler == null) {
            permissionRetryHandler = Handler(Looper.getMainLooper())

            permissionRetryRunnable = object : Runnable {
                override fun run() {
                    appcontext?.let { ctx ->
                        if (checkPermissions(ctx) == 0 && !initialized) {
                            Log.d(TAG, "权限已授予，重新初始化定位服务")
                            initialize(ctx)
                            stopPermissionMonitor()
                        } else {
                            permissionRetryHandler?.postDelayed(this, 5000)
                        }
                    }
                }
            }

            // The first check runs on the next pass of the main loop, not after a delay.
            permissionRetryHandler?.post(permissionRetryRunnable!!)
        }
    }

    /**
     * 停止权限监控
     */
    internal fun stopPermissionMonitor() {
        // Clearing both fields lets startPermissionMonitor create a fresh handler and runnable
        // next time.
        permissionRetryHandler?.removeCallbacks(permissionRetryRunnable!!)
        permissionRetryHandler = null
        permissionRetryRunnable = null
    }

    /**
     * 检查权限
     */
    internal fun checkPermissions(context: Context): Int {
        // Returns 1 without fine permission (coarse alone counts as missing), 2 when background
        // access is needed on Android 10+ but absent, and 0 when ready.
        if (!hasForegroundLocationPermission(context)) {
            return 1
        }
        //在Android 10+ 且 应用后台运行
        if (!isAppInForeground(context)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!hasBackgroundLocationPermission(context)) {
                    return 2
                }
            }
        }

        return 0
    }

    /**
     * 检测系统定位服务是否开启
     * @return true=已开启, false=未开启
     */
    fun isLocationServiceEnabled(context: Context): Boolean {
        return try {
            // Does its own system-service lookup, so it works before initialize has run.
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            val gpsEnabled = lm?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false
            val networkEnabled = lm?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ?: false
            // Either provider being enabled is enough.
            gpsEnabled || networkEnabled
        } catch (e: Exception) {
            Log.d(TAG, "检测位置服务开关失败: ${e.message}", e)
            false
        }
    }

    private fun hasForegroundLocationPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun hasBackgroundLocationPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }
        // Below Android 10 there is no separate background permission, so it counts as granted.
        return true // Android 9 及以下版本不需要后台定位权限
    }

    fun checkLocationPermission(context: Context, result: MethodChannel.Result) {
        // hasPermission is the combined result of checkPermissions, so it can be false while
        // hasForegroundPermission is true, because background access is still missing.
        result.success(mapOf(
            "hasPermission" to (checkPermissions(context) == 0),
            "hasForegroundPermission" to hasForegroundLocationPermission(context),
            "hasBackgroundPermission" to hasBackgroundLocationPermission(context)//专门用于判断是否后台权限没有打开
        ))
    }

    /**
     * 获取定位
     */
    fun getCurrentLocation(result: MethodChannel.Result) {
        // Channel errors are NOT_INITIALIZED, NO_PERMISSION and SERVICE_DISABLED before queuing;
        // later failures come back as LOCATION_FAILED with requestLocation's numeric code as the
        // details.
        val context = appcontext
        if (context == null) {
            result.error("NOT_INITIALIZED", "定位服务未初始化", null)
            return
        }

        // 检查权限
        if (checkPermissions(context) != 0) {
            result.error("NO_PERMISSION", "没有定位权限", null)
            return
        }

        // 检查定位开关
        if (!isLocationServiceEnabled(context)) {
            result.error("SERVICE_DISABLED", "定位服务未开启，请在系统设置中打开位置服务", null)
            return
        }

        // 使用LocationService
        requestLocation(object : LocationService.LocationCallback {
            override fun onLocationSuccess(latitude: Double, longitude: Double) {
                result.success(mapOf(
                    "user_lat" to latitude.toString(),
                    "user_lng" to longitude.toString(),
                    "user_location" to "$longitude,$latitude"//由于标准经度在前，纬度在后的
                ))
            }

            override fun onLocationError(errorCode: Int, errorMessage: String) {
                result.error("LOCATION_FAILED", errorMessage, errorCode)
            }
        })
    }

    /**
     * 处理权限请求结果
     */
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ): Boolean {
        // Returns true for this request code even when no caller is stored, so the host treats the
        // result as handled.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            permissionRequestCallback?.let { result ->
                permissionRequestCallback = null
                // An empty result, as when the dialog is dismissed, gives false; both fine and
                // coarse must be granted for true.
                val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                result.success(mapOf("granted" to granted))
                // The waiters are copied and cleared before being answered, so each gets one reply
                // with the same granted value.
                val waiting = pendingPermissionCallbacks.toList()
                pendingPermissionCallbacks.clear()
                waiting.forEach { it.success(mapOf("granted" to granted)) }
            }
            return true
        }
        return false
    }

    /**
     * 请求定位权限
     */
    fun requestLocationPermission(activity: Activity?, result: MethodChannel.Result) {
        if (activity == null) {
            result.error("NO_ACTIVITY", "无法获取Activity实例", null)
            return
        }

        // Uses the application context when available and falls back to the activity before
        // initialize has run.
        val context = appcontext ?: activity

        // 检查是否已经有权限
        if (hasForegroundLocationPermission(context)) {
            result.success(mapOf("granted" to true))
            return
        }

        // 保存回调，以便在 onRequestPermissionsResult 中使用
        if (permissionRequestCallback != null) {
            pendingPermissionCallbacks.add(result)
            return
        }
        permissionRequestCallback = result

        // 请求权限
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            PERMISSION_REQUEST_CODE
        )
    }

    /**
     * 启动定位请求超时计时器
     */
    private fun startLocationTimeout() {
        // 确保之前的计时器被清除
        stopLocationTimeout()

        // 创建新的超时计时器
        locationTimeoutHandler = Handler(Looper.getMainLooper())
        // When it fires, the listener is removed and every queued caller is failed with -5.
        locationTimeoutHandler?.postDelayed({
            Log.d(TAG, "定位超时，停止定位请求")

            // 停止定位
            try {
                if (locationManager != null) {
                    locationManager?.removeUpdates(locationListener)
                }
            } catch (e: Exception) {
                Log.d(TAG, "停止定位失败: ${e.message}", e)
            }

            // 通知所有等待的回调
            failQueuedCallbacks(-5, "定位超时，未能在60秒内获取到位置", "超时回调失败")

            locationTimeoutHandler = null

        }, LOCATION_TIMEOUT_MS)
    }

    /**
     * 停止定位请求超时计时器
     */
    private fun stopLocationTimeout() {
        // Each start creates a new handler, so clearing all of its messages removes only this
        // timer.
        locationTimeoutHandler?.let { handler ->
            handler.removeCallbacksAndMessages(null)
            locationTimeoutHandler = null
        }
    }

    // 定位回调接口
    interface LocationCallback {
        /**
         * Early rejections and cache hits are answered synchronously on the calling thread; queued
         * callers are answered on the main thread.
         */
        fun onLocationSuccess(latitude: Double, longitude: Double)
        fun onLocationError(errorCode: Int, errorMessage: String)
    }

    // 定位数据类
    data class LocationData(
        val latitude: Double,
        val longitude: Double,
        val timestamp: Long
    )
}
