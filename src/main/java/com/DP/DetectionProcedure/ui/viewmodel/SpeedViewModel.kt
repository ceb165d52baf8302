/*
 * Turns location fixes into live speed figures and saves each finished session as a record,
 * exposing all state to the UI as read-only StateFlows. startDetection collects fixes from
 * LocationService into updateSpeedData, which accumulates distance and per-fix speeds and
 * publishes a SpeedData snapshot. stopDetection snapshots that data, writes a SpeedRecord through
 * SpeedRepository, then reloads the record list and statistics. The location service exists only
 * after initializeLocationService has run, either from init once the privacy policy is agreed or
 * from a later explicit call; without it, detection ends at once. The list, statistics and unit
 * preference are kept in step after every insert, delete, filter or unit change.
 */
package com.DP.DetectionProcedure.ui.viewmodel

import android.app.Application
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.DP.DetectionProcedure.data.database.SpeedDatabase
import com.DP.DetectionProcedure.data.model.SpeedData
import com.DP.DetectionProcedure.data.model.SpeedRecord
import com.DP.DetectionProcedure.data.model.SpeedType
import com.DP.DetectionProcedure.data.model.StatisticsData
import com.DP.DetectionProcedure.data.preferences.PreferencesManager
import com.DP.DetectionProcedure.data.preferences.SpeedUnit
import com.DP.DetectionProcedure.data.repository.SpeedRepository
import com.DP.DetectionProcedure.data.service.LocationService
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SpeedViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext = application
    /**
     * Stays null until initializeLocationService runs, and repeated calls keep the first instance;
     * startDetection checks it inside its coroutine.
     */
    private var locationService: LocationService? = null

    // MutableStateFlow 在 ViewModel 内部使用 (可写)
    private val _speedData = MutableStateFlow(SpeedData())
    // 暴露给 UI 的只读 StateFlow
    val speedData: StateFlow<SpeedData> = _speedData.asStateFlow()

    private val _records = MutableStateFlow<List<SpeedRecord>>(emptyList())
    val records: StateFlow<List<SpeedRecord>> = _records.asStateFlow()

    private val _statistics = MutableStateFlow<StatisticsData?>(null)
    val statistics: StateFlow<StatisticsData?> = _statistics.asStateFlow()

    private val _isDetecting = MutableStateFlow(false)
    val isDetecting: StateFlow<Boolean> = _isDetecting.asStateFlow()

    private val _isPaused = MutableStateFlow(false)
    val isPaused: StateFlow<Boolean> = _isPaused.asStateFlow()

    private val _currentSpeedType = MutableStateFlow<SpeedType?>(null)
    val currentSpeedType: StateFlow<SpeedType?> = _currentSpeedType.asStateFlow()

    // 记录列表筛选的类型
    private val _filterType = MutableStateFlow<SpeedType?>(null)
    val filterType: StateFlow<SpeedType?> = _filterType.asStateFlow()

    // 速度单位
    private val _speedUnit = MutableStateFlow(SpeedUnit.METERS_PER_SECOND)
    val speedUnit: StateFlow<SpeedUnit> = _speedUnit.asStateFlow()

    // 当前检测的数据
    private var startTime: Date? = null
    /**
     * Per-session accumulators, all reset by startDetection; lastLocation null means the next fix
     * adds no distance.
     */
    private var lastLocation: Location? = null
    private var totalDistance: Float = 0f
    private val speedHistory = mutableListOf<Float>()

    private var locationJob: Job? = null
    /**
     * Handle on the single live records collection, so a new filter can cancel the old one.
     */
    private var recordsJob: Job? = null

    private val repository: SpeedRepository
    private val preferencesManager: PreferencesManager

    init {
        val database = SpeedDatabase.getDatabase(application)
        repository = SpeedRepository(database.speedRecordDao())

        // 初始化设置管理器
        preferencesManager = PreferencesManager.getInstance(application)

        // 读取保存的速度单位
        _speedUnit.value = preferencesManager.speedUnit

        // The filter is null at this point, so the list starts with all records.
        loadAllRecords()
        loadStatistics()

        // 只有在用户已经同意隐私协议后，才同步初始化定位服务
        if (preferencesManager.isPrivacyPolicyAgreed) {
            initializeLocationService()
        }
    }

    /**
     * 初始化定位服务
     */
    fun initializeLocationService() {
        if (locationService == null) {
            locationService = LocationService(appContext)
            android.util.Log.d("SpeedViewModel", "定位服务已初始化")
        }
    }

    fun startDetection(speedType: SpeedType) {
        // A second start while detecting is ignored, so the running session keeps its type and
        // start time.
        if (_isDetecting.value) return

        // 如果有正在运行的 Job，先取消以避免重复监听
        locationJob?.cancel()

        _currentSpeedType.value = speedType
        _isDetecting.value = true
        _isPaused.value = false
        startTime = Date()
        lastLocation = null
        speedHistory.clear()
        totalDistance = 0f

        locationJob = viewModelScope.launch {
            val service = locationService
            if (service == null) {
                // 定位服务未初始化时记录错误并结束检测
                android.util.Log.e("SpeedViewModel", "LocationService未初始化，无法开始检测")
                // Clearing the flag makes a later stopDetection return early, so no record is
                // saved for this attempt.
                _isDetecting.value = false
                return@launch
            }
            // Collection runs until locationJob is cancelled; the flag checks drop fixes that
            // arrive after stopDetection has cleared it or while paused.
            service.getLocationUpdates().collect { location ->
                if (_isDetecting.value && !_isPaused.value) {
                    updateSpeedData(location)
                }
            }
        }
    }

    /**
     * 停止检测并保存记录
     */
    fun stopDetection() {
        if (!_isDetecting.value) return

        // The flag is cleared before cancelling, so any fix the collector still delivers fails its
        // check and is not counted.
        _isDetecting.value = false
        _isPaused.value = false
        locationJob?.cancel()
        locationJob = null

        // 保存记录
        val endTime = Date()
        // Read before launching, so the saved record holds the values at the moment of stopping.
        val currentData = _speedData.value
        val speedType = _currentSpeedType.value

        // With no type set, nothing is saved and the live data is not reset.
        if (speedType != null) {
            viewModelScope.launch {
                val record = SpeedRecord(
                    speedType = speedType,
                    startTime = startTime ?: endTime,
                    endTime = endTime,
                    currentSpeed = currentData.currentSpeed,
                    averageSpeed = currentData.averageSpeed,
                    maxSpeed = currentData.maxSpeed,
                    totalDistance = currentData.totalDistance,
                    duration = currentData.duration,
                    altitude = currentData.altitude,
                    pace = calculatePace(currentData.averageSpeed),
                    speedCurve = speedHistory.joinToString(",")
                )
                // Built before this first suspending call, so speedCurve is the comma-joined list
                // of every counted speed in m/s from this session.
                repository.insertRecord(record)
                loadAllRecords()
                loadStatistics()

                // 重置数据, unless a new detection started while the record was being saved
                if (_isDetecting.value) return@launch
                _speedData.value = SpeedData()
                _currentSpeedType.value = null
                speedHistory.clear()
            }
        }
    }

    /**
     * 暂停或继续检测：暂停时收到的定位不计入数据，检测仍在进行
     */
    fun togglePause() {
        // Only flips the flag; fixes arriving while paused are skipped by the collector, but the
        // session clock keeps running.
        _isPaused.value = !_isPaused.value
    }

    /**
     * 更新速度数据
     */
    private fun updateSpeedData(location: Location) {
        // A fix without speed counts as 0 m/s and is still added to the history, which pulls the
        // average down.
        val currentSpeed = if (location.hasSpeed()) {
            location.speed
        } else {
            0f
        }

        android.util.Log.d("SpeedViewModel", """
            速度更新:
            - hasSpeed: ${location.hasSpeed()}
            - 当前速度: $currentSpeed m/s (${currentSpeed * 3.6f} km/h)
            - 位置精度: ${location.accuracy} 米
            - hasAltitude: ${location.hasAltitude()}
            - 海拔: ${if (location.hasAltitude()) location.altitude else "N/A"}
        """.trimIndent())

        if (lastLocation != null) {
            // Straight-line metres between consecutive counted fixes; since paused fixes never
            // reach here, the first fix after resuming adds the whole gap since the pre-pause fix.
            val distance = lastLocation!!.distanceTo(location)
            totalDistance += distance
            android.util.Log.d("SpeedViewModel", "距离变化: +${distance}米, 总距离: ${totalDistance}米")
        }
        lastLocation = location

        speedHistory.add(currentSpeed)

        val avgSpeed = if (speedHistory.isNotEmpty()) {
            // A plain mean over fixes rather than distance over time: speeds 2, 4 and 0 give 2.0
            // m/s.
            speedHistory.average().toFloat()
        } else {
            0f
        }

        val maxSpeed = speedHistory.maxOrNull() ?: 0f
        // Wall-clock time since start in milliseconds, so paused intervals are included.
        val duration = if (startTime != null) {
            Date().time - startTime!!.time
        } else {
            0L
        }

        _speedData.value = SpeedData(
            currentSpeed = currentSpeed,
            averageSpeed = avgSpeed,
            maxSpeed = maxSpeed,
            totalDistance = totalDistance,
            duration = duration,
            altitude = if (location.hasAltitude()) location.altitude.toFloat() else null,
            speedHistory = speedHistory.toList()
        )
    }

    /**
     * 加载所有记录
     */
    private fun loadAllRecords() {
        // Only one collection at a time, so an earlier one (another filter) no longer writes.
        recordsJob?.cancel()
        recordsJob = viewModelScope.launch {
            // The filter is read once when the collection starts; setFilterType restarts it to
            // pick up a change.
            if (_filterType.value != null) {
                repository.getRecordsByType(_filterType.value!!).collect { records ->
                    _records.value = records
                }
            } else {
                repository.getAllRecords().collect { records ->
                    _records.value = records
                }
            }
        }
    }

    /**
     * 设置筛选类型
     */
    fun setFilterType(type: SpeedType?) {
        // Null shows every type.
        _filterType.value = type
        loadAllRecords()
    }

    /**
     * 加载统计数据
     */
    private fun loadStatistics() {
        viewModelScope.launch {
            // A one-time read rather than a collection, so callers reload it after each insert or
            // delete.
            _statistics.value = repository.getStatistics()
        }
    }

    /**
     * 删除记录
     */
    fun deleteRecord(record: SpeedRecord) {
        viewModelScope.launch {
            repository.deleteRecord(record)
            // Restarts the list collection and re-reads statistics so both reflect the deletion.
            loadAllRecords()
            loadStatistics()
        }
    }

    /**
     * 清空所有记录
     */
    fun clearAllRecords() {
        viewModelScope.launch {
            repository.deleteAllRecords()
            loadAllRecords()
            loadStatistics()
        }
    }

    /**
     * 计算配速（分钟/公里）
     */
    private fun calculatePace(speedMps: Float): String {
        // Zero or negative speed gives the fixed text 0'00".
        if (speedMps <= 0) return "0'00\""

        // Seconds per kilometre, truncated into minutes and seconds: 4 m/s gives 250 s, so 4'10".
        val paceSeconds = 1000 / speedMps  // 每公里所需秒数
        val minutes = (paceSeconds / 60).toInt()
        val seconds = (paceSeconds % 60).toInt()
        return "$minutes'${String.format("%02d", seconds)}\""
    }

    /**
     * 设置速度单位
     */
    fun setSpeedUnit(unit: SpeedUnit) {
        _speedUnit.value = unit
        // Persisted so the next init reads the same unit back.
        preferencesManager.speedUnit = unit
    }

    /**
     * 获取单位转换后的速度值
     */
    fun convertSpeed(speedMps: Float): Float {
        // Input is always in m/s, the unit used throughout this class.
        return _speedUnit.value.convert(speedMps)
    }

    /**
     * 格式化单位转换后的速度字符串（保留一位小数）
     */
    fun formatSpeed(speedMps: Float): String {
        val converted = convertSpeed(speedMps)
        // For example, a converted value of 3.06 is shown as 3.1.
        return String.format("%.1f", converted)
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels collection before destroying the service, so no fix is handled after teardown.
        locationJob?.cancel()
        locationJob = null
        locationService?.destroy()
    }
}
