/*
 * A settings screen with one group: a radio row for each SpeedUnit, showing its name and symbol.
 * The selected row follows the ViewModel's speedUnit flow, and tapping a row or its button calls
 * setSpeedUnit. AppTest shows the choice reaching both that flow and PreferencesManager.
 */
package com.DP.DetectionProcedure.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.DP.DetectionProcedure.data.preferences.SpeedUnit
import com.DP.DetectionProcedure.ui.viewmodel.SpeedViewModel

/** Settings: the speed unit. The ViewModel is the activity's, the one the other screens use. */
@Composable
fun MoreScreen(
    onBack: () -> Unit,
    viewModel: SpeedViewModel = viewModel(LocalContext.current as ViewModelStoreOwner)
) {
    // Collected as state, so the radio buttons move as soon as setSpeedUnit emits. The home,
    // records and statistics screens read their symbol from this same flow and change with it.
    val speedUnit by viewModel.speedUnit.collectAsState()
    Scaffold(topBar = { BackTopBar("更多", onBack) }) { padding ->
        Column(Modifier.padding(padding).padding(16.dp)) {
            Text("速度单位", style = MaterialTheme.typography.titleMedium)
            // The row and its radio button both call setSpeedUnit, so a tap anywhere on the row
            // picks the unit. Picking the current unit again just passes the same value.
            SpeedUnit.entries.forEach { unit ->
                Row(
                    Modifier.fillMaxWidth().clickable { viewModel.setSpeedUnit(unit) },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(selected = unit == speedUnit, onClick = { viewModel.setSpeedUnit(unit) })
                    Text("${unit.displayName} (${unit.symbol})")
                }
            }
        }
    }
}
