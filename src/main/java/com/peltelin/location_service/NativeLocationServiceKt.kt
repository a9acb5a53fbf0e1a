/*
 * Declares file-private constants with a shorter timeout, shorter interval, smaller distance and
 * looser accuracy threshold.
 */
@file:JvmName("NativeLocationServiceKt")

package com.peltelin.location_service

private const val HIGH_ACCURACY_THRESHOLD = 100f

// 100米精度阈值

private const val MIN_DISTANCE_CHANGE_FOR_UPDATES = 5f

// 5米距离变化更新

private const val MIN_TIME_BETWEEN_UPDATES = 2000L

// 2秒更新间隔

// 30秒超时
private const val LOCATION_TIMEOUT_MS = 30000L
