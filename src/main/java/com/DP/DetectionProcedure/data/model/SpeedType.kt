/*
 * Lists the kinds of motion the app measures, each carrying a label, an icon and a maxSpeed
 * ceiling. Room stores the constant's name, so renaming a constant makes rows already saved under
 * the old name fail to load.
 */
package com.DP.DetectionProcedure.data.model

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.DirectionsRun
import androidx.compose.material.icons.filled.DirectionsWalk
import androidx.compose.material.icons.filled.ElectricBike
import androidx.compose.material.icons.filled.PedalBike
import androidx.compose.material.icons.filled.TwoWheeler
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 速度检测类型
 */
enum class SpeedType(
    val displayName: String,
    val icon: ImageVector,
    val maxSpeed: Float
) {
    /**
     * The constants are not ordered by maxSpeed; for example, DRIVING at 50f comes before WALKING
     * at 5f.
     */
    RUNNING("跑步速度", Icons.Default.DirectionsRun, 15f),
    CYCLING("骑车速度", Icons.Default.PedalBike, 20f),
    DRIVING("行驶速度", Icons.Default.DirectionsCar, 50f),
    WALKING("步行速度", Icons.Default.DirectionsWalk, 5f),
    MOTORCYCLE("摩托车速度", Icons.Default.TwoWheeler, 40f),
    ELECTRIC_BIKE("电动车速度", Icons.Default.ElectricBike, 15f)
}
