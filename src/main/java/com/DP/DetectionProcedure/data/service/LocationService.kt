/*
 * Wraps the AMap location SDK and turns its fixes into android.location.Location objects, either
 * as a continuous Flow or as one suspended result. Both paths create an AMapLocationClient, set
 * its options, attach a listener that passes successful fixes through convertToAndroidLocation,
 * and release the client with stopLocation followed by onDestroy. The streaming path stores its
 * most recent client in locationClient so destroy can stop it from outside. The one-shot path
 * keeps its client local and releases it itself. Privacy consent is recorded in the constructor,
 * before either path builds a client.
 */
package com.DP.DetectionProcedure.data.service

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import kotlin.coroutines.resume
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 高德定位服务
 *
 * 使用高德地图SDK进行GPS定位,支持获取位置、速度、高度等信息
 */
class LocationService(private val context: Context) {

    /**
     * Points only at the client of the most recently started getLocationUpdates collection, so
     * destroy cannot reach clients from earlier collections that are still running.
     */
    private var locationClient: AMapLocationClient? = null

    init {
        // 初始化高德地图隐私合规
        try {
            // Runs in init so that consent is recorded before any client is constructed; if it
            // throws, the error is only printed and the object is still usable.
            AMapLocationClient.updatePrivacyShow(context, true, true)
            AMapLocationClient.updatePrivacyAgree(context, true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 获取实时位置更新流
     */
    fun getLocationUpdates(intervalMillis: Long = 1000L): Flow<Location> = callbackFlow {
        try {
            // 创建定位客户端; each collection keeps its own, so closing one leaves the others running
            val client = AMapLocationClient(context)
            // Overwrites any reference left by an earlier collection that is still running.
            locationClient = client

            // 配置定位选项
            val option = AMapLocationClientOption().apply {
                // 定位模式:高精度模式
                locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
                // 设置定位间隔
                interval = intervalMillis
                // 设置是否仅定位一次
                isOnceLocation = false
                // 设置是否返回地址信息
                isNeedAddress = false
                // 设置是否允许模拟位置
                isMockEnable = true
                // 设置是否开启wifi扫描
                isWifiActiveScan = false
                // 设置网络请求超时时间30秒
                httpTimeOut = 30000
                // 关闭缓存
                isLocationCacheEnable = false
                // 设置GPS优先
                isGpsFirst = true
                // 设置是否使用传感器
                isSensorEnable = false
            }

            client.setLocationOption(option)

            // 设置定位监听
            val listener = AMapLocationListener { aMapLocation ->
                if (aMapLocation != null && aMapLocation.errorCode == 0) {
                    // 定位成功
                    val location = convertToAndroidLocation(aMapLocation)
                    Log.d("LocationService", "定位成功: 速度=${location.speed} m/s, 位置=(${location.latitude}, ${location.longitude})")
                    // trySend does not suspend inside the SDK callback; if the flow's buffer is
                    // full or closed, this fix is dropped.
                    trySend(location)
                } else {
                    // 定位失败
                    val errorCode = aMapLocation?.errorCode ?: -1
                    // A null callback is reported as error code -1, which falls through to the
                    // generic message below.
                    val errorInfo = aMapLocation?.errorInfo ?: "未知错误"
                    Log.e("LocationService", "高德定位失败: 错误码=$errorCode, 错误信息=$errorInfo")

                    // 显示错误提示
                    val errorMsg = when (errorCode) {
                        12 -> "请配置高德地图API Key！请查看 AMAP_SETUP.md"
                        10 -> "API Key错误或配置不正确"
                        4 -> "网络连接失败，请检查网络"
                        else -> "定位失败($errorCode): $errorInfo"
                    }
                    // Posting to the main looper lets the toast show whichever thread delivers the
                    // callback; each failed fix posts its own toast, so repeated failures at the
                    // update interval pile up.
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
                    }
                }
            }

            client.setLocationListener(listener)

            // 开始定位
            client.startLocation()

            // 订阅关闭时清理资源
            awaitClose {
                client.stopLocation()
                client.onDestroy()
                // The identity check keeps a closing older collection from clearing the reference
                // to a newer one that is still running.
                if (locationClient === client) locationClient = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Closing with the exception ends the flow so the collector sees the failure.
            close(e)
        }
    }

    /**
     * 获取一次性位置
     */
    suspend fun getLastLocation(): Location? = suspendCancellableCoroutine { continuation ->
        try {
            val client = AMapLocationClient(context)
            val option = AMapLocationClientOption().apply {
                locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
                isOnceLocation = true
                isNeedAddress = false
                isMockEnable = true
                isWifiActiveScan = false
                isSensorEnable = false
            }

            client.setLocationOption(option)
            client.setLocationListener(object : AMapLocationListener {
                override fun onLocationChanged(aMapLocation: AMapLocation?) {
                    if (aMapLocation != null && aMapLocation.errorCode == 0) {
                        val location = convertToAndroidLocation(aMapLocation)
                        // Success and failure both resume normally, so callers get null for an SDK
                        // error code, a null callback or a construction failure, and never an
                        // exception.
                        continuation.resume(location)
                    } else {
                        continuation.resume(null)
                    }
                    // The client is released from inside its own callback once the single result
                    // has been delivered.
                    client.stopLocation()
                    client.onDestroy()
                }
            })

            client.startLocation()

            // 协程取消时停止定位
            continuation.invokeOnCancellation {
                // Stops a request that is still pending when the waiting coroutine is cancelled
                // before any fix arrives.
                client.stopLocation()
                client.onDestroy()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            continuation.resume(null)
        }
    }

    /**
     * 将高德定位结果转换为Android Location对象
     */
    private fun convertToAndroidLocation(amapLocation: AMapLocation): Location {
        return Location("amap").apply {
            latitude = amapLocation.latitude
            longitude = amapLocation.longitude
            // For example, 10 m/s here is logged below as 36 km/h.
            speed = amapLocation.speed // m/s
            Log.d("LocationService", "高德返回速度: ${amapLocation.speed} m/s")  // 调试日志
            altitude = amapLocation.altitude
            Log.d("LocationService", "高德返回海拔: ${amapLocation.altitude} 米")  // 调试日志
            // Bearing and accuracy are copied only when positive, so a zero from the SDK leaves
            // the Location reporting no bearing or no accuracy.
            if (amapLocation.bearing > 0) {
                bearing = amapLocation.bearing
            }
            if (amapLocation.accuracy > 0) {
                accuracy = amapLocation.accuracy
            }
            time = amapLocation.time

            // 调试信息
            Log.d("LocationService", """
                定位详情:
                - 经纬度: ($latitude, $longitude)
                - 速度: ${speed} m/s (${speed * 3.6f} km/h)
                - 定位类型: ${amapLocation.locationType}
                - 定位精度: ${accuracy} 米
                - GPS卫星数: ${amapLocation.satellites}
            """.trimIndent())
        }
    }

    /**
     * 销毁定位客户端
     */
    fun destroy() {
        // After this the field is null, so a later awaitClose for this same client skips its own
        // reset step.
        locationClient?.stopLocation()
        locationClient?.onDestroy()
        locationClient = null
    }
}
